package musd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import musd.compiler.lib.CutState;
import musd.compiler.lib.MUSDArgument;
import musd.compiler.lib.MUSDConstraint;
import musd.compiler.lib.MUSDInteractionFragment;
import musd.compiler.lib.MUSDInteractionFragmentType;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.stringutils.GetCutStateStringGen;
import musd.compiler.stringutils.MUSDAspectStringGen;

/**
 * implements the builing of the getCutState() advice of the generated aspect
 * @see MUSDInteraction2Aspect
 */
public class MUSDGetCutStateBuilder {
	
	private MUSDInteraction2Aspect inter2Aspect;
	private MUSDInteractionLogic interactionLogic;
	private HashMap<String,Integer> lineToIndexes;
	private HashMap<MessageData,Integer> messageDataToGeneratedMethodsNum;
	private HashMap<String,Integer>methodsToNumber;
	private final int MAX_ADD=7;
	
	public MUSDGetCutStateBuilder(MUSDInteraction2Aspect inter2Aspect) {
		this.inter2Aspect=inter2Aspect;
		this.interactionLogic=inter2Aspect.interactionLogic;
		this.lineToIndexes=inter2Aspect.lineToIndexes;
		this.messageDataToGeneratedMethodsNum=new HashMap<MessageData, Integer>();
		this.methodsToNumber=new HashMap<String,Integer>();
	}
	/**
	 * the logic of building the getCutState() method, code
	 * calls with the helper classes to add the strings necessary
	 * to produce the getCutState function
	 * @return the String of the getCutState advice
	 */
	String getGetCutState(){

		// The order matters: the method declarations must fill messageDataToGeneratedMethodsNum
		// and finalRange before the cut ifs read them.
		StringBuffer code=new StringBuffer(1000);
		code.append(MUSDAspectStringGen.generateGetCutStateConst());
		code.append(this.inter2Aspect.getInstAndVarsDecleration(false));
		code.append(getMethodDeclerations());
		code.append(getIsInCutIfs());
		return code.toString();
	}
	/**
	 * builds the constants of the methods that are needed 
	 * to identify the different messages used in _1_,_2_. etc..
	 * also the method decleration are built
	 * @return String of all the MUSDMethodDecleration and MUSDMethodAssignment 
	 */
	private String getMethodDeclerations() {
		Iterator<String> it=interactionLogic.keySet().iterator();
		
		StringBuffer buffer=new StringBuffer(100); 
		int methodNumber=this.inter2Aspect.methodNumberRange;
		boolean isSenderEnv=false;
		boolean hasArgs=false;
		while(it.hasNext()){
			//iterates over the messages
			String mesName=it.next();
			//for each message gets all the cuts that the message is relevant to
			ArrayList<MessageData> dataList=interactionLogic.get(mesName);
			Iterator<MessageData> dataListIterator=dataList.iterator();
			while(dataListIterator.hasNext()){

				MessageData  data=dataListIterator.next();
				String sender=data.realMessage.getSender().getName();
				String receiver=data.realMessage.getReciever().getName();
				String senderType=data.realMessage.getSender().getRepresentsType();
				String receiverType=data.realMessage.getReciever().getRepresentsType();
				isSenderEnv=data.realMessage.getSender().isEnv();
				hasArgs=data.realMessage.hasArguments();

				if(hasArgs){
					//if there are arguments we need to get back to the runtime message 
					buffer.append(getMethodArguments(data.realMessage, methodNumber));
				}
				
				Integer realMethodNumber;
				// The number is passed only when arguments exist, so argument-less messages with
				// the same sender, receiver, name and kind produce the same declaration text and
				// share one _x_; messages with arguments get their own number in the text and so
				// are never shared.
				int num=hasArgs?methodNumber:-1 ;
				
				//checks if we already have a similar method generated. one with the same parameters
				//so we don't have two _x_ with the same method 
				String methodAssignment=GetCutStateStringGen.generateMUSDMethodDecleration(
						sender, receiver, data.isExecute, data.realMessage.getName(), isSenderEnv, 
						senderType,receiverType,num);
				
				realMethodNumber=this.methodsToNumber.get(methodAssignment);
				
				// The first MessageData with a given declaration text owns that number; later
				// matches reuse it, leaving a gap in the numbering, since methodNumber still
				// advances for every entry.
				if (realMethodNumber==null){ 
					//if not, it generates the _x_ for it
					this.methodsToNumber.put(methodAssignment, methodNumber);
					realMethodNumber=methodNumber;
					buffer.append(GetCutStateStringGen.generateMUSDMethodAssignment(methodNumber, methodAssignment));
				}
				
				 //saves the mapping between the data and the _x_
				this.messageDataToGeneratedMethodsNum.put(data,realMethodNumber);			
				
				// Incremented for every MessageData, shared or not, so the argument initialisation
				// written above under this number never collides with another one.
				methodNumber++;
			}
		}
		//sets the range for the MUSDAspect abs pc
		this.inter2Aspect.finalRange=methodNumber-1;
		return buffer.append("\n").toString();
	}


	/**
	 * builds mehtod argumets defintion string 
	 * @see GetCutStateStringGen
	 * @param mes the runtime message of the method
	 * @param number the %number for the method
	 * @return the string that includes all the arguments declarations for the method
	 */
	private String getMethodArguments(MUSDMessage mes,int number) {
		StringBuffer buffer =new StringBuffer(80);
		Iterator<MUSDArgument> argIt=mes.getArguments().iterator();
		ArrayList<String> argsNames=new ArrayList<String>();
		//each argument ia called VAR_XXXX in real code
		while(argIt.hasNext()){
			argsNames.add("VAR_"+argIt.next().getName());
		}
		// A message may report arguments but yield an empty list; then no initialisation block is
		// written for this number.
		if (argsNames.size()>0){
			buffer.append(MUSDAspectStringGen.generateMethodArgsInit(number));
			buffer.append(MUSDAspectStringGen.getArgsInit(argsNames));
		}
		return buffer.toString();
	}
	/**
	 * 
	 * @return the if statements of the getCutState function= the if statements that find
	 * at which cut the system is currently in
	 */
	private String getIsInCutIfs() {
		//get all cuts
		ArrayList<CutState >cutList=new ArrayList<CutState>(this.interactionLogic.getCutToEnabledMessages().keySet());
		//sort them
		Collections.sort(cutList);
		Iterator<CutState> it=cutList.iterator();
		StringBuffer buffer=new StringBuffer(400);
		while(it.hasNext()){
			//for each cut we build the if that checks if we are at this cut a part of the code
			//of getCutState()
			buffer.append(generateIfIsInCutBlock(it.next()));	
		}
		
		//closes the method body
		buffer.append("\t}\n");
		return buffer.toString();
	}

	private String generateIfIsInCutBlock(CutState cut) {
		
		StringBuffer buffer=new StringBuffer(100);
		buffer.append(GetCutStateStringGen.generateIfIsInCutForGetCutState(cut.getCutStateString(this.lineToIndexes)));
		
		//now we need to add the conditions for that cut. We have two types, the violation conditions
		//and enabling conditions. 
		//we start with enabling conditions. we go over all the messages that are enabled at the cut state
		Iterator<MessageData> it=this.interactionLogic.getCutToEnabledMessages().get(cut).iterator();
		HashSet<String>enabledMethodsConstants=new HashSet<String>();
		HashSet<String> forbiddenMethodsConstants=new HashSet<String>();
		HashSet<MessageData> forbiddenMethodsData=new HashSet<MessageData>();
		HashSet<String> methodConstants=new HashSet<String>();
		
		while(it.hasNext()){
			//for each enabled message we get its _x_ number and according to the type of
			//the message (execute/monitored) we add the correct enable lines in getCutState
			MessageData Mdata=it.next();
			// Requires getMethodDeclerations to have run first; an enabled MessageData missing
			// from the map would unbox null and throw.
			int number=messageDataToGeneratedMethodsNum.get(Mdata);
			String methodConstant=GetCutStateStringGen.generateMethodName(number);
			// The enable line is written once per constant, but every MessageData is still
			// classified below, so a constant can end up in both the enabled and forbidden sets.
			if (methodConstants.add(methodConstant)){
				if(Mdata.isExecute)
					buffer.append(GetCutStateStringGen.generateExecuteEnable(methodConstant));
				else 
					buffer.append(GetCutStateStringGen.generateMonitoredEnable(methodConstant));	
			}
			if(isForbbidenMessage(Mdata)){
				forbiddenMethodsConstants.add(methodConstant);
				forbiddenMethodsData.add(Mdata);
				
			}else{
				enabledMethodsConstants.add(methodConstant);
			}
		}
		//finished the enabling conditions
		
		if (cut.isHot()){
			//if the cut is hot, every message that is not enabled is a hot violation
			this.appendHotViolations(this.messageDataToGeneratedMethodsNum.keySet(),buffer,enabledMethodsConstants);
		}else{
			//if the cut is cold, non enabled messages are cold violations
			//and forbidden messages are hot violations
			//first append the cold violations
			this.appendColdViolations(buffer,enabledMethodsConstants,forbiddenMethodsConstants);
			//append hot violations
			this.appendHotViolations(forbiddenMethodsData,buffer,null);
		}
		
		// Each cut block ends with return, so at most one cut block runs per call of the generated
		// method.
		buffer.append("\t\t\t\treturn;\n\t\t}\n"); //finished the getCutState if
		
		return buffer.toString();
	}
	/**
	 * 
	 * @param methods functions to generate the get cut state hot violation conditions for
	 * @param buffer strign buffer to add the string to
	 * @param methodsConstants the method constants to skip, may be null
	 */
	private void appendHotViolations(Set<MessageData> methods,StringBuffer buffer,HashSet<String> methodsConstants){
		
		Iterator<MessageData> it=methods.iterator();
		HashSet<String> allReadyProcessed=new HashSet<String>();
		// mod counts only the violations actually written, not the entries iterated, so the
		// grouping by 8 stays correct when duplicates or skipped constants are passed over.
		int mod=0;
		//for all methods not in methodsConstants add them to the buffer
		while (it.hasNext()){
			MessageData data=it.next();
			int num=messageDataToGeneratedMethodsNum.get(data);
			String constant=GetCutStateStringGen.generateMethodName(num);
			// Several MessageData can share one generated number, so a constant is written at most
			// once per call even though the iteration runs over MessageData.
			if(!allReadyProcessed.add(constant)) //if we have allready processed the method we add do not add it again
				continue;
			
			if(methodsConstants==null || !methodsConstants.contains(constant) ){
				addHotViolation(buffer,mod++,constant);
			}
		}	
		
		addViolationCloser(buffer,mod);
	}
	
	/**
	 * creates the string that adds the methods that are neither enabled nor forbidden
	 * as cold violations
	 * @param buffer The buffer to add the methods to
	 * @param methodsConstants The enabled methods constants, which are skipped
	 * @param forbiddenConstants The forbidden methods constants, which are skipped
	 */
	private void appendColdViolations(StringBuffer buffer, HashSet<String> methodsConstants, HashSet<String> forbiddenConstants) {
		Iterator<MessageData> it=messageDataToGeneratedMethodsNum.keySet().iterator();
		HashSet<String> allReadyProcessed=new HashSet<String>();
		// Counted separately from the hot-violation mod, because the cold and hot lists are opened
		// and closed as independent groups.
		int mod=0;
		while(it.hasNext()){
			
			MessageData data=it.next();
			int num=messageDataToGeneratedMethodsNum.get(data);
			String constant=GetCutStateStringGen.generateMethodName(num);
			if (allReadyProcessed.add(constant)){ //we have a method that hasn't been processed yet, we iterate over all the 
											//methods that we get to this cut, to determine what to do with the method
											// if the current function is a forbidden function we will skip it as it will be
											//processed later as hot violation
				
				if (!forbiddenConstants.contains(constant) &&
						!methodsConstants.contains(constant)){ // not enabled, not forbidden 			
					addColdViolation(buffer, mod++, constant);
				}
			}
			
		}
		addViolationCloser(buffer,mod);
	}
	
	/**
	 * creates the hot violation string of the method constant
	 * @param buffer the string buffer to which the constant to be added
	 * @param mod the current number of methods added
	 * @param violation the constant of the msaage to be added
	 */
	private void addHotViolation(StringBuffer buffer,int mod, String violation){
		// Violations are emitted in groups of MAX_ADD+1 (8): the opening call at mod 0, 8, 16...,
		// concatenations in between, and a closer after mod 7, 15, 23.... With 10 violations, mod
		// 0..7 form one closed group and mod 8..9 open a second one that addViolationCloser must
		// close.
		if (mod%(MAX_ADD+1)==0){
			buffer.append(GetCutStateStringGen.generateHVopening(violation));
		}else {
			buffer.append(GetCutStateStringGen.generateCVHVConcatenating(violation));
		}
		if ((mod+1)%(MAX_ADD+1)==0){
			buffer.append(GetCutStateStringGen.generateCVHVCloser());
		}
	}
	
	

	/**
	 * creates the cold violation string of the method constant
	 * @param buffer the string buffer to which the constant to be added
	 * @param mod the current number of methods added
	 * @param violation the constant of the msaage to be added
	 */
	private void addColdViolation(StringBuffer buffer,int mod, String violation) {
		
		if (mod%(MAX_ADD+1)==0){
			buffer.append(GetCutStateStringGen.generateCVopening(violation));
		}else {
			buffer.append(GetCutStateStringGen.generateCVHVConcatenating(violation));
		}
		if ((mod+1)%(MAX_ADD+1)==0){
			buffer.append(GetCutStateStringGen.generateCVHVCloser());
		}
		
		
	}
	
	/**
	 *adds the closer of the last open violation call, if one is still open
	 *
	 */
	private void addViolationCloser(StringBuffer buffer,int mod){
		// Closes the final group only when it is partially filled. With mod 0 nothing was opened,
		// and with a multiple of 8 the last add already appended the closer, so closing again
		// would leave an unbalanced call.
		if(mod > 0 && mod%(MAX_ADD+1)!=0){
			buffer.append(GetCutStateStringGen.generateCVHVCloser());
		}
	}
	
	/**
	 * Only the immediate followers are checked; one hot false constraint is enough to make the
	 * message forbidden.
	 */
	private boolean isForbbidenMessage(MessageData data) {
		// a message is forbidden if at least one of its following immediate events is a
		// hot false constraint; such messages are handled as hot violations
		Iterator<MUSDInteractionFragment> it=data.followingImmidiateEvents.iterator();
		MUSDInteractionFragment frg;
		while(it.hasNext()){
			frg=it.next();
			if(frg.getType()==MUSDInteractionFragmentType.CONSTRAINT){
				
				MUSDConstraint cons=(MUSDConstraint)frg;
				if (cons.isHotFalseConstraint()){
					return true;
				}
			}
		}
		return false;
	}

}
