package evdatix;

/** The root of the managed object types. */
@managed
public interface ManagedObject {}
