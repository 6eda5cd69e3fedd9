package evdatix;

/** The base of the faults any method may throw. */
public class RuntimeFault extends MethodFault {}
