package com.acme;

import com.acme.version.v1;

import evdatix.DynamicData;
import evdatix.managed;
import evdatix.privilege;

/** A widget with parts; the kind of a part is nested two deep. */
@v1
@managed
public interface Gadget extends Widget {
   @privilege("System.Read")
   int count(Part.Kind kind);

   @v1
   class Part extends DynamicData {
      public Kind kind;

      /**
       * Versioned on its own like its container, two levels below Gadget.
       */
      @v1
      public enum Kind { big, small }
   }
}
