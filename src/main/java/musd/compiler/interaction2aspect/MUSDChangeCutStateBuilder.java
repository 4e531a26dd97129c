/*
 * Generates change-cut-state code for an interaction: one case per distinct coded message name,
 * one body per distinct branch of that message, then a closer and a constraint-evaluation section.
 * For each branch it builds an ImmidiateEventsTree, which reads and advances consNumber and fills
 * constraintsAndGuardsStringsMap and constraintReverseMap. These are shared across all branches,
 * so ids stay unique and identical constraint text keeps one string id. The evaluation section is
 * generated last because it reads what every tree stored.
 */
package musd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import musd.compiler.lib.CutState;
import musd.compiler.lib.MUSDArgument;
import musd.compiler.lib.MUSDLifeLine;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.stringutils.ChangeCutStringGen;
import musd.compiler.stringutils.MUSDAspectStringGen;

public class MUSDChangeCutStateBuilder {
	int consNumber = 0;// Running id counter for constraints; ids include also guards
	HashMap<String,Integer> lineToIndexes;
	/**
	 * String id to constraint or guard text, filled by the trees and read by
	 * getEvaluteConstraints.
	 */
	HashMap<Integer,String> constraintsAndGuardsStringsMap;
	/**
	 * Constraint text to string id; shared by all trees, so the same text always reuses the id it
	 * first got.
	 */
	HashMap<String, Integer> constraintReverseMap;
	private MUSDInteraction2Aspect inter2Aspect;
	private HashMap<String,String> varNamesToVarTypes;
	private HashSet<String> finalStates;

	public MUSDChangeCutStateBuilder(MUSDInteraction2Aspect inter2Aspect) {
		this.inter2Aspect = inter2Aspect;
		this.lineToIndexes=inter2Aspect.lineToIndexes;
		this.varNamesToVarTypes = inter2Aspect.varNamesToVarTypes;
		constraintsAndGuardsStringsMap = new HashMap<Integer,String>();
	    constraintReverseMap = new HashMap<String, Integer>();
		// Must follow the lineToIndexes assignment, since the conversion uses it to render each
		// final cut state.
		finalStates = stateToStrings(inter2Aspect.interactionLogic.getFinalStates());
	}
	
	public String getChangeCutState() {
		HashSet<String> bodies = new HashSet<String>();
		StringBuffer code = new StringBuffer(1000);
		// StringBuffer.append changes inter2Aspect.staticInit itself, so exactVarsInit stays
		// appended to it after this call.
		StringBuffer changeCutStateInits = inter2Aspect.staticInit.append(inter2Aspect.exactVarsInit);
		//Generating change cut state constants
		code.append(MUSDAspectStringGen.generateChangeCutStateConstants(changeCutStateInits.toString()));
		Iterator<MUSDMessage> it = inter2Aspect.interaction.getMessages().iterator();
		String caseName;
		MUSDMessage mes;
		Iterator<MessageData> dataListIterator;
		HashSet<String>  casesName = new HashSet<String>();
		while (it.hasNext()) {
			bodies.clear();
			mes = it.next();
			caseName = MUSDAspectStringGen.getMessageCoddedName(mes);
			// Messages sharing a coded name get a single case; later ones are skipped together
			// with their branches.
			if (! casesName.add(caseName)) {
				continue;
			}
			code.append(MUSDAspectStringGen.generateCaseForCahngeCutState(mes.getSender().getRepresentsType(), mes.getReciever().getRepresentsType(), mes.getName()));
			//Now there is the logic for each branch
			dataListIterator = inter2Aspect.interactionLogic.get(MUSDAspectStringGen.getMessageCoddedName(mes)).iterator();
			while (dataListIterator.hasNext()) {
				String body = getCodeForBranch(dataListIterator.next());
				// Identical bodies within one case are emitted once, but getCodeForBranch already
				// ran for the duplicate, so its tree has advanced consNumber and added to the
				// shared maps.
				if (bodies.add(body)){
					code.append(body);
				}
			}
			code.append("\t\t\t\tbreak;\n");
		}
		code.append(ChangeCutStringGen.generateChangeCutStateCloser());
		// Must come after the loop, because it reads the constraint texts that all the trees
		// registered.
		code.append(getEvaluteConstraints());
		return code.toString();
	}
	
	private String getCodeForBranch(MessageData data){
		StringBuffer str = new StringBuffer(200);
		String oldStateString = data.oldState.getCutStateString(lineToIndexes);
		String newStateString = data.newState.getCutStateString(lineToIndexes);
		ImmidiateEventsTree tree = new ImmidiateEventsTree(data,this);
		// Carries the tree's final counter forward so the next branch's tree numbers its nodes
		// after this one's.
		consNumber = tree.getConstraintNumber();
		String varsCheck = getVarsCheckString(data);
		String varsSets = getVarsSetsString(data);
		if (data.realMessage.isConstructor()) {
			str.append(ChangeCutStringGen.getChangeCutForConstructors(oldStateString, data.receiverBindingConstant, newStateString, finalStates, varsCheck, varsSets, tree));
			// Constructor messages add a sender part only when the sender is not the environment,
			// picking the bound or unbound variant.
			if (! data.realMessage.getSender().isEnv() && data.isSenderBound) {
				str.append(ChangeCutStringGen.getChangeCutForSmallConstructorsSenderUnified(newStateString, data.senderBindingConstant));
			}
			if (! data.realMessage.getSender().isEnv() && ! data.isSenderBound) {
				str.append(ChangeCutStringGen.getChangeCutForSmallConstructorsSenderNotUnified(newStateString, data.senderBindingConstant));
			}
			
			return str.toString();
		}
		// An environment receiver counts as bound here, so together with a bound sender it takes
		// the both-bound path.
		if (((data.isReceiverBound == true || data.receiverBindingConstant.equals(MUSDLifeLine.ENV)) && data.isSenderBound == true)) {
			str.append(ChangeCutStringGen.getChangeCutForSrcAndTargetUni(oldStateString, data.senderBindingConstant, data.receiverBindingConstant,
					newStateString, finalStates, varsCheck, varsSets, tree));
			return str.toString();
		}
		else if (data.isSenderBound == false && ! data.receiverBindingConstant.equals(MUSDLifeLine.ENV)) {
			if (data.isReceiverBound) {
				str.append(ChangeCutStringGen.getChangeCutForTargetUni(oldStateString, data.senderBindingConstant, data.receiverBindingConstant,
						newStateString, finalStates, varsCheck, varsSets, tree));
				return str.toString();
			}
			str.append(ChangeCutStringGen.getChangeCutNoUni(oldStateString, data.senderBindingConstant, data.receiverBindingConstant,
					newStateString, finalStates, varsCheck, varsSets, tree));
			return str.toString();
		}
		//Treats the remaining cases: bound sender with unbound non-env receiver, or unbound sender with env receiver
		else {
			str.append(ChangeCutStringGen.getChangeCutForSrcUni(oldStateString, data.senderBindingConstant, data.receiverBindingConstant,
					newStateString, finalStates, varsCheck, varsSets, tree));
			return str.toString();
		}
		
	}
	
	private String getVarsCheckString(MessageData data){
		StringBuffer str = new StringBuffer();
		Iterator<MUSDArgument> it = data.realMessage.getArguments().iterator();
		boolean isBounded;
		MUSDArgument arg;
		int i = 0;
		while (it.hasNext()) {
			arg = it.next();
			// Every argument name needs an entry in varNamesToBindingState; a missing one makes
			// the Boolean unboxing throw NullPointerException.
			isBounded = data.varNamesToBindingState.get(arg.getName());
			if (isBounded) {
				// The index is the argument's position among all arguments, because i also
				// advances for unbound ones.
				str.append(MUSDAspectStringGen.generateVarsEquals(arg.getName(),varNamesToVarTypes.get(arg.getName()),i));
			}
			i++;
		}
		
		return str.toString();
	}
	
	private String getVarsSetsString(MessageData data) {
		StringBuffer str = new StringBuffer();
		Iterator<MUSDArgument> it = data.realMessage.getArguments().iterator();
		boolean isBounded;
		MUSDArgument arg;
		int i = 0;
		while (it.hasNext()) {
			arg = it.next();
			isBounded = data.varNamesToBindingState.get(arg.getName());
			// This is the complement of getVarsCheckString: each argument gets either a check or a
			// setter, never both.
			if (! isBounded) {
				str.append(MUSDAspectStringGen.generateVarsSetter(arg.getName(), varNamesToVarTypes.get(arg.getName()), i));
			}
			i++;
		}
		
		return str.toString();
	}

	/**
	 * This method is used to evaluates the constraints and Guards.
	 * @return the generated evaluation code
	 */
	private String getEvaluteConstraints() {
		// Example: keys 3 "x>0", 5 "y", 7 "x>0" visited in order 3, 5, 7 give reducedMap {3, 5}
		// and repetitionMap x>0 to [7], y to []. The first id seen for a text is never in its own
		// list, and HashMap order decides which id comes first.
		HashMap<String,ArrayList<Integer>> repetitionMap = new HashMap<String,ArrayList<Integer>>();
		HashMap<Integer,String> reducedMap = new HashMap<Integer, String>();
		ArrayList<Integer> stringList;
		int i;
		String constraint;
		Iterator<Integer> it = constraintsAndGuardsStringsMap.keySet().iterator();
		while (it.hasNext()) {
			i = it.next();
			constraint = constraintsAndGuardsStringsMap.get(i);
			stringList = repetitionMap.get(constraint);
			if (stringList == null){
				reducedMap.put(i, constraint);
				stringList = new ArrayList<Integer>();
				repetitionMap.put(constraint, stringList);
			}
			else {
				stringList.add(i);
			}
		}
		return ChangeCutStringGen.generateEvaluateCondition(inter2Aspect.getInstAndVarsDecleration(true), reducedMap, repetitionMap);
	}
	
	private HashSet<String> stateToStrings(HashSet<CutState> states){
		HashSet<String> resSet = new HashSet<String>();
		Iterator<CutState> it = states.iterator();
		while (it.hasNext()) {
			// Renders each final state with the same lineToIndexes ordering used for the old and
			// new states of each branch.
			resSet.add(it.next().getCutStateString(lineToIndexes));
		}
		return resSet;
	}
}
