package musd.compiler.lib;

import java.util.ArrayList;

/**
 * Class <code>CombinedObject<code> represent an aid for the graph class in the
 * tracing procedure. Each combined object has a current operand which is being
 * traversed and a last cut state for each operand, from which it started.
 * 
 */
class CombinedObject {

  private MUSDInteraction interaction;

  /**
   * The combined which is being traversed.
   */
  MUSDCombinedFragment currentCombFragment;

  /**
   * The current operand inside the combined to traverse.
   */
  MUSDInteractionOperand curOperand;

  /**
   * The cut id from which the combined was accessed.
   */
  CutState lastCut;

  /**
   * The real node before the first SECOND message of the last fragment in each
   * operand. (First after guard)
   */
  StateNode realLastNode;

  /**
   * The first NODE of the combined AFTER the guard.
   */
  StateNode firstNode;

  /**
   * An arrayList of nodes which follow the realLastNode. They represents the
   * next cut state and have to be marked by a "DUMMY" label.
   */
  ArrayList<StateNode> dummyNodes;

  /**
   * The index of the current operand.
   */
  private int index;

  CombinedObject(MUSDInteraction interaction, MUSDCombinedFragment combined, CutState cut) {
    this.interaction = interaction;
    currentCombFragment = combined;
    // Starts at operand 0, so a combined fragment with no operands throws here.
    curOperand = combined.getOperands().get(0);
    index = 0;
    realLastNode = null;
    lastCut = cut;
    dummyNodes = new ArrayList<StateNode>();
  }

  /**
   * Move to next operand, or set the current operand to null if there are no
   * more operands.
   */
  void nextOperand() {
    index++;
    // Once past the last operand, curOperand becomes null; callers must check for that before
    // calling isKeyLastInCurOperand.
    if (index > currentCombFragment.getOperands().size() - 1) {
      curOperand = null;
    } else {
      curOperand = currentCombFragment.getOperands().get(index);
    }
  }

  /**
   * check if current key is last event in current operand
   * 
   * @return true/false
   */
  boolean isKeyLastInCurOperand(InteractionFragmentKey key) {
    MUSDInteractionFragment fragment = getFragment(key);
    return curOperand.isLastFragment(fragment);
  }

  /**
   * 
   * @return the cut state of the real last NODE
   */
  CutState getRealLastCutState() {
    // Valid only after realLastNode has been set; it is null after construction.
    return realLastNode.getCutState();
  }

  /**
   * 
   * @return the real last NODE
   */
  StateNode getRealLastNode() {
    return realLastNode;
  }

  /**
   * 
   * @return current combined's last cut state, guarded state (before last
   *         combined event).
   */
  CutState getLastCut() {
    return lastCut;
  }

  /**
   * Is key the last event in the current combined
   * 
   * @param key
   *          the graph key representing an interaction fragment.
   * @return true/false.
   */
  boolean isKeyLastEvent(InteractionFragmentKey key) {

    MUSDInteractionFragment frag = getFragment(key);
    return currentCombFragment.isLastFragment(frag);
  }

  private MUSDInteractionFragment getFragment(InteractionFragmentKey key) {
    return interaction.getInterKeyToInterFragments().get(key);
  }

  /**
   * 
   * @return The first node for this combined fragment.
   */
  public StateNode getFirstNode() {
    return firstNode;
  }

  /**
   * Set the first node of the combined fragment.
   * 
   * @param firstNode
   *          The first node in the graph of the combined fragment.
   */
  public void setFirstNode(StateNode firstNode) {
    this.firstNode = firstNode;
  }
}
