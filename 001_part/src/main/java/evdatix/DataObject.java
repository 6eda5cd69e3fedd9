package evdatix;

/** The root of the data object types; a Throwable so that faults can be thrown. */
public class DataObject extends Exception {}
