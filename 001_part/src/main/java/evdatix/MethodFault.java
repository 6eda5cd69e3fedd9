package evdatix;

/** The base of the faults a method throws. */
public class MethodFault extends DataObject {
   /**
    * Both fields may be unset; faultCause names an underlying fault.
    */
   @optional public MethodFault faultCause;
   @optional public String[] faultMessage;
}
