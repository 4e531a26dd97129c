/*
 * Builds, as source text, the statements of a generated monitoring aspect that move the active cut
 * state when a message arrives, plus the evaluateCondition method those statements call. Each
 * getChangeCut method opens an if whose condition compares or binds lifeline instances against the
 * source and target objects and tests the current cut, then appends the caller's variable checks
 * and settings. Most of them hand the body to addBranchBody, which closes the brace. When the
 * ImmidiateEventsTree has nodes, getTreeEvaluation recursively nests condition checks instead of
 * one setCut. generateChangeCutStateCloser emits the code after these branches, which calls
 * completion when a violation is found.
 */
package musd.compiler.stringutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import musd.compiler.interaction2aspect.ImmidiateEventsTree;

public class ChangeCutStringGen
{
	/**
	 * Number of repetition case labels after which generateEvaluateCondition starts a new line, so
	 * long case lists wrap.
	 */
	private static final int MAX_CASE = 7;

	
	/**
	 * A constructor target has no bound instance yet, so the condition requires its line instance
	 * to be null and the body binds it to targetObject; varCheck is spliced right after the
	 * isInCut call inside the parentheses, so it must carry its own leading operator or be empty.
	 */
	public static String getChangeCutForConstructors(
			String oldState, String TargetConstant,
			String newState, HashSet<String> finalStates,
			String varCheck,String varsSet,
			ImmidiateEventsTree tree)
	{
		StringBuffer str = new StringBuffer(100);
		str.append("\t\t\t\tif(");
		str.append(getInstanceEquals(TargetConstant,Constants.NULL)).append("\n\t\t\t\t\t&& ");
		
		str.append(Constants.ACTIVE_ASPECT_OBJ).
			append(".isInCut(").append(oldState).append(")");
		str.append(varCheck).append(")\n\t\t\t\t{\n");
		
		str.append("\t\t\t\t\t").append(getInstanceSetter(TargetConstant, Constants.TARGET_OBJECT)).append(";\n");
		
		str.append(varsSet);
		
		str.append(addBranchBody(newState,finalStates,tree));
		return str.toString();
	}
	
	/**
	 * Emits a branch that sets the cut back to oldState and returns when the source lifeline is
	 * already bound to sourceObject; unlike the other branches it closes its own brace and does
	 * not use addBranchBody.
	 */
	public static String getChangeCutForSmallConstructorsSenderUnified(
			String oldState, String sourceConstant)
	{
		StringBuffer str = new StringBuffer(100);
		str.append("\t\t\t\tif(");
		str.append(getInstanceEquals(sourceConstant,Constants.SOURCE_OBJECT)).append("\n\t\t\t\t\t&& ");
		
		str.append(Constants.ACTIVE_ASPECT_OBJ).
			append(".isInCut(").append(oldState).append(")");
			
		str.append(")\n\t\t\t\t{\n\t\t\t\t\t");
		
		str.append(getSetCut(oldState)).append("\t\t\t\t\treturn;\n\t\t\t\t}\n");
		
		return str.toString();
	}
	
	/**
	 * Same branch as the unified variant, but with no instance test; it binds the source line
	 * instance to sourceObject before setting the cut back to oldState.
	 */
	public static String getChangeCutForSmallConstructorsSenderNotUnified(
			String oldState, String sourceConstant)
	{
		StringBuffer str = new StringBuffer(100);
		str.append("\t\t\t\tif(");
		
		str.append(Constants.ACTIVE_ASPECT_OBJ).
			append(".isInCut(").append(oldState).append(")");
		
		str.append(")\n\t\t\t\t{\n\t\t\t\t\t");
		
		str.append(getInstanceSetter(sourceConstant,Constants.SOURCE_OBJECT));
		
		str.append(";\n\t\t\t\t\t").append(getSetCut(oldState)).append("\t\t\t\t\treturn;\n\t\t\t\t}\n");
		return str.toString();
		
	}
	
	/**
	 * Both lifelines are already bound, so both are compared and nothing is bound; the source test
	 * is dropped when the source is the environment constant, which has no instance to compare.
	 */
	public static String getChangeCutForSrcAndTargetUni(
			String oldState, String sourceConstant, String TargetConstant,
			String newState, HashSet<String> finalStates,
			String varCheck,String varsSet,
			ImmidiateEventsTree tree)
	{
		
		StringBuffer str = new StringBuffer(100);
		str.append("\t\t\t\tif(");
		if (!sourceConstant.equals(Constants.ENV))
			str.append(getInstanceEquals(sourceConstant,Constants.SOURCE_OBJECT)).
				append("\n\t\t\t\t\t&& ");
		
		str.append(getInstanceEquals(TargetConstant,Constants.TARGET_OBJECT));
		str.append("\n\t\t\t\t\t&& ").append(Constants.ACTIVE_ASPECT_OBJ).
			append(".isInCut(").append(oldState).append(")");
		str.append(varCheck).append(")\n\t\t\t\t{\n");
		
		str.append(varsSet);
		
		str.append(addBranchBody(newState,finalStates,tree));
		return str.toString();
	}
	
	/**
	 * Target is bound and source must still be null; the body then binds the source to
	 * sourceObject.
	 */
	public static String getChangeCutForTargetUni(
			String oldState, String sourceConstant, String TargetConstant,
			String newState, HashSet<String> finalStates,
			String varCheck,String varsSet,
			ImmidiateEventsTree tree)
	{
		StringBuffer str = new StringBuffer(100);
		
		str.append("\t\t\t\tif(").append(getInstanceEquals(TargetConstant,Constants.TARGET_OBJECT));
		str.append("\n\t\t\t\t\t&& ").append(Constants.ACTIVE_ASPECT_OBJ).
			append(".isInCut(").append(oldState).append(")");
		
		str.append("\n\t\t\t\t\t&& ").append(getInstanceEquals(sourceConstant,Constants.NULL));
		str.append(varCheck).append(")\n\t\t\t\t{\n");
		
		str.append("\t\t\t\t\t").append(getInstanceSetter(sourceConstant, Constants.SOURCE_OBJECT)).append(";\n");
		
		str.append(varsSet);
		
		str.append(addBranchBody(newState,finalStates,tree));
		return str.toString();
	}
	
	/**
	 * Mirror of the target case: source compared (skipped for the environment), target required to
	 * be null and then bound to targetObject.
	 */
	public static String getChangeCutForSrcUni(
			String oldState, String sourceConstant, String TargetConstant,
			String newState, HashSet<String> finalStates,
			String varCheck,String varsSet, ImmidiateEventsTree tree)
	{
		StringBuffer str = new StringBuffer(100);
		str.append("\t\t\t\tif(");
		
		if (!sourceConstant.equals(Constants.ENV))
			str.append(getInstanceEquals(sourceConstant,Constants.SOURCE_OBJECT)).
				append("\n\t\t\t\t\t&& ");
		
		str.append(getInstanceEquals(TargetConstant,Constants.NULL)).append("\n\t\t\t\t\t&& ");
		str.append(Constants.ACTIVE_ASPECT_OBJ).
			append(".isInCut(").append(oldState).append(")");
		str.append(varCheck).append(")\n\t\t\t\t{\n");
		
		str.append("\t\t\t\t\t").append(getInstanceSetter(TargetConstant,Constants.TARGET_OBJECT)).append(";\n");
		
		str.append(varsSet);
		
		str.append(addBranchBody(newState,finalStates,tree));
		
		return str.toString();
	}
	
	/**
	 * Neither lifeline is bound, so both must be null and both get bound.
	 */
	public static String getChangeCutNoUni(
			String oldState, String sourceConstant, String TargetConstant,
			String newState, HashSet<String> finalStates,
			String varCheck, String varsSet, ImmidiateEventsTree tree)
	{
		StringBuffer str = new StringBuffer(100);
		
		str.append("\t\t\t\tif(").append(getInstanceEquals(TargetConstant,Constants.NULL));
		str.append("\n\t\t\t\t\t&& ").append(getInstanceEquals(sourceConstant,Constants.NULL));
		str.append("\n\t\t\t\t\t&& ").append(Constants.ACTIVE_ASPECT_OBJ).
			append(".isInCut(").append(oldState).append(")");
		str.append(varCheck).append(")\n\t\t\t\t{\n");
		
		str.append("\t\t\t\t\t").append(getInstanceSetter(TargetConstant, Constants.TARGET_OBJECT)).append(";\n");
		
		// When source and target are the same constant, one setter is enough, since a second would
		// bind the same line instance again.
		if (!sourceConstant.equals(TargetConstant))
			str.append("\t\t\t\t\t").append(getInstanceSetter(sourceConstant, Constants.SOURCE_OBJECT)).append(";\n");
		
		str.append(varsSet);
		
		str.append(addBranchBody(newState,finalStates,tree));
		return str.toString();
	}
	
	/**
	 * Produces the branch body and its closing brace; the caller must already have opened the if
	 * block.
	 */
	private static String addBranchBody(String newState,HashSet<String> finalStates,
			ImmidiateEventsTree tree)
	{
		StringBuffer str = new StringBuffer();
		StringBuffer ident = new StringBuffer("\t\t\t\t\t");
			
		// A non-empty tree replaces the single cut change with nested condition checks on its
		// nodes.
		if(!tree.isEmpty())
		{
			str.append(
					getTreeEvaluation(tree.getRoot(),ident,finalStates));
		}
		else
		{
			str.append("\t\t\t\t\t").append(getSetCut(newState));
			
			// A final state emits break instead of return, so control leaves the enclosing
			// construct and code after it can still run rather than leaving the method.
			if(!finalStates.contains(newState))
				str.append("\t\t\t\t").append("\treturn;\n");
			else
				str.append("\t\t\t\t").append("\tbreak;\n");
		}
		
		str.append("\t\t\t\t}\n");
		
		return str.toString();
	}
	
	// Generates nested condition checks and cut changes for the children of the given node, recursively.
	static String getTreeEvaluation(ImmidiateEventsTree.ImmidiateEventsTreeNode node,StringBuffer ident,HashSet<String> finalStates)
	{
		// realIdent is a snapshot taken at entry, so this level keeps its indentation while ident
		// is extended with a tab for each recursive call.
		StringBuffer str = new StringBuffer(100);
		StringBuffer realIdent = new StringBuffer(ident);
		Iterator<ImmidiateEventsTree.ImmidiateEventsTreeNode> it = node.getChildren().iterator();
		ImmidiateEventsTree tree = node.getTree();
		int childNumber = 0;
		
		while(it.hasNext())
		{
			ImmidiateEventsTree.ImmidiateEventsTreeNode child = it.next();
			int stringId = tree.getStringId(child.getId());
			String oldState = tree.getBeforeConstraintStates().get(child.getId());
			String newState = tree.getAfterConstraintStates().get(child.getId());
			
			// Only before the first child is the cut set to its before-constraint state. Example
			// with one leaf child, old S1, new S2 (not final), id 3: setCut(S1);
			// if(evaluateCondition(3,activeMUSD)) { setCut(S2); return; } then break if the child
			// is not a guard.
			if(childNumber == 0)
				str.append(realIdent).append(getSetCut(oldState));
			
			str.append(getConstraintExpressions(stringId,realIdent.toString()));
			
			str.append(realIdent).append("\t").append(getSetCut(newState));
			
			str.append(getTreeEvaluation(child,ident.append("\t"),finalStates));
			
			// A leaf whose new state is not final ends the handling with return; a final state
			// always breaks; an inner non-final node emits neither, since its children end the
			// flow.
			if(!child.hasChildren() && !finalStates.contains(newState))
				str.append(realIdent).append("\t").append("return;\n");
			else if(finalStates.contains(newState))
				str.append(realIdent).append("\t").append("break;\n");
			
			str.append(realIdent).append("}\n");
			
			// After the last guard of a group, the node's next cut is set as the fallback when no
			// guard held; return is added only if no sibling follows.
			if(child.isLastGuard())
			{
				String cut = node.getNextCut();
				str.append(realIdent).append(getSetCut(cut));
				if(!it.hasNext() && !finalStates.contains(cut))
					str.append(realIdent).append("return;\n");
				else if(finalStates.contains(cut))
					str.append(realIdent).append("break;\n");
			}
			
			// A child that is not a guard is exclusive, so its block is followed by break.
			if(!child.isGuard())
				str.append(realIdent).append("break;\n");
			
			childNumber++;
		}
		
		return str.toString();
	}

	private static String getSetCut(String newState)
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Constants.ACTIVE_ASPECT_OBJ).append(".setCut(").
			append(newState).append(");\n");
		
		return str.toString();
	}

	/**
	 * Opens an if testing condition id through the generated evaluateCondition method; the
	 * matching closing brace is added by getTreeEvaluation.
	 */
	private static String getConstraintExpressions(int id,String ident)
	{
		StringBuffer str = new StringBuffer();
		
		str.append(ident).append("if(").append(Constants.EVAL_COND_METHOD_NAME);
		str.append("(").append(id).append(",").append(Constants.ACTIVE_ASPECT_OBJ);
		str.append("))\n").append(ident).append("{\n");
		
		return str.toString();
	}
	
	/**
	 * 
	 * @param condNumberToCondExpression - no repetition (renamed)
	 * @param repetitionMap - (original, [repetitions...])
	 * 
	 * @return the source of a private evaluateCondition(int conditionNumber, ActiveMUSDAspect activeMUSD)
	 * method: a switch returning the expression of each condition number, where repeated
	 * conditions share the case of their expression.
	 */
	public static String generateEvaluateCondition(String inits,
		HashMap<Integer,String> condNumberToCondExpression,
		HashMap<String,ArrayList<Integer>> repetitionMap)
	{
		// Output is evaluateCondition(int, activeMUSD) with inits before a switch; unknown
		// condition numbers fall through to return false.
		StringBuffer str = new StringBuffer(200);
		
		str.append("\t").append(Constants.WARNNING_IGNORE);
		str.append("\n\tprivate boolean ").append(Constants.EVAL_COND_METHOD_NAME);
		str.append("(int ").append(Constants.COND_NUMBER).append(",");
		str.append(Constants.ACTIVE_ASPECT_CLASS).append(" ").append(Constants.ACTIVE_ASPECT_OBJ).append(")\n\t{\n");
		
		str.append(inits).append("\t\tswitch (").append(Constants.COND_NUMBER).append(")\n\t\t{\n");
		
		Iterator<Integer> it = condNumberToCondExpression.keySet().iterator();
		
		while(it.hasNext())
		{
			int count = 0;
			Integer i = it.next();
			String expression = condNumberToCondExpression.get(i);
			str.append("\t\t\tcase ").append(i).append(": ");
			
			// Every expression must have an entry in repetitionMap, even an empty list, or get
			// returns null and the iterator call fails.
			Iterator<Integer> repIt = repetitionMap.get(expression).iterator();
		
			while(repIt.hasNext())
			{
				count++;
				// count rises before the test, so a newline comes before the 7th, 14th, and so on,
				// repetition label; with 8 repetitions the first line holds the key case and 6
				// repeats.
				if (count%MAX_CASE==0)
					str.append("\n\t\t\t");
				str.append("case ").append(repIt.next()).append(": ");
			}
			
			str.append("\n\t\t\t\treturn ");
			str.append(expression).append(";\n");
		}
		str.append("\t\t}\n\t\treturn false;\n\t}\n\n");
		
		return str.toString();
	}

	/**
	 * Emits a closing brace for the block holding the branches, then code that calls completion
	 * when checkViolation holds.
	 */
	public static String generateChangeCutStateCloser()
	{
		StringBuffer str = new StringBuffer();
		
		str.append("\t\t\t}\n");
		str.append("\t\tif(").append(Constants.ACTIVE_DOT_CHECK_VIOLATION);
		str.append(")\n\t\t\t").append(Constants.ACTIVE_ASPECT_OBJ);
		str.append(".").append("completion();\n\t}\n\n");
		
		return str.toString();
	}

	/**
	 * COUNT_LOOP already holds the open parenthesis, so id 5 gives activeMUSD.countLoop(5).
	 */
	public static String getLoopEvaluation(int id)
	{
		return Constants.ACTIVE_ASPECT_OBJ + "."+Constants.COUNT_LOOP+id+")";
	}

	static String getInstanceEquals(String cons,String obj)
	{
		return new StringBuilder(Constants.ACTIVE_ASPECT_OBJ).
			append(".").append(Constants.INSTANCES_EQUALS).
			append("(").append(cons).append(",").append(obj).append(")").toString();
	}
	
	static String getInstanceGetter(String constant)
	{
		return new StringBuilder(Constants.ACTIVE_ASPECT_OBJ).append(".getLineInstance(").
			append(constant).append(")").toString();
	}
	
	static String getInstanceSetter(String constant, String obj)
	{
		return new StringBuilder(Constants.ACTIVE_ASPECT_OBJ).
			append(".setLineInstance(").
			append(constant).append(",").append(obj).append(")").toString();
	}

}
