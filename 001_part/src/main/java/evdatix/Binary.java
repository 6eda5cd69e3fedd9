package evdatix;

/** Binary data. */
public class Binary {}
