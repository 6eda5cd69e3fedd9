package com.acme;

import com.acme.version.v1;

import evdatix.MethodFault;

/** A widget operation failed. */
@v1
public class WidgetFault extends MethodFault {
   /**
    * Why the operation failed; the one field this fault adds.
    */
   public String reason;
}
