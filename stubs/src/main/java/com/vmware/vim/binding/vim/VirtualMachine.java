package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/** Stand-in for the management-client library (not served): a virtual machine of the inventory. */
public interface VirtualMachine extends ManagedObject {
   /** Where and with what a console connection to this machine is opened. */
   class MksTicket {
      public String ticket;
      public String cfgFile;
      public String host;
      public int port;
      public String sslThumbprint;
   }

   MksTicket acquireMksTicket();
}
