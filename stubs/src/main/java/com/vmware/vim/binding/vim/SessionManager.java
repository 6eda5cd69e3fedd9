package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/** Stand-in for the management-client library (not served): logs a client in and out. */
public interface SessionManager extends ManagedObject {
   UserSession login(String userName, String password, String locale);

   UserSession loginBySSPI(String locale, String token);

   UserSession loginBySessionTicket(String ticket);

   UserSession cloneSession(String cloneTicket);

   void logout();

   String acquireCloneTicket();

   String acquireSessionTicket(String serviceKey);
}
