package musd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;

public class StateNode
{
	/**
	 * parent node. if this is the root then null.
	 */
	private StateNode parent;
	/**
	 * child nodes, keyed by the interaction fragment that leads to each of them.
	 */
	private HashMap<InteractionFragmentKey, StateNode> children;
	
	/**
	 * Maps in the reverse direction from children, node to key; getDummyKey gives null for a node
	 * never added.
	 */
	private HashMap<StateNode, InteractionFragmentKey> dummyNodes;
	/**
	 * 
	 * This hash map helps to find which of the guards of the combined fragment
	 * were evaluated
	 */
	private HashMap<MUSDCombinedFragment, ArrayList<InteractionFragmentKey>> comb2guardsList;
	/**
	 * this node represent the state of the monitoring.
	 */
	private CutState cutState;
	/**
	 * was the massage exec/call itself
	 */
	private boolean isExecute;
	private CutState combinedNextCut;
	private StateNode combinedNextNode;

	/*
	 * C'tor
	 */
	StateNode(CutState cutState, StateNode parent)
	{
		this.parent = parent;
		// Holds a new CutState built from the argument, not the caller's instance, so setHot on
		// this node changes only this node's cut.
		this.cutState = new CutState(cutState);
		this.isExecute = false;
		this.children = new HashMap<InteractionFragmentKey, StateNode>();
		this.dummyNodes = new HashMap<StateNode, InteractionFragmentKey>();
		comb2guardsList = new HashMap<MUSDCombinedFragment, ArrayList<InteractionFragmentKey>>();
		// A second CutState from the same input; setCombinedNextCut replaces it, and setHot does
		// not touch it.
		combinedNextCut = new CutState(cutState); // if combiend this will
													// reset otherwise will be
													// the current cutstate
	}

	void addCombinedFragment(MUSDCombinedFragment comb)
	{
		// Replaces any guard list already held for comb with an empty one.
		comb2guardsList.put(comb, new ArrayList<InteractionFragmentKey>());
	}

	/**
	 * Returns false without recording when comb was never registered through addCombinedFragment.
	 */
	boolean addCombinedFragmentGuard(MUSDCombinedFragment comb, InteractionFragmentKey key)
	{

		ArrayList<InteractionFragmentKey> list = comb2guardsList.get(comb);
		if (list != null)
			return list.add(key);
		return false;
	}

	/**
	 * A key equal to an existing one replaces that child.
	 */
	void addChild(InteractionFragmentKey key, StateNode node)
	{
		children.put(key, node);
	}

	void setHot(boolean b)
	{
		cutState.setHot(b);
	}

	void setExecute(boolean b)
	{
		this.isExecute = b;
	}

	boolean isExecute()
	{
		return this.isExecute;
	}

	int getChildrenNumber()
	{
		return children.keySet().size();
	}

	StateNode getParent()
	{
		return parent;
	}

	void addDummyChild(StateNode node, InteractionFragmentKey key)
	{
		dummyNodes.put(node, key);
	}

	InteractionFragmentKey getDummyKey(StateNode node)
	{
		return dummyNodes.get(node);
	}

	void setCombinedNextCut(CutState cut)
	{
		combinedNextCut = cut;
	}

	public HashMap<InteractionFragmentKey, StateNode> getChildren()
	{
		return children;
	}

	public CutState getCutState()
	{
		return cutState;
	}

	public boolean isHot()
	{
		return cutState.isHot();
	}

	public ArrayList<InteractionFragmentKey> getCombGuardList(MUSDCombinedFragment comb)
	{
		return comb2guardsList.get(comb);
	}

	public HashMap<MUSDCombinedFragment, ArrayList<InteractionFragmentKey>> getComb2guardList()
	{
		return comb2guardsList;
	}

	/**
	 * Null when no child exists for key.
	 */
	public CutState getChildrenState(InteractionFragmentKey key)
	{
		StateNode son = children.get(key);
		return son != null ? son.getCutState() : null;
	}

	public CutState getCombinedNextCut()
	{
		return this.combinedNextCut;
	}

	public StateNode getCombinedNextNode()
	{
		return this.combinedNextNode;
	}

	public void setCombinedNextNode(StateNode node)
	{
		this.combinedNextNode = node;
	}

	public StateNode getChild(InteractionFragmentKey key)
	{
		return this.children.get(key);
	}

}
