package evdatix;

/** The path of a property. */
public class PropertyPath {}
