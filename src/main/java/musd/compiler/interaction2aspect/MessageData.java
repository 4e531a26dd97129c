package musd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;

import musd.compiler.lib.CutState;
import musd.compiler.lib.MUSDCombinedFragment;
import musd.compiler.lib.MUSDInteractionFragment;
import musd.compiler.lib.MUSDMessage;

/**
 * Class <code>MessageData</code> represents the needed information for a
 * message occurrence in a certain cut state.
 * 
 */
class MessageData {

  /**
   * The cut state prior to the current message.
   */
  CutState oldState;

  /**
   * The new cut state after current message.
   */
  CutState newState;

  /**
   * true if sender is bound, false otherwise.
   */
  boolean isSenderBound;

  /**
   * true if receiver is bound, false otherwise.
   */
  boolean isReceiverBound;

  /**
   * The message records represent.
   */
  MUSDMessage realMessage;

  /**
   * Sender constant name.
   */
  String senderBindingConstant;

  /**
   * Receiver constant name.
   */
  String receiverBindingConstant;

  /**
   * A list of all Events which can follow the current message in an immediate
   * context. immediate defined as : (1) This event is enabled in the current
   * cut o is enclosed by a constraint C} such that, in the current cut, O can
   * change an argument arg_i and C tests it.
   * */
  ArrayList<MUSDInteractionFragment> followingImmidiateEvents;

  /**
   * Maps the immediate events to their cut states before the event.
   */
  HashMap<MUSDInteractionFragment, CutState> beforeImmidiateCuts = new HashMap<MUSDInteractionFragment, CutState>();

  /**
   * Maps the immediate events to their cut states after the event.
   */
  HashMap<MUSDInteractionFragment, CutState> afterImmidiateCuts = new HashMap<MUSDInteractionFragment, CutState>();

  /**
   * Maps from a guard which is the first event in a combined operand to it's
   * following events if nested combined they are the first events in their
   * embedded operands recursively.
   */
  HashMap<MUSDInteractionFragment, ArrayList<MUSDInteractionFragment>> guardsTofollowingImmidiateEvents = new HashMap<MUSDInteractionFragment, ArrayList<MUSDInteractionFragment>>();

  /**
   * Map combined to the next cut, known bindings from the current message and
   * the last event in the combined.
   */
  HashMap<MUSDCombinedFragment, CutState> combinedToNextCut = new HashMap<MUSDCombinedFragment, CutState>();

  /**
   * A map between the message's variables (arguments) names and their binding
   * state prior to this message.
   */
  HashMap<String, Boolean> varNamesToBindingState = new HashMap<String, Boolean>();

  /**
   * Is the message hot and executed ?
   */
  boolean isHot;
  boolean isExecute = false;

  /**
   * Constructor.
   * 
   * @param old
   *          Cut before message.
   * @param mes
   *          current message.
   * @param hot
   *          if hot. [!]
   * @param exec
   *          if execute. [?]
   */
  MessageData(CutState old, MUSDMessage mes, boolean hot, boolean exec) {
    oldState = old;
    realMessage = mes;
    isHot = hot;
    isExecute = exec;
  }

  /**
   * Hashing as a specific cover.
   */
  @Override
  public int hashCode() {
    // Uses newState, so a record must have newState set before it is hashed. The cuts' own hashes
    // do not depend on the order of their lines, as equals does not.
    return (oldState.hashCode() + "," + newState.hashCode() + realMessage.getName()).hashCode();
  }

  /**
   * Equals for specific cover.
   */
  @Override
  public boolean equals(Object o) {
    MessageData data = (MessageData) o;
    // Compares only old cut, new cut and message; binding flags, hot and execute flags are ignored
    // when addToDataList removes duplicates. Casts without a type check, so comparing with another
    // type throws.
    if (oldState.equals(data.oldState) && newState.equals(data.newState) && realMessage.equals(data.realMessage)) {
      return true;
    } else {
      return false;
    }
  }

}
