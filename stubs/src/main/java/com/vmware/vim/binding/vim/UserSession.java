package com.vmware.vim.binding.vim;

/** Stand-in for the management-client library (not served): a logged-in session of one user. */
public class UserSession {
   public final String userName;

   public UserSession(String userName) {
      this.userName = userName;
   }
}
