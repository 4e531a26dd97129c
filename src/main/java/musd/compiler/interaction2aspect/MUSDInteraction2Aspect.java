package musd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import musd.compiler.lib.MUSDArgument;
import musd.compiler.lib.MUSDInteraction;
import musd.compiler.lib.MUSDLifeLine;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.stringutils.Constants;
import musd.compiler.stringutils.MUSDAspectStringGen;

/**
 * the main part of the process, builds the actual aspect code from the interaction
 * object. Holds all the fields that their values are used in different places in the
 * code generation process. 
 *
 */
public class MUSDInteraction2Aspect{
	MUSDInteraction interaction;
	StringBuffer staticInit ;
	StringBuffer exactVarsInit;
	HashMap<String, String> varNamesToVarTypes ;
	MUSDInteractionLogic interactionLogic;
	HashMap<String,Integer> lineToIndexes;
	int methodNumberRange;
	int finalRange;
	private HashSet<String> pointCutCores;//values of the pointcuts as Strings
	private HashSet<MUSDArgument> PrivateArgs;
	private HashMap<String, String> lineNamesToInstancesConst;
	private HashMap<String, String> lineNameToObjectTypes;
	private StringBuffer code;
	private String aspectName;  //aspectName="MUSDAspect"+interaction name 
	
	public MUSDInteraction2Aspect(MUSDInteraction interaction,int methodNumberRange,ArrayList<String> imports, String targetPackage) {
		this.interaction=interaction;
		this.methodNumberRange=methodNumberRange;
		// Stays equal to the start value until the get-cut-state builder overwrites it.
		this.finalRange=methodNumberRange;
		this.lineToIndexes=this.initializeLineToIndexes(interaction.getCoveredLines());
		this.lineNamesToInstancesConst=new HashMap<String, String>();
		this.varNamesToVarTypes=new HashMap<String, String>();
		this.pointCutCores=new HashSet<String>();
		this.lineNameToObjectTypes=new HashMap<String, String>();
		this.PrivateArgs=new HashSet<MUSDArgument>();
		this.aspectName=Constants.APSECT_PREFIX+interaction.getName();
		code=new StringBuffer(4500);
		this.buildAspectCode(imports, targetPackage);
		
		
		
	}
	
	/**
	 * main function to construct the monitoring aspect string.
	 * calls all the methods that add the different parts of the montoring aspect
	 * @param imports the imports of the aspect
	 * @param targatePackage the package in which the aspect will be
	 */
	private void buildAspectCode(ArrayList<String> imports, String targatePackage){
		this.addDeclerations(imports,targatePackage);
		this.addConstants();
		// Built after addConstants because it takes lineNamesToInstancesConst, which addConstants
		// fills, and before the builders that read interactionLogic.
		this.interactionLogic=new MUSDInteractionLogic(this.interaction,this.lineNamesToInstancesConst);
		this.addConstructor();
		this.addPointCuts();
		this.addChangeCutState();
		// Must come after addConstants, since the instance declarations and variable types it
		// emits come from maps filled there. It also sets finalRange as a side effect.
		this.addGetCutState();
		code.append("}");
		
		code.trimToSize();
	}


	
	/**
	 * Adds the aspect definition, annotation and imports to the code 
	 * @param imports 
	 * @param targetPackage the package in which the aspect will be
	 */
	private void addDeclerations(ArrayList<String> imports,String targetPackage) {
		code.append(MUSDAspectStringGen.generateAspectLicenceWarnning(this.interaction.getName()));
		code.append(MUSDAspectStringGen.generatePackageDeclaration(targetPackage));
		Iterator<String> it=imports.iterator();
		while (it.hasNext())
			code.append(MUSDAspectStringGen.generateImport(it.next()));
		code.append(MUSDAspectStringGen.generateCommonImports());
		code.append(MUSDAspectStringGen.generateAspectName(this.interaction.getName()));
	}

	private void addConstants() {

		MUSDLifeLine line;
		StringBuffer instances=new StringBuffer();
		this.staticInit=new StringBuffer();
		
		Iterator<MUSDLifeLine> it=interaction.getCoveredLines().iterator();
		// Numbers only non-env lines, so these indices can differ from the positions in
		// lineToIndexes, which count every covered line.
		int instanceConst=0;
		while (it.hasNext()){
			line=it.next();
			// Env lifelines get no instance constant, so they have no entry in
			// lineNamesToInstancesConst or lineNameToObjectTypes.
			if (!line.isEnv()){
				instances.append(MUSDAspectStringGen.generateOBjectInstanceConstant(
						line.getRepresents(), line.getName(), instanceConst++));
				
				// This key format has to match the constant name that
				// generateOBjectInstanceConstant writes, because later code refers to instances
				// only through this map.
				this.lineNamesToInstancesConst.put(line.getName(), line.getRepresents()+Constants.INSTANCE_CONST+line.getName());
				this.lineNameToObjectTypes.put(line.getName(), line.getRepresentsType());
				if (line.isStatic()){
					staticInit.append(MUSDAspectStringGen.generateStaticInit(
							this.lineNamesToInstancesConst.get(line.getName()),line.getRepresentsType()));
				}
						
			}
		}
		
		//adding the instance constants
		this.code.append("\n\n"+MUSDAspectStringGen.getConstantsRemark())
				.append(instances.append("\n").toString());
		this.addPrivateVariableConstants();
	}
	/**
	 * adds the private arguments of the of the used arguments as constants
	 * and init them if needed
	 */
	private void addPrivateVariableConstants() {
		this.exactVarsInit=new StringBuffer();
		StringBuffer buffer=new StringBuffer(100);
		int varIndex=0;
		this.initPrivateArgs();
		Iterator<MUSDArgument> privateArgIt=this.PrivateArgs.iterator();
		MUSDArgument arg;
		String type;
		while(privateArgIt.hasNext()){
			arg=privateArgIt.next();
			type=this.varNamesToVarTypes.get(arg.getName());
			buffer.append(MUSDAspectStringGen.generateVariableConstantInit(arg.getName(), type, varIndex++));
			if (arg.isExact()){
				this.exactVarsInit.append(MUSDAspectStringGen.generateExactVarsInit(arg.getName(),arg.getStringValue(),type));
			}
		}
		buffer.append("\n");
		this.code.append(buffer.toString());
		
	}

	/**
	 * init the needed values for the private args
	 */
	private void initPrivateArgs(){
		Iterator<MUSDMessage> it=this.interaction.getMessages().iterator();
		MUSDMessage mes;
		Iterator<MUSDArgument> argIt;
		Iterator<String> typeIt;
		String type;
		MUSDArgument arg;
		while(it.hasNext()){
			mes=it.next();
			argIt=mes.getArguments().iterator();
			typeIt=mes.getArgumentsTypes().iterator();
			while(argIt.hasNext()){
				// Assumes each message lists exactly as many types as arguments and in the same
				// order; a shorter type list throws NoSuchElementException.
				type=typeIt.next();
				arg=argIt.next();
				this.PrivateArgs.add(arg);
			
				// Keyed by name, so if two arguments share a name the type of the last one seen is
				// kept.
				this.varNamesToVarTypes.put(arg.getName(), type);
			}
		}
	}
		
	private void addConstructor() {
		
		MUSDConstructorBuilder consBuilder=new MUSDConstructorBuilder(this.interaction,interactionLogic,
				this.lineToIndexes);
		code.append(consBuilder.getConstructor());
	}
	
	private void addPointCuts() {
		
		code.append(MUSDAspectStringGen.generatePointCutsRemark());
		Iterator<MUSDMessage> mesIterator=this.interaction.getMessages().iterator();
		MUSDMessage mes;
		HashSet<String> pointCutNames=new HashSet<String>();
		while(mesIterator.hasNext()){
			mes=mesIterator.next();
			
				
			String name=MUSDAspectStringGen.getMessageCoddedName(mes);
			
			// Messages with the same coded name share one pointcut; only the first occurrence
			// produces code.
			if (pointCutNames.contains(name)){
				continue;
			}else{
				pointCutNames.add(name);
				if(mes.isConstructor()){
					// For a constructor the env-style pointcut (EXE) is always generated. When the
					// sender is a real lifeline a second one (CALL) is also added, and the first core
					// is dropped from pointCutCores so only the later core is reported.
					String core=this.createSinglePointCut(mes,Constants.EXE);
					if (!mes.getSender().isEnv()){
						this.createSinglePointCut(mes,Constants.CALL);
						this.pointCutCores.remove(core);
					}
				}else{	
					int executeOrCall;
					// Calls from env, or messages that cover a single lifeline, use EXE;
					// otherwise CALL is used.
					if (mes.getSender().isEnv()||(mes.getCoveredLines().size()==1))
						executeOrCall=Constants.EXE;
					else
						executeOrCall=Constants.CALL;
					createSinglePointCut(mes,executeOrCall);
				}
			}
		}
	}
	
	private String createSinglePointCut(MUSDMessage mes, int executeOrCall) {
		
		ArrayList<String> argsNames=null;
		ArrayList<String>argsTypes=null;
		
		Iterator<MUSDArgument> argumentsIt;			
		String core;	
		String targetType=mes.getReciever().getRepresentsType();
		String thisType=mes.getSender().getRepresentsType();
		String methodName=mes.getName();
		
		// A null return type is treated as void.
		String returnType =mes.getReturnType()==null?Constants.VOID:mes.getReturnType();
		
		if(mes.hasArguments()){
			argsNames=new ArrayList<String>();
			argumentsIt=mes.getArguments().iterator();
			while(argumentsIt.hasNext()){
				argsNames.add(argumentsIt.next().getName());
			}
			argsTypes=mes.getArgumentsTypes();
		}
		
		
		if(mes.isConstructor()){
			core=this.createConstructorCore(targetType, executeOrCall);
			
			if (executeOrCall==Constants.EXE){
				code.append(
						MUSDAspectStringGen.generatePointCut(
								methodName, targetType,
						MUSDLifeLine.ENV, core, argsTypes, argsNames));
				code.append(
						MUSDAspectStringGen.generateAdvice(
								thisType, targetType,methodName, argsTypes, argsNames, 
								true));				
			}else {
				code.append(
						MUSDAspectStringGen.generateConstructorPointCut(methodName, thisType, core));
				code.append(
						MUSDAspectStringGen.generateConstructorAdvice(thisType,targetType, methodName));
			
			}	
		}else{
			
			core=this.createStandartCore(methodName, returnType, targetType, executeOrCall);
			
			code.append(
					MUSDAspectStringGen.generatePointCut(
							methodName, targetType,
					thisType, core, argsTypes, argsNames));
			code.append(
					MUSDAspectStringGen.generateAdvice(
							thisType, targetType,
							methodName, argsTypes, argsNames, 
							false));
		}
		// Records every core produced, including ones the caller may remove afterwards.
		this.pointCutCores.add(core);
		return core;
	}
	
	
	private String createStandartCore(String methodName,String Return, String reciever, int executeOrCall) {
		return MUSDAspectStringGen.generatePointCutCore(methodName, Return, reciever, executeOrCall);
	}
	
	private String createConstructorCore(String reciever, int executeOrCall) {
		return MUSDAspectStringGen.generatePointCutCore(reciever, executeOrCall);
	}
	
	
	private void addChangeCutState() {
		MUSDChangeCutStateBuilder changeCutBuilder=new MUSDChangeCutStateBuilder(this);
		this.code.append(changeCutBuilder.getChangeCutState());
	
	}
	
	private void addGetCutState() {
		MUSDGetCutStateBuilder builder=new MUSDGetCutStateBuilder(this);
		this.code.append(builder.getGetCutState());
	
	}
	
	/**
	 * @return a map that gives for each line name the index of the line in the cuts 
	 */
	private HashMap<String, Integer> initializeLineToIndexes(
			ArrayList<MUSDLifeLine> arr){
		HashMap<String, Integer> map=new HashMap<String,Integer>();
		int i=0;
		Iterator<MUSDLifeLine> it=arr.iterator();
		while(it.hasNext()){
			// The index is the position in the covered-lines list, counting env lines too; with
			// duplicate names the later position wins.
			map.put(it.next().getName(),new Integer(i++));
		}
		return map;
	}
	
	/**
	 * @return the decleration of the instances needed for the monitoring
	 */
	String getInstAndVarsDecleration(boolean forCondEval){
		StringBuffer buffer=new StringBuffer(300);
		MUSDLifeLine line;
		Iterator<MUSDLifeLine> it=interaction.getCoveredLines().iterator();
		while (it.hasNext()){
			line=it.next();
			if (!line.isEnv()){
				String type= line.getRepresentsType();
				String instanceName=line.getName();
				buffer.append(MUSDAspectStringGen.generateInstDecleration(
						type,
						instanceName,
						this.lineNamesToInstancesConst.get(instanceName)));
			}
		}		
		String name,type;
		Iterator<String> varNameIt=this.varNamesToVarTypes.keySet().iterator();
		while(varNameIt.hasNext()){
			name=varNameIt.next();
			type=this.varNamesToVarTypes.get(name);
			// getCutState and the condition evaluation need different variable initialisation, so
			// the flag picks which generator is used.
			if(!forCondEval)
				buffer.append(MUSDAspectStringGen.generateVariableInitForGetCutState(type,name));
			else{
				buffer.append(MUSDAspectStringGen.generateVaraibleInitForCondEval(type,name));
			}
		}
		return buffer.append("\n").toString();
	}
	public String getAspectCode(){
		return code.toString();
	}
	public int getFinalRange(){
		return this.finalRange;
	}
	public HashSet<String> getPointCutCores() {
		return pointCutCores;
	}
	
	public String getAspectName(){
		return this.aspectName;
	}

	
	public HashMap<String, String> getVarNamesToVarTypes() {
		return varNamesToVarTypes;
	}

	

}
