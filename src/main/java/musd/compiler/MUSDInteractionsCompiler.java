package musd.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import musd.compiler.interaction2aspect.MUSDInteraction2Aspect;
import musd.compiler.lib.MUSDInteraction;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.stringutils.MUSDAspectStringGen;
import musd.compiler.stringutils.MethodsConstantsStringGen;

/**
 * This class is responsible for compiling interaction aspects and the associated MUSDMethods class
 * and the MUSDCoordinatorAspect aspect.
 *
 */
public class MUSDInteractionsCompiler {

	//interactionList -  keeps a list of all MUSDInteraction that should be compiled
	private ArrayList<MUSDInteraction> interactionList;
	
	//the set of all point cut core statements.
	private HashSet<String> pointCutCore;
	
	//the set of all messages that need to be dynamically linked.
	private HashSet<MUSDMessage> executableMessages;
	
	//varNamesToVarTypes A map from arg0,arg1... and so on, to the real variable types. 
	private HashMap<String, String> varNamesToVarTypes;
	
	//AspectNames - an array of all the interaction aspect names
	private ArrayList<String> aspectNames;
	
	
	/**
	 * Constructor: gets a set of interaction as parameters.
	 * this method will generate all needed compiled string once calling the compile methods.
	 *
	 */
	public MUSDInteractionsCompiler(ArrayList<MUSDInteraction> interactionList)
	{
		this.interactionList = interactionList;
		pointCutCore = new HashSet<String>();
		executableMessages = new HashSet<MUSDMessage>();
		varNamesToVarTypes = new HashMap<String, String>();
		aspectNames = new ArrayList<String>();		
	} 
	
	
	/**
	 * This method will  compile all interactions to aspects and return a map containing from
	 * aspect name to the actual aspect code.
	 * 
	 * @param imports - a list of imports
	 * @param targetPackage - the target package of the imports.
	 * @return - map from aspect name to code.
	 */
	public HashMap<String, String> compileAspects(ArrayList<String> imports, String targetPackage)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<MUSDInteraction> it = interactionList.iterator();
		MUSDInteraction inter;
		
		
		// Each interaction gets a number range that starts just after the last value the previous
		// interaction used. For example, if the first ends at 4, the next starts at 5, so
		// generated values never overlap between aspects.
		int range = 0;
		MUSDInteraction2Aspect inter2Aspect;
		String aspectCode;
		
		while(it.hasNext())
		{
			inter = it.next();
			inter2Aspect = new MUSDInteraction2Aspect(inter,range, imports, targetPackage);
			aspectCode = inter2Aspect.getAspectCode();
			
			pointCutCore.addAll(inter2Aspect.getPointCutCores());
			// Messages, pointcut cores, aspect names and variable types build up across calls, so
			// compileAspects must run once, before compileCoordinator.
			executableMessages.addAll(inter.getExecutableMessages());
			aspectNames.add(inter2Aspect.getAspectName());		
			
			range = inter2Aspect.getFinalRange() +1;
			// Later interactions overwrite earlier entries that have the same variable name.
			varNamesToVarTypes.putAll(inter2Aspect.getVarNamesToVarTypes());
			
			
			
			// Aspects with the same name replace one another in the map, but both names stay in
			// aspectNames.
			map.put(inter2Aspect.getAspectName(), aspectCode);
		}		
		return map;		
	}
	
	
	/**
	 * This method will compile and return the MUSDMethods Class as ready to be written to
	 * a file
	 * @param targetPackage - name of the package, this will be the new package of the class andmay differ from the MUSDInteractionCompiler
	 * @return the code of the MUSDMethods class
	 */
	public String compileMethodConstants(String targetPackage)
	{	
		StringBuffer result = new StringBuffer(300);
		Iterator<MUSDInteraction> it = interactionList.iterator();
		
		// add licence 
		result.append(MUSDAspectStringGen.generateMethodsLicenceWarnning());
		
		//add package
		result.append(MUSDAspectStringGen.generatePackageDeclaration(targetPackage));
		
		// add the MUSDMethods class declaration.
		result.append(MethodsConstantsStringGen.generateMUSDMethodsClass());		
	
		HashSet<MUSDMessage> set = new HashSet<MUSDMessage>();
		
		while(it.hasNext())
		{			
			// The messages of every interaction are merged into one set, so the methods class
			// covers all compiled interactions.
			set.addAll(it.next().getMessages());			
		}
		result.append(generateMethodsConstants(set));
	
		result.append("}\n");		
		return result.toString();
	}
	
	/**
	 * 
	 * @param implClass  -  the interaction strategy class.
	 * @param imports - imports for the coordinator class.
	 * @param targetPack - target package.
	 * @return - the code that will be located in the coordinator aspect 
	 */
	public String compileCoordinator(String implClass, ArrayList<String> imports, String targetPack) {
		
		return new MUSDInteractions2Coordinator(aspectNames, implClass, pointCutCore, executableMessages,
				imports,targetPack,varNamesToVarTypes).getCode();
	}
	
	
	/** 
	* This method should return a single string that Contains a list of method constants,
	* one for each distinct sender type, receiver type and method name.
	* @return String, containing all method constants for the methods in set.
	*/
	private String generateMethodsConstants( HashSet<MUSDMessage> messages)
	{
		StringBuffer result = new StringBuffer(100);
		
		HashSet<String> constants = new HashSet<String>();
		
		
		Iterator<MUSDMessage> it = messages.iterator();		
		MUSDMessage mes;
		String senderType;
		String receiverType;
		String methodName;
		String constant;	
		int number=0;
		
		while(it.hasNext())
		{
			mes = it.next();	
			senderType = mes.getSender().getRepresentsType();
			receiverType = mes.getReciever().getRepresentsType();
			methodName = mes.getName();			
			
			// Several messages that share sender type, receiver type and method name produce a
			// single constant.
			constant = MethodsConstantsStringGen.generateMethodConstForMethodsClass(senderType,receiverType,methodName);
			
			if(!constants.contains(constant))
			{
				// Constants are numbered 0, 1, 2 and so on in the set's iteration order, so the
				// numbers can change between runs.
				result.append(MethodsConstantsStringGen.generateMethodForMethodsClass(constant,number++));
				constants.add(constant);
			}
		}
		return result.toString();
	}
	
	
	
}
