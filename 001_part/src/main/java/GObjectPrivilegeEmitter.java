import com.sun.mirror.apt.Filer;

/** SKELETON (branch base only): replaced by the real class. */
public class GObjectPrivilegeEmitter extends PrivilegeValidator {
   GObjectPrivilegeEmitter(Filer filer, String filename) {
      super(filer, filename);
   }

   @Override
   protected void emitPrivileges() {
   }
}
