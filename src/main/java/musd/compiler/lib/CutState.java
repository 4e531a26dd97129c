package musd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Class <code>CutState</code> implements the CutState of the interaction
 * defined as HashMap of the life lines' names and their indexes in the current
 * cut state.
 * 
 * 
 */
public class CutState extends HashMap<String, Integer> implements Comparable<CutState> {

  private static final long serialVersionUID = 1L;

  private boolean isHot = false;

  public CutState(ArrayList<MUSDLifeLine> list) {
    Iterator<MUSDLifeLine> it = list.iterator();
    while (it.hasNext()) {
      put(it.next().getName(), new Integer(0));
    }
  }

  public CutState() {

  }

  public CutState(CutState state) {
    super(state);
  }

  public CutState(int size) {
    super(size);
  }

  /**
   * @param b
   *          The isHot to set.
   */
  public void setHot(boolean b) {
    isHot = b;
  }

  /**
   * @return Returns if it is Cut.isHot.
   */
  public boolean isHot() {
    return isHot;
  }

  /* Iterate over keys and arrange them in a String. */
  @Override
  public String toString() {
    Iterator<String> it = keySet().iterator();
    StringBuffer str = new StringBuffer();
    while (it.hasNext()) {
      String s = it.next();
      str.append(s).append(" : ").append(get(s) + " ");
    }
    return str.toString();
  }

  @Override
  public int hashCode() {
    // The map's own hash sums its entries, so it does not depend on the order of the keys.
    return super.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    CutState cut = (CutState) o;
    if (cut.size() != size()) {
      return false;
    }
    Iterator<String> it = keySet().iterator();
    // iterate on my keys and make sure all have the same indexes.

    String name;
    while (it.hasNext()) {
      name = it.next();
      if (cut.get(name) == null || cut.get(name).intValue() != get(name).intValue()) {
        return false;
      }
    }

    return true;

  }

  /*
   * compare in terms of number of events occurred in current state, after a
   * sanity check for number of life lines.
   */

  public int compareTo(CutState o) {
    // Cuts with different numbers of lines compare as equal, 0, instead of being ordered.
    if (keySet().size() != o.keySet().size()) {
      return 0;
    }
    // The lines are taken in the order of their names, and each is compared with the same line of
    // the other cut.
    Iterator<String> it = new TreeSet<String>(keySet()).iterator();
    String name;
    int i, j;
    while (it.hasNext()) {

      name = it.next();
      i = get(name).intValue();
      j = o.get(name).intValue();
      if (i < j) {
        return -1;
      } else if (i > j) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * @return a string corresponding to the cut HashMap, used in CP.
   */
  public String getCutStateString(HashMap<String, Integer> lineToIndexes) {
    Iterator<String> it = lineToIndexes.keySet().iterator();
    // init with the correct size.
    ArrayList<Integer> list = new ArrayList<Integer>(size());
    // lineToIndexes values must lie between 0 and size()-1. For a cut {a:2, b:0} with indexes
    // {a:1, b:0} the result is "0,2".
    for (int i = 0; i < size(); i++) {
      list.add(new Integer(0));
    }

    while (it.hasNext()) {
      String lineName = it.next();
      int index = lineToIndexes.get(lineName);
      list.set(index, get(lineName));
    }
    StringBuffer str = new StringBuffer(20);
    int i;
    for (i = 0; i < list.size() - 1; i++) {
      str.append(list.get(i)).append(",");
    }
    // With an empty cut, i stays 0 and get(0) throws on the empty list.
    str.append(list.get(i));
    return str.toString();
  }

}
