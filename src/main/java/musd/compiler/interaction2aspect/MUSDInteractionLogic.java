package musd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import musd.compiler.lib.CutState;
import musd.compiler.lib.InteractionFragmentKey;
import musd.compiler.lib.MUSDArgument;
import musd.compiler.lib.MUSDCombinedFragment;
import musd.compiler.lib.MUSDInteraction;
import musd.compiler.lib.MUSDInteractionFragment;
import musd.compiler.lib.MUSDInteractionFragmentType;
import musd.compiler.lib.MUSDLifeLine;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.lib.StateNode;
import musd.compiler.stringutils.MUSDAspectStringGen;

/**
 * Class <code>MUSDInteractionLogic</code> create an extended hash map between a
 * unique message for an instance of the class and a list of possible
 * interactions in which it can occur. The class also holds all the information
 * cut states, in particular which are hot and what are the final states. <br>
 * The Logic extends <coded message name> --> <ArrayList -
 * (old State --> new State ...)>.
 */
public class MUSDInteractionLogic extends HashMap<String, ArrayList<MessageData>> {

  private static final long serialVersionUID = 1L;

  private MUSDInteraction interaction;
  
  private StateNode lastReachedNode;

  /**
   * hot cut states, which indicates the explicit elements of the trigger of the
   * mUSD semantics.
   */
  private HashSet<CutState> hotCutStates;

  /**
   * map from cut states to enabled messages in that cut state.
   */
  private HashMap<CutState, ArrayList<MessageData>> cutToEnabledMessages;

  /**
   * The relation between instances names and their identifiers in the aspect,
   * for example, (sender --> instanceConst.sender).
   */
  private HashMap<String, String> lineNamesToInstancesConst;

  /**
   * The final states of the interaction
   */
  private HashSet<CutState> finalStates;

  /**
   * the set of visited nodes.
   */
  private HashSet<StateNode> visited;

  /*
   * The process :
   * --------------
   * iterate on all paths in the graph , for each path we store the bindings
   * state of variables and life lines. We then construct the state data
   * structure (finalCutMessages).
   */

  /**
   * The basic constructor.
   * 
   * @param inter
   *          The interaction whose graph is analyzed
   * @param lineNamesToInstancesConst
   *          the life line names to their instance constants in the aspect
   */
  MUSDInteractionLogic(MUSDInteraction inter, HashMap<String, String> lineNamesToInstancesConst) {
    super();
    interaction = inter;
    visited = new HashSet<StateNode>();/* hold the set of visited nodes */
    finalStates = new HashSet<CutState>();
    this.lineNamesToInstancesConst = lineNamesToInstancesConst;
    hotCutStates = new HashSet<CutState>();
    cutToEnabledMessages = new HashMap<CutState, ArrayList<MessageData>>();
    /*
     * start from root node with the initial cut state and initialize the
     * binding states for life lines and private variables.
     */
    StateNode root = inter.getGraph().getRoot();

    HashMap<String, Boolean> lifeLinesBindingState = initLifeLineBindings();

    HashMap<String, Boolean> variablesBindingState = initVariablesBindings();

    /*
     * create messages records by iterating on all possible paths through the
     * interaction.
     */
    createMessageRecords(root, lifeLinesBindingState, variablesBindingState);

  }

  /*
   * This method finds all the messages in the graph and create a record data
   * for each one of them.
   */
  private void createMessageRecords(StateNode node, HashMap<String, Boolean> lifeLinesBindingState,
      HashMap<String, Boolean> variablesBindingState) {

    // node has been visited, stop.
    if (visited.contains(node)) {
      // Nodes reached again by another path are never re-expanded, so a node's messages are
      // recorded from the binding state of the first path that reaches it.
      return;
    }

    visited.add(node);
    InteractionFragmentKey key = null;
    // Each child gets copies of the current bindings, so bindings made on one branch do not leak
    // into its siblings or back to the caller.
    HashMap<String, Boolean> nextLifeLinesBindingState = new HashMap<String, Boolean>(lifeLinesBindingState);
    HashMap<String, Boolean> nextVariablesBindingState = new HashMap<String, Boolean>(variablesBindingState);

    if (node.isHot()) {
      hotCutStates.add(node.getCutState());
    }

    /*
     * if have a constraint child, only one BUT crucial !!!. a node/cut cannot
     * have many constraints, changing / testing variables or distinct life
     * lines.
     */
    key = getConstraintChildren(node);
    // A constraint child takes priority over all other children: the constraint is followed alone
    // and no message leaving this node is recorded.
    if (key != null) {
      createMessageRecords(node.getChild(key), nextLifeLinesBindingState, nextVariablesBindingState);
      return;
    }

    /*
     * iterate over both labels and messages (which both are labels in the
     * graph)
     */
    Iterator<InteractionFragmentKey> it = node.getChildren().keySet().iterator();
    while (it.hasNext()) {
      key = it.next();
      nextLifeLinesBindingState = new HashMap<String, Boolean>(lifeLinesBindingState);
      nextVariablesBindingState = new HashMap<String, Boolean>(variablesBindingState);

      // The key must be present in the interaction's key-to-fragment map; a missing entry returns
      // null here and fails on getType().
      MUSDInteractionFragment fragment = getFragment(key);

      if (fragment.getType() == MUSDInteractionFragmentType.MESSAGE) {
        MUSDMessage mes = (MUSDMessage) fragment;

        /* retrieve the next node of current message */
        StateNode nextNode = node.getChild(key);

        // construct data for specific message & cut
        MessageData data = new MessageData(node.getCutState(), mes, key.isHot(), key.isExecute());

        /* check lifeline bindings */
        setLifelineBindings(lifeLinesBindingState, data, mes, nextLifeLinesBindingState);

        /* get constant binding for sender and receiver */
        setConstantsBindings(data, mes);

        /* check message data field variables binding state */
        handleMessageArgsBinding(data, mes, nextVariablesBindingState);

        /* set set of immediate cut states and conditions to reach them */
        data.followingImmidiateEvents = getFollowingImmidiateEvents(data, nextNode, new HashSet<StateNode>());

        // add the only cut change new state -> the state which succeed the
        // message.
        data.newState = lastReachedNode.getCutState();
        
        // A successor with no children ends the interaction, so its cut is recorded as final.
        if(lastReachedNode.getChildren().isEmpty()){
            finalStates.add(lastReachedNode.getCutState());
        }
        
        /* add the data to the different ADTs */
        addToDataList(mes, data);
        addCutToMessagesCutMap(data.oldState, data);
      }
      // Recursion happens for every child, messages and non-messages alike, so every reachable
      // node is visited once.
      createMessageRecords(node.getChild(key), nextLifeLinesBindingState, nextVariablesBindingState);
    }

  }

  /**
   * Perform depth first search to find all possible next immediate context
   * based fragments to the current one. those are the fragments (messages,
   * combined, optional) with communications.
   * 
   * @param data
   *          The data of the current message
   * @param node
   *          the current node
   * @param localVisited
   *          The local set of visited nodes to prevent inconsistencies due to
   *          branching. Each branch should have it's own set of states.
   * @return an arrayList with the immediate fragments
   */
  private ArrayList<MUSDInteractionFragment> getFollowingImmidiateEvents(MessageData data, StateNode node,
      HashSet<StateNode> localVisited) {
    ArrayList<MUSDInteractionFragment> arr = new ArrayList<MUSDInteractionFragment>();

    /* local visited, prevent inconsistencies */
    if (localVisited.contains(node)) {
      return arr;
    }

    /* next local visited */
    HashSet<StateNode> nextVisited = new HashSet<StateNode>(localVisited);
    nextVisited.add(node);

    // the last node reached is used as the new cut state of the message
    lastReachedNode = node;

    /* handle constraint, store cut before and after the constraint. */
    InteractionFragmentKey key = getConstraintChildren(node);
    // A constraint is itself an immediate event; the search walks past it and keeps collecting
    // whatever immediately follows it.
    if (key != null) {
      
      MUSDInteractionFragment fragment = getFragment(key);
      arr.add(fragment);
      data.beforeImmidiateCuts.put(fragment, node.getCutState());
      data.afterImmidiateCuts.put(fragment, node.getChildrenState(key));
      arr.addAll(getFollowingImmidiateEvents(data, node.getChild(key), nextVisited));
      return arr;
    }

    /* Add combined and set des first and last events */
    if (!node.getComb2guardList().isEmpty()) {
      /* iterate on all combined fragments */
      Iterator<MUSDCombinedFragment> it = node.getComb2guardList().keySet().iterator();
      while (it.hasNext()) {
        
        /* add the combined to the list. */
        MUSDCombinedFragment combined = it.next();
        arr.add(combined);

        /* set the next cut based on the combined */
        data.combinedToNextCut.put(combined, node.getCombinedNextCut());

        /* get the combined guards list to recursively continue from them */
        Iterator<InteractionFragmentKey> keyIt = node.getCombGuardList(combined).iterator();
        while (keyIt.hasNext()) {
          // Each guard branch restarts from the caller's visited set plus this node, so nodes seen
          // in one operand do not block the search in another.
          nextVisited = new HashSet<StateNode>(localVisited);
          nextVisited.add(node);

          /*
           * add with each guard the immediate before and after cut states
           * succeeding that guard.
           */
          InteractionFragmentKey guardKey = keyIt.next();
          MUSDInteractionFragment fragment = getFragment(guardKey);

          data.beforeImmidiateCuts.put(fragment, node.getCutState());
          data.afterImmidiateCuts.put(fragment, node.getChildrenState(guardKey));
          // Events after a guard are kept per guard, not added to the flat list arr.
          data.guardsTofollowingImmidiateEvents.put(fragment,
              getFollowingImmidiateEvents(data, node.getChild(guardKey), nextVisited));
        }

        /*
         * ------------
         * sufficient condition for stopping search for immediate events in
         * combined fragment/s (loops)
         * ------------
         */
        if (combined.getType() != MUSDInteractionFragmentType.LOOP) {
          arr.addAll(getFollowingImmidiateEvents(data, node.getCombinedNextNode(), nextVisited));
        }

      }

    }
    return arr;
  }

  /**
   * initialize the variables to their binding state, true if known, false
   * otherwise.
   * 
   * @return the private variable names mapped to their binding state
   */
  private HashMap<String, Boolean> initVariablesBindings() {
    // init variables binding state
    HashMap<String, Boolean> variablesBindingState = new HashMap<String, Boolean>();
    Iterator<MUSDArgument> argIt = interaction.getPrivateVariables().iterator();
    MUSDArgument arg;
    while (argIt.hasNext()) {
      arg = argIt.next();
      // Exact arguments count as known from the start; all others become bound only once a message
      // carries them.
      if (arg.isExact()) {
        variablesBindingState.put(arg.getName(), true);
      } else {
        variablesBindingState.put(arg.getName(), false);
      }
    }
    return variablesBindingState;
  }

  /**
   * Initialize the life lines to their binding state, true if known, false
   * otherwise.
   * 
   * @return the life line names mapped to their binding state
   */
  private HashMap<String, Boolean> initLifeLineBindings() {
    // init life lines binding state
    HashMap<String, Boolean> lifeLinesBindingState = new HashMap<String, Boolean>();
    Iterator<MUSDLifeLine> it = interaction.getCoveredLines().iterator();
    MUSDLifeLine line;
    while (it.hasNext()) {
      line = it.next();
      // bind static and env life lines.
      if (line.isStatic() || line.isEnv()) {
        lifeLinesBindingState.put(line.getName(), true);
      } else {
        lifeLinesBindingState.put(line.getName(), false);
      }
    }
    return lifeLinesBindingState;
  }

  /**
   * 
   * @param node
   *          The node which is evaluated
   * @return The constraint successor if found, null otherwise.
   */
  private InteractionFragmentKey getConstraintChildren(StateNode node) {
    // Returns the first constraint child in map iteration order; a node is assumed to have at most
    // one.
    Iterator<InteractionFragmentKey> childIt = node.getChildren().keySet().iterator();
    MUSDInteractionFragment fragment;
    InteractionFragmentKey key = null;
    while (childIt.hasNext()) {
      key = childIt.next();
      fragment = getFragment(key);
      if (fragment.getType() == MUSDInteractionFragmentType.CONSTRAINT) {
        return key;
      }
    }
    return null;
  }

  /**
   * Add a message record to the ADT if it's not yet recored. The list of
   * records for the same message after are for the different cuts when this
   * message can occur.
   * 
   * @param mes
   *          The message which is added.
   * @param data
   *          the data for the message in a certain cut state->(new cut).
   */
  private void addToDataList(MUSDMessage mes, MessageData data) {

    /*
     * get dataList, list of cuts + other data for the same message.
     */
    ArrayList<MessageData> dataList = get(MUSDAspectStringGen.getMessageCoddedName(mes));

    // Messages are grouped under their coded name, so one message gets one record for each
    // distinct old cut, new cut and message, following MessageData.equals.
    if (dataList != null) {
      /* check for equality -> do not add */

      Iterator<MessageData> it = dataList.iterator();
      while (it.hasNext()) {
        if (data.equals(it.next())) {
          return;
        }
      }
    } else {// new encounter of a message
      dataList = new ArrayList<MessageData>();
      put(MUSDAspectStringGen.getMessageCoddedName(mes), dataList);

    }
    dataList.add(data);

  }

  /**
   * Add the mapping from cut state to enabled messages.
   * 
   * @param state
   *          the cut state in which the message is enabled
   * @param data
   *          the message data
   */
  private void addCutToMessagesCutMap(CutState state, MessageData data) {
    ArrayList<MessageData> arr = cutToEnabledMessages.get(state);
    if (arr == null) {
      arr = new ArrayList<MessageData>();
      cutToEnabledMessages.put(state, arr);
    }
    arr.add(data);
  }

  /**
   * Set the variable binding state in the ADT and also the general binding
   * state according to the current path.
   * 
   * @param data
   *          the current message.
   * @param mes
   *          the real message to record which of it's arguments is bound and
   *          which not.
   * @param bindingState
   *          The next omega in the map. x->omega(x).
   */
  private void handleMessageArgsBinding(MessageData data, MUSDMessage mes, HashMap<String, Boolean> bindingState) {
    Iterator<MUSDArgument> argsIt = mes.getArguments().iterator();
    String name = null;
    while (argsIt.hasNext()) {
      name = argsIt.next().getName();
      // put the binding state of the arguments
      data.varNamesToBindingState.put(name, bindingState.get(name));
      // bind the arguments
      bindingState.put(name, true);
    }
  }

  /**
   * Set the constants names for the message's sender and receiver.
   */
  private void setConstantsBindings(MessageData data, MUSDMessage mes) {
    // Environment lines map to the constant "env" instead of being looked up among the
    // instance constants.
    if (mes.getSender().isEnv()) {
      data.senderBindingConstant = MUSDLifeLine.ENV;
    } else {
      data.senderBindingConstant = lineNamesToInstancesConst.get(mes.getSender().getName());
    }
    if (mes.getReciever().isEnv()) {
      data.receiverBindingConstant = MUSDLifeLine.ENV;
    } else {
      data.receiverBindingConstant = lineNamesToInstancesConst.get(mes.getReciever().getName());
    }

  }

  /**
   * Set the life lines bindings for a message's sender and receiver. the new
   * life lines binding states are heuristically connected with the actions
   * executed in the aspect on a certain message.
   * 
   * @param lifeLinesBindingState
   *          the current life lines binding status.
   * @param data
   *          the message data to record the binding state
   * @param mes
   *          the current message
   * @param nextLifeLinesBindingState
   *          the next omega which x bound -> omega'(return true)
   */
  private void setLifelineBindings(HashMap<String, Boolean> lifeLinesBindingState, MessageData data, MUSDMessage mes,
      HashMap<String, Boolean> nextLifeLinesBindingState) {
    if (mes.getSender().isStatic()) {
      data.isSenderBound = true;
    } else {
      // Unboxing the looked-up Boolean throws if the line name was not in the initial bindings.
      data.isSenderBound = lifeLinesBindingState.get(mes.getSender().getName());
    }

    if (mes.getReciever().isStatic()) {
      data.isReceiverBound = true;
    } else {
      data.isReceiverBound = lifeLinesBindingState.get(mes.getReciever().getName());
    }

    // add to following exits the current binding state
    nextLifeLinesBindingState.put(mes.getSender().getName(), true);
    nextLifeLinesBindingState.put(mes.getReciever().getName(), true);
  }

  private MUSDInteractionFragment getFragment(InteractionFragmentKey key) {
    return interaction.getInterKeyToInterFragments().get(key);
  }

  /**
   * 
   * @return The hotCutStates of the interaction.
   */
  public HashSet<CutState> getHotCutStates() {
    return hotCutStates;
  }

  /**
   * 
   * @return The data Hash Map for the interaction.
   */
  public HashMap<CutState, ArrayList<MessageData>> getCutToEnabledMessages() {
    return cutToEnabledMessages;
  }

  public HashSet<CutState> getFinalStates() {
    return finalStates;
  }



}
