/*
 * Declares a version-1 managed widget type with two read-only properties and two operations, each
 * annotated with the privilege it requires.
 */
package com.acme;

import com.acme.version.v1;
import com.acme.version.v2;

import evdatix.ManagedObject;
import evdatix.RuntimeFault;
import evdatix.managed;
import evdatix.optional;
import evdatix.privilege;
import evdatix.readonly;
import evdatix.wsdlName;

/** A widget. */
@v1
@managed
public interface Widget extends ManagedObject {
   @readonly @privilege("System.Read")
   WidgetSpec spec();

   @readonly @optional @privilege("System.Read")
   String[] labels();

   @privilege("Acme.Widget.Reconfigure")
   void reconfigure(WidgetSpec spec, @optional Widget peer) throws WidgetFault;

   /**
    * This operation exists only from version 2, which v2 declares compatible with version 1, and
    * its WSDL name is DestroyWidget.
    */
   @v2 @wsdlName("DestroyWidget") @privilege("Acme.Widget.Delete")
   void destroy() throws WidgetFault, RuntimeFault;
}
