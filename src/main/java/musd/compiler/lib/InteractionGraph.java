package musd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

/**
 * Builds a tree of cut states for an interaction: each node records how many events every lifeline
 * has passed, and each child edge is one enabled fragment key.
 */
public class InteractionGraph {
	
	private MUSDInteraction refferedInteraction;
	private ArrayList<InteractionFragmentKey> fragmentOrderedList;
	private StateNode root;
	private HashMap<InteractionFragmentKey, CutState> keyToEnabledProjectedCutState;
	
	public InteractionGraph(MUSDInteraction interaction) {
		refferedInteraction = interaction;
		this.fragmentOrderedList = interaction.getFragmentsOrderedList();	
		
		//creates the map from each message to the projected cut state reached when it happens
		keyToEnabledProjectedCutState = processListOfFragments();
		// The graph is built eagerly here, so the projected cut map must already be filled in
		// before the root is created.
		root = createStateNode(new HashSet<InteractionFragmentKey>(), new CutState(refferedInteraction.getCoveredLines()), null, new Stack<CombinedObject>(), "" );

	}
	
	/**
	 * Walks the fragments in their given order and, for each key, records only the covered
	 * lifelines' counters after that key. For example, if lifelines A and B start at 0 and keys k1
	 * (A, B) and k2 (A) follow, k1 maps to {A:1, B:1} and k2 maps to {A:2}.
	 */
	private HashMap<InteractionFragmentKey, CutState> processListOfFragments(){
		HashMap<InteractionFragmentKey, CutState> map = new HashMap<InteractionFragmentKey, CutState>();
		Iterator<InteractionFragmentKey> it = fragmentOrderedList.iterator();
		CutState curCut = new CutState(refferedInteraction.getCoveredLines());
		while(it.hasNext()) {
			InteractionFragmentKey key = it.next();
			CutState newCut = getNewCutState(key, curCut);
			map.put(key, newCut);	
		}
		return map;
	}
	
	/**
	 * Side effect: allCut is advanced in place, so the next key sees this key's increments. The
	 * returned cut holds only the covered lifelines.
	 */
	private CutState getNewCutState(InteractionFragmentKey key, CutState allCut) {
		CutState newCut = new CutState();
		Iterator<MUSDLifeLine> it = key.getCoveredLifelines().iterator();
		while(it.hasNext()) {
			String name = it.next().getName();
			// Throws a NullPointerException if a covered lifeline is missing from allCut.
			int i = allCut.get(name).intValue();
			newCut.put(name, new Integer(++i));
			allCut.put(name, new Integer(i));
		}
		return newCut;
		
	}
	
	//check if the given cut state with the given message is a violation of the projected state machines
	private boolean isViolation(InteractionFragmentKey key, CutState cutState) {
		
		// The key must have an entry here; an unknown key makes newCut null and throws.
		CutState newCut = keyToEnabledProjectedCutState.get(key);		
		boolean equals = true;
		//only iterate on the enabled projection, you only care about the lifelines that this
		//message covers
		Iterator<String> it = newCut.keySet().iterator();
		while(it.hasNext()) {
			String name = it.next();
			int oldValue = cutState.get(name).intValue();
			int newValue = newCut.get(name).intValue();
			if(oldValue != newValue) {
				equals = false;
			}
			// A covered lifeline that is behind by more than one step, or already past the key's
			// projected value, means the key cannot occur next.
			if((newValue - oldValue) < 0 || (newValue - oldValue) > 1 ) {
				return true;
				
			}
		}
		// If every covered lifeline already equals the projected value, the key has already been
		// passed, so it is treated as a violation as well.
		if(equals) {
			return true;
		}
		return false; 
	}
	
	/**
	 * Recursive depth-first construction. Each enabled key either opens a combined fragment,
	 * closes an operand of the innermost open combined fragment, or becomes an ordinary child. The
	 * stack is shared across calls and changed only by buildCombinedFragmentSection.
	 */
	private StateNode createStateNode(HashSet<InteractionFragmentKey> occuredInterKeys, CutState cutState,  StateNode parent, Stack<CombinedObject> combindObjects, String ident ) {
		StateNode curNode = new StateNode(cutState, parent);
		
		HashSet<InteractionFragmentKey> minimalEvents = getMinimalEvents(occuredInterKeys, cutState);
		// A node with no enabled events is a leaf.
		if(minimalEvents.isEmpty()) {
			return curNode;
		}
		
		Iterator<InteractionFragmentKey> it = minimalEvents.iterator();
		while(it.hasNext()) {
			//every iteration use a new temp occuredInterKeys hashset because every new key will have a different 
			//history of keys
			HashSet<InteractionFragmentKey> tempOccuredInterKeys = new HashSet<InteractionFragmentKey>(occuredInterKeys);
			InteractionFragmentKey key = it.next();
			tempOccuredInterKeys.add(key);
			// The current node is marked hot or execute if any of its outgoing keys is.
			updateNodeTemperature(key, curNode);
		//check if the current fragment is combined, and call the appropriate build-up function
			if(MUSDCombinedFragment.isCombined(getFragment(key))) {
				buildCombinedFragmentSection(key, combindObjects, curNode, tempOccuredInterKeys, ident  + "\t");
				continue;
			}	
		
			//if there is combinedObjects in the "queue" and this is the last possible key of any operand of the last combinedObject
			//build the selected event as an operand choice for the combined fragment
			
			else if(!combindObjects.isEmpty() &&  combindObjects.peek().isKeyLastInCurOperand(key)) {					
				// The operand's last event is not expanded further. It ends at a dummy node that
				// handleDummyNode later rewires to the common node after the fragment.
				handleLastOperandsEvent(key, curNode, combindObjects.peek());
				continue;
			}
			//the current individual event is not the last key in this operand
			else {
				CutState nextCut = getNextCutState(key, cutState);
				StateNode tempNode = createStateNode(tempOccuredInterKeys, nextCut, curNode, combindObjects, ident  + "\t");
				curNode.addChild(key, tempNode);
			}
		}
		return curNode;

	}
	
	//build up a section for the case that the current key is the last operand in a combined fragment
	private void handleLastOperandsEvent(InteractionFragmentKey key, StateNode currentNode, CombinedObject comb) {
		CutState nextCut = getNextCutState(key, currentNode.getCutState());
		StateNode dummyNode = new StateNode(nextCut, currentNode);
		comb.lastCut = nextCut;
		comb.dummyNodes.add(dummyNode);			
		currentNode.addDummyChild(dummyNode, key);

		
	}
	
	//builds a combined fragment
	private  void buildCombinedFragmentSection(InteractionFragmentKey key, Stack<CombinedObject> combinedObjectStack, 
			StateNode currentNode, HashSet<InteractionFragmentKey> occuredInterKeys, String ident) {
		MUSDCombinedFragment combined =  (MUSDCombinedFragment)getFragment(key) ;
		// The combined object starts at the cut just after the fragment key itself.
		CombinedObject combinedObject = new CombinedObject(refferedInteraction, combined, getNextCutState(key, currentNode.getCutState()));
		//push the current combined fragment into the stack
		combinedObjectStack.push(combinedObject);
		
		ArrayList<MUSDInteractionGuard> guardList = combined.getAllGuards();
		Iterator<MUSDInteractionGuard> it = guardList.iterator();
		//add the combinedFragment to the current node
		currentNode.addCombinedFragment(combined);
		while(it.hasNext()) {
			MUSDInteractionGuard guard = it.next();
			
			// Each guard gets a fresh key registered in the interaction's shared key map. This map
			// is the same one getFragment reads from.
			InteractionFragmentKey guardKey = new InteractionFragmentKey(false, true, combined.getCoveredLines());
			//change the current keyToFragmentMap to contain this guard and the current combined fragment
			putFragment(guardKey, guard);
			currentNode.addCombinedFragmentGuard(combined, guardKey);
			
			//build the sub graph from the same original incoming events(before the guard) but with the stack with the current combinedObject
			StateNode nextNode = createStateNode(occuredInterKeys, combinedObject.getLastCut(), currentNode, combinedObjectStack, ident + "\t");
			currentNode.addChild(guardKey, nextNode);
			combinedObject.nextOperand();
			combinedObject.setFirstNode(nextNode);
		}
		
		//pop the current combinedObject from the stack
		combinedObjectStack.pop();
		//build up the bottom of this combined fragment
		int last = combinedObject.dummyNodes.size()-1;
		//grab the last dummyNode from the list and the parent of it to set into the creation of the following node
		StateNode parent = combinedObject.dummyNodes.get(last).getParent();
		//again send in the stack that does not contain the current combined fragment 
		combinedObject.realLastNode = createStateNode(occuredInterKeys, combinedObject.getLastCut(), parent, combinedObjectStack, ident);
		
		//set the field within the new combinedFragment node to have the destination and the destination's cut state
		currentNode.setCombinedNextCut(combinedObject.getRealLastCutState());
		currentNode.setCombinedNextNode(combinedObject.getRealLastNode());
		// Must run after realLastNode is set, since every dummy's key is redirected to that node.
		handleDummyNode(combinedObject);
		//handle Loop Fragment, where you go back to the first node with a loop guard key
		//add the loop guard child to the last node
		if(getFragment(key).type == MUSDInteractionFragmentType.LOOP) {
			handleLastLoopNode(combinedObject);
		}
		
	}
	private void handleDummyNode(CombinedObject combObject) {
		ArrayList<StateNode> list = combObject.dummyNodes;
		Iterator<StateNode> it = list.iterator();
		while(it.hasNext()) {
			StateNode node = it.next();
			StateNode parent = node.getParent();
			InteractionFragmentKey key = parent.getDummyKey(node);
			parent.addChild(key, combObject.realLastNode);
			
		}
	}
	//handle the case of loop combined fragment when the last message goes to the first guard
	private void handleLastLoopNode(CombinedObject object) {
		MUSDCombinedFragment combined = object.currentCombFragment;
		MUSDInteractionGuard guard = combined.getAllGuards().get(0);
		
		InteractionFragmentKey guardKey = new InteractionFragmentKey(false, true, combined.getCoveredLines());
		//change the current keyToFragmentMap to contain this guard and the current combined fragment
		putFragment(guardKey, guard);
		
		StateNode lastNode = object.realLastNode;
		lastNode.addCombinedFragment(combined);
		lastNode.addCombinedFragmentGuard(combined, guardKey);
		
		lastNode.addChild(guardKey, object.getFirstNode());
		lastNode.setCombinedNextCut(object.getRealLastCutState());
		lastNode.setCombinedNextNode(object.getRealLastNode());
	}
	
	private void updateNodeTemperature(InteractionFragmentKey key, StateNode node) {
		if(key.isHot()) {
			node.setHot(true);
		}
		if(key.isExecute()) {
			node.setExecute(true);
		}
	}
	
	/**
	 * Returns a copy of the cut with each covered lifeline advanced by one; the input cut is left
	 * unchanged.
	 */
	private CutState getNextCutState(InteractionFragmentKey key, CutState cutState) {
		CutState tempCut = new CutState(cutState);
		Iterator<MUSDLifeLine> it = key.getCoveredLifelines().iterator();
		while(it.hasNext()) {
			String name = it.next().getName();
			Integer i = cutState.get(name);
			int state = i.intValue();
			tempCut.put(name, new Integer(++state));
		}
		return tempCut;

	}
	
	/**
	 * The enabled set is every key from the ordered list that has not occurred and does not
	 * violate the projection at this cut. Guard keys added later are not in the list, so they are
	 * never enabled here.
	 */
	private HashSet<InteractionFragmentKey> getMinimalEvents(HashSet<InteractionFragmentKey> occuredInterKeys, 
			CutState cutState) {
		
		HashSet<InteractionFragmentKey> min = new HashSet<InteractionFragmentKey>(fragmentOrderedList);
		
		Iterator<InteractionFragmentKey> it = fragmentOrderedList.iterator();
		while(it.hasNext()) {
			InteractionFragmentKey key = it.next();
			if(occuredInterKeys.contains(key) || isViolation(key, cutState)) {
				min.remove(key);
			}
		}
		return min;
		
	}
	
	private MUSDInteractionFragment getFragment(InteractionFragmentKey key) {
		return refferedInteraction.getInterKeyToInterFragments().get(key);
	}
	
	private void putFragment(InteractionFragmentKey key, MUSDInteractionFragment frag) {
		refferedInteraction.getInterKeyToInterFragments().put(key, frag);
	}
	
	public StateNode getRoot() {
		return root;
	}
	
	public void printGraph() {	
		System.out.println("Printing Graph for interaction:" + refferedInteraction.getName() + "\n");
		HashMap<StateNode, Integer> isVisited = new HashMap<StateNode, Integer>();
		printSubGraph(root, isVisited, "");
		System.out.println("\n\n\n\n\n\n");

	}
	
	/**
	 * The visit count stops re-expanding a node whose count is already at least 1. Without this,
	 * the loop back edges would recurse without end.
	 */
	private void printSubGraph(StateNode node, HashMap<StateNode, Integer> isVisited, String ident) {
		printNode(ident, node);
		
		HashMap<InteractionFragmentKey, StateNode> map = node.getChildren();
		int i = 0;
		if(isVisited.get(node) != null) {
			i = isVisited.get(node).intValue();
			 
		}
		i++;
		isVisited.put(node, i);
		if(map == null || map.isEmpty()) {
			System.out.println("****** End Of one Sub Trace;****************");
			return;
		}
		
		Iterator<InteractionFragmentKey> it= map.keySet().iterator();
		ident = ident + "    ";
		while(it.hasNext()) {
			InteractionFragmentKey key = it.next();
			StateNode curNode = map.get(key);
			printInterKey(key);
			if(isVisited.get(curNode)!= null && isVisited.get(curNode).intValue() >= 1){
				continue;
			}
			
			printSubGraph(curNode, isVisited, ident);

			
		}
	}
	
	/**
	 * Fragment types printed here: a message, a constraint or a guard; any other type prints an
	 * empty line.
	 */
	private void printInterKey(InteractionFragmentKey key) {
		StringBuffer str= new StringBuffer();
		MUSDInteractionFragment interFrag = getFragment(key);		
		if(interFrag.getType() == MUSDInteractionFragmentType.MESSAGE) {
			str.append("Method named: ");
			MUSDMessage mes = (MUSDMessage)getFragment(key);
			str.append(mes.getName() + " sender is:" +  mes.getSender().getName() + ". reciever is: "
					+ mes.getReciever().getName());
			if(mes.hasArguments()) {
				Iterator<MUSDArgument> it = mes.getArguments().iterator();
				int j =0;
				while(it.hasNext()) {
					str.append(" arg" + j + ": ");
					MUSDArgument arg = it.next();
					str.append(arg.getStringValue());
					j++;
				}
			}
		}
		
		if(interFrag.getType() == MUSDInteractionFragmentType.CONSTRAINT) {
			str.append("Constraint: ");
			MUSDConstraint con =(MUSDConstraint)getFragment(key);
			str.append(", expressions: ");
			Iterator<String> it = con.getExpression().iterator();
			while(it.hasNext()) {
				String s= it.next();
				str.append( s + " ");
			}
			Iterator<MUSDLifeLine> it2 = con.getCoveredLines().iterator();
			str.append(". covered lifeLines: ");
			while(it2.hasNext()) {
				str.append(it2.next().getName() + " , ");
			}
		}
		
		
		if(interFrag.type == MUSDInteractionFragmentType.GUARD) {
			str.append("GuardCondition: ");
			MUSDInteractionGuard guard = (MUSDInteractionGuard)getFragment(key);
			str.append(",expressions: ");
			Iterator<String> it =guard.getExpression().iterator();
			while(it.hasNext()) {
				String s= it.next();
				str.append( s + " ");
			}
			Iterator<MUSDLifeLine> it2 = guard.getCoveredLines().iterator();
			str.append(". the guard covers: ");
			while(it2.hasNext()) {
				str.append(it2.next().getName() + " , ");
			}
		}
		System.out.println(str.toString());

	}
	
	
	private void printNode(String ident, StateNode node) {
		StringBuffer str= new StringBuffer("node cut state:  ");
		Iterator<String> it= node.getCutState().keySet().iterator();
		while(it.hasNext()) {
			String s = it.next();
			Integer i = node.getCutState().get(s);
			str.append(" " + s + " is in cut: " + i.intValue() + " ");
		}
		System.out.println(ident + str.toString());
	}
	
	
	public void printList(String id, HashSet<InteractionFragmentKey> set) {
		printList(id, new ArrayList<InteractionFragmentKey>(set));
	}
	
	public void printList(String id, ArrayList<InteractionFragmentKey> list) {
		Iterator<InteractionFragmentKey> it = list.iterator();
		System.out.print(id);
		while(it.hasNext()) {
			InteractionFragmentKey key = it.next();
			printInterKey(key);
			CutState state = keyToEnabledProjectedCutState.get(key);
			System.out.println(" state is: " + state);
		}
		
		
	}

	
	
}
