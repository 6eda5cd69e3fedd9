package evdatix;

/** The base of data objects that can carry dynamic properties. */
public class DynamicData extends DataObject {}
