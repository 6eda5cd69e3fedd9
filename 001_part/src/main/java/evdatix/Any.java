package evdatix;

/** A value of any type. */
public class Any {}
