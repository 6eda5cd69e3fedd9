package evdatix;

/** The name of a type. */
public class TypeName {}
