package evdatix;

/** The name of a method. */
public class MethodName {}
