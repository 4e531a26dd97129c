/*
 * Builds, for one message branch, a tree of the constraints and guards that immediately follow it,
 * and records before and after cut-state strings for each node. The constructor borrows the
 * builder's id counter and its constraint maps, so every node created here takes the next id and
 * writes into maps that outlive the tree. Each node's constructor bumps the outer counter and then
 * calls setChildren. setChildren turns a leading constraint into one child holding the rest of the
 * list, and a combined fragment into one guard child per guard plus the fragments after it.
 * Callers read the final counter back so the next tree continues the numbering.
 */
package musd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import musd.compiler.lib.MUSDCombinedFragment;
import musd.compiler.lib.MUSDInteraction;
import musd.compiler.lib.MUSDInteractionFragment;
import musd.compiler.lib.MUSDInteractionFragmentType;
import musd.compiler.lib.MUSDInteractionGuard;
import musd.compiler.stringutils.ChangeCutStringGen;

public class ImmidiateEventsTree {	

	
	
	
	private ImmidiateEventsTreeNode root;
	private int constraintNumber; // Running id counter, incremented for every node created
	private MessageData data;
	/**
	 * Cut-state strings before and after each constraint or guard, keyed by the node id given to
	 * that constraint or guard.
	 */
	private HashMap<Integer , String> beforeConstraintStates = new HashMap<Integer, String>();
	private HashMap<Integer , String> afterConstraintStates = new HashMap<Integer, String>();
	private HashMap<Integer,String> constraintsAndGuardsStringsMap;
	private HashMap<String, Integer> constraintReverseMap;
	private HashMap<String, Integer> lineToIndexes;
	/**
	 * Maps a node id to the string id of its constraint text; nodes with identical text point to
	 * the same string id.
	 */
	private HashMap<Integer,Integer> idToStringId = new HashMap<Integer,Integer>();
	
	
	public ImmidiateEventsTree(MessageData data,MUSDChangeCutStateBuilder builder){
		constraintsAndGuardsStringsMap = builder.constraintsAndGuardsStringsMap;
		constraintReverseMap = builder.constraintReverseMap;
		lineToIndexes = builder.lineToIndexes;
		this.data = data;
		constraintNumber = builder.consNumber;
		// The root gets id -1, but its constructor still increments constraintNumber, so with
		// consNumber 0 the root moves it to 1 and the first constraint below gets id 1.
		root = new ImmidiateEventsTreeNode(-1, data.followingImmidiateEvents,this,false,false);
	}
	

	public HashMap<Integer,String> getAfterConstraintStates() {
		return afterConstraintStates;
	}
	
	public HashMap<Integer,String> getBeforeConstraintStates() {
		return beforeConstraintStates;
	}


	public int getStringId(int id) {
		Integer res = idToStringId.get(id);
		// Returns -1 for ids that no constraint or guard recorded, such as the root's -1.
		return res != null ? res : -1;
	}


	/**
	 * 
	 * @return Returns true if there are no following constraints
	 */
	public boolean isEmpty() {
		return ! root.hasChildren();
	}
	
	public int getConstraintNumber() {
		return constraintNumber;
	}
	
	public ImmidiateEventsTreeNode getRoot() {
		return root;
	}
	
	public class ImmidiateEventsTreeNode {
		
		private ArrayList<ImmidiateEventsTreeNode> children;
		private int id;
		private String nextCut;
		private ImmidiateEventsTree tree;
		private boolean isGuard;
		private boolean isLastGuard;
		
		
		
		public ImmidiateEventsTreeNode(int id, ArrayList<MUSDInteractionFragment> list,ImmidiateEventsTree t,boolean isGuard,boolean isLastGuard) {
			this.id = id;
			this.tree = t;
			children = new ArrayList<ImmidiateEventsTreeNode>();
			this.isGuard = isGuard;
			this.isLastGuard = isLastGuard;
			// This is the enclosing tree's counter, not a node field; incrementing before
			// setChildren makes this node's children start one past its own id.
			constraintNumber++;
			setChildren(list);
			
		}
		
		public void setChildren(ArrayList<MUSDInteractionFragment> list) {
			// A null or empty list leaves the node a leaf and ends the recursion.
			if (list == null || list.isEmpty()) {
				return;
			}
			MUSDInteractionFragment fragment = list.get(0);
			ArrayList<MUSDInteractionFragment> nextList = new ArrayList<MUSDInteractionFragment>(list);
			// Only the fragments after the constraint are passed down, so a run of constraints
			// becomes a chain of single children.
			if (fragment.getType() == MUSDInteractionFragmentType.CONSTRAINT) {
				nextList.remove(0);
				String constraintString = fragment.toString();
				Integer i = constraintReverseMap.get(constraintString);
				// The first occurrence of this text claims the current counter value as its string
				// id; later nodes with the same text reuse it.
				if (i == null) {
					i = constraintNumber;
					constraintReverseMap.put(constraintString, i);
				}
				idToStringId.put(constraintNumber,i);
				
				String beforeCut = data.beforeImmidiateCuts.get(fragment).getCutStateString(lineToIndexes);
				String afterCut = data.afterImmidiateCuts.get(fragment).getCutStateString(lineToIndexes);
				beforeConstraintStates.put(constraintNumber,beforeCut);
				afterConstraintStates.put(constraintNumber,afterCut);
				constraintsAndGuardsStringsMap.put(i, constraintString);
				// The child's id equals the key just used in the state maps; its constructor then
				// advances the counter past itself and all its descendants.
				children.add(new ImmidiateEventsTreeNode(constraintNumber,nextList,tree,false,false));
			}
			// A first fragment that is neither a constraint nor combined, such as a message, adds
			// no child and ends the walk here.
			if (MUSDCombinedFragment.isCombined(fragment)) {
				MUSDCombinedFragment combined = (MUSDCombinedFragment) fragment;
				nextCut = data.combinedToNextCut.get(combined).getCutStateString(lineToIndexes);
				Iterator<MUSDInteractionGuard> it = combined.getAllGuards().iterator();
				boolean isLastGuard = false;
				while (it.hasNext()) {
					MUSDInteractionGuard guard = it.next();
					nextList = data.guardsTofollowingImmidiateEvents.get(guard);
					String beforeCut = data.beforeImmidiateCuts.get(guard).getCutStateString(lineToIndexes);
					String afterCut = data.afterImmidiateCuts.get(guard).getCutStateString(lineToIndexes);
					String constraintString = getGuardString(guard);
					Integer i = constraintReverseMap.get(constraintString);
					if (i == null) {
						i = constraintNumber;
						constraintReverseMap.put(constraintString, i);
					}
					idToStringId.put(constraintNumber,i);
					beforeConstraintStates.put(constraintNumber,beforeCut);
					afterConstraintStates.put(constraintNumber,afterCut);
					constraintsAndGuardsStringsMap.put(i, constraintString);
					// Only the final guard returned by the iterator is marked as last.
					if (! it.hasNext()) {
						isLastGuard = true;
					}
					children.add(new ImmidiateEventsTreeNode(constraintNumber,nextList,tree,true,isLastGuard));
				}
				nextList = new ArrayList<MUSDInteractionFragment>(list);
				nextList.remove(0);
				// The fragments after the combined fragment are handled on this same node, so they
				// become siblings of the guard children, not their descendants.
				setChildren(nextList);
			}
		}
		
		private String getGuardString(MUSDInteractionGuard guard) {
			// Constant loop guards are replaced by a loop-evaluation expression built from the
			// loop fragment's id in its interaction; other guards use their own text.
			if (guard.isConstantLoopGuard()) {
				MUSDInteraction inter = guard.getEnclosingInteraction();
				MUSDCombinedFragment combined = guard.getEnclosingCombinedFragment();
				int id = inter.getLoopFragmentId(combined);

				return ChangeCutStringGen.getLoopEvaluation(id);
			} else {
				return guard.toString();
			}
		}

		public ArrayList<ImmidiateEventsTreeNode> getChildren() {
			return children;
		}

		public int getId() {
			return id;
		}

		public boolean hasChildren() {
			return !children.isEmpty();
		}

		public String getNextCut() {
			return nextCut;
		}

		/**
		 * @return the tree
		 */
		public ImmidiateEventsTree getTree() {
			return tree;
		}

		/**
		 * @return the isGuard
		 */
		public boolean isGuard() {
			return isGuard;
		}

		/**
		 * @return the isLastGuard
		 */
		public boolean isLastGuard() {
			return isLastGuard;
		}
	}
}
