package evdatix;

/** A property that is not declared by the type. */
public class DynamicProperty extends DataObject {}
