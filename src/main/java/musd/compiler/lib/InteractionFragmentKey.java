package musd.compiler.lib;

import java.util.ArrayList;

public class InteractionFragmentKey {

  /**
   * isHot represents the information attached to a fragment, whether it is
   * labeled hot or cold and synchronous of not. The fields is used for the
   * asynchronous post processing of the graph.
   */
  private boolean isHot;

  /**
   * Used for readability concerns, an OPTIONAL constraint label will be
   * executed.
   */
  private boolean isExecute;

  /**
   * If a constraint can affect life lines while evaluation, they are here
   * stored. A message fragment with the FULL delimiters has also the ability
   * and control to move the clock.
   */
  private ArrayList<MUSDLifeLine> affectedLines;

  public InteractionFragmentKey(boolean isHot, boolean isExecute, ArrayList<MUSDLifeLine> affectedLines) {
    this.isHot = isHot;
    this.isExecute = isExecute;
    // Copies the list, so later changes to the caller's list do not affect this key;
    // getCoveredLifelines returns this copy, not a fresh one.
    this.affectedLines = new ArrayList<MUSDLifeLine>(affectedLines);
  }

  public boolean isHot() {
    return isHot;
  }

  public boolean isExecute() {
    return isExecute;
  }

  public ArrayList<MUSDLifeLine> getCoveredLifelines() {
    return affectedLines;
  }
}
