package evdatix;

/** A URI. */
public class URI {}
