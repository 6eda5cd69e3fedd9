/*
 * Walks an object and all its nested types transitively in breadth-first order, using one queue of
 * pending types. Each next call removes the head and appends its nested list, so the starting
 * object comes first.
 */
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

class NestedTypeIter
   implements Iterator<EvdatixType.Object> {
   
   private ArrayList<EvdatixType.Object> _pendingTypes;
   
   public NestedTypeIter(EvdatixType.Object obj) {
      _pendingTypes = new ArrayList<EvdatixType.Object>();
      _pendingTypes.add(obj);
   }
   
   public boolean hasNext() {
      return !_pendingTypes.isEmpty();
   }
   public EvdatixType.Object next() {
      if (_pendingTypes.isEmpty()) {
	 throw new NoSuchElementException();
      }
      EvdatixType.Object result = _pendingTypes.remove(0);
      _pendingTypes.addAll(result.getNestedList());
      return result;
   }
   public void remove() {
      throw new UnsupportedOperationException();
   }
}
