package evdatix;

/** An array whose element type is not declared. */
public class DynamicArray extends DataObject {}
