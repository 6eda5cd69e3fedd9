package evdatix;

/** A point in time. */
public class DateTime {}
