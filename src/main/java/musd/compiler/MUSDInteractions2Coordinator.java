package musd.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import musd.compiler.lib.MUSDArgument;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.stringutils.CoordinatorStringGen;
import musd.compiler.stringutils.MUSDAspectStringGen;

/**
 * This class is responsible for the building the Coordinator aspect for a set of messages and interactions.
 * this should be the last step of the compile process.
 *
 */
public class MUSDInteractions2Coordinator 
{

	private StringBuffer code;

	//an array containing all the names of interactions aspects.
	private ArrayList<String> interactionAspectsNames;

	// the set used for the pointcuts.
	private HashSet<String> pointCutCores;
	
	//the set of all messages that need to be dynamically linked.	
	private HashSet<MUSDMessage> executableMessages;

	//varNamesToVarTypes - A map from arg0,arg1... and so on, to the real variable types.
	private HashMap<String, String> varNamesToVarTypes;
	
	
	/**
	 * Constructor.
	 * This Class is responsible for the building the Coordinator aspect for a set of messages and interactions.
	 * this should be the last step of the compile process.
	 * Preconditions:
	 * 	AspectNames != null  pointCutsCore != null exeMes != null imports != null
	 *  varNamesToVarTypes !=null targetPack is a valid Package name.
	 * <p>
	 * Postconditions:
	 * generates the coordinator aspect code for the set of all messages.
	 * 
	 * @param AspectNames - an array of all the interaction names
	 * @param coordinatoImplClass - the implementation class (strategy, must extend nextState)
	 * @param pointCutsCore  - the set of point cut cores.
	 * @param exeMes - the set of all messages that need to be dynamically linked.
	 * @param imports - an array of imports for all aspects and files.
	 * @param targetPack - the package of all the aspects and files.
	 * @param varNamesToVarTypes - A map from arg0,arg1... and so on, to the real variable types.
	 */
	public MUSDInteractions2Coordinator(ArrayList<String> AspectNames ,String coordinatoImplClass,
			HashSet<String> pointCutsCore, HashSet<MUSDMessage> exeMes, ArrayList<String> imports, String targetPack, HashMap<String, String> varNamesToVarTypes)
	{
		executableMessages = exeMes;
		interactionAspectsNames = AspectNames;
		this.varNamesToVarTypes = varNamesToVarTypes;
		// The generating steps below append to one buffer, and their order sets the layout of the
		// aspect: header, wrappers, pointcut, after advice, closing brace.
		code = new StringBuffer(3000);
		pointCutCores = pointCutsCore;
		addDeclerationAndImports(coordinatoImplClass,imports,targetPack);
		addWrappers();		
		addPointCuts();
		addAfter();
		addCloser();
	}
	
	/**
	 * generates the coordinator aspect licence, imports and class declaration.
	 * @param coordinatoImplClass strategy class
	 * @param imports - imports strings array.
	 * @param targetPack - the target package.
	 */
	private void addDeclerationAndImports(String coordinatoImplClass, ArrayList<String> imports, String targetPack)
	{		
		code.append(MUSDAspectStringGen.generateCoordinatorLicenceWarnning());
		code.append(MUSDAspectStringGen.generatePackageDeclaration(targetPack));
		Iterator<String> it = imports.iterator();
		while(it.hasNext())				
			code.append(MUSDAspectStringGen.generateImport(it.next()));		
		code.append(CoordinatorStringGen.generateDeclaration(coordinatoImplClass));
	}
	
	
	/**
	 * This method adds all wrappers for the coordinator class.
	 */
	private void addWrappers()
	{
		Iterator<MUSDMessage> it = executableMessages.iterator();
		MUSDMessage mes;
		HashSet<String> wrapperNames = new HashSet<String>();
		String name;
		ArrayList<String> argsNames = new ArrayList<String>();	
		ArrayList<String> argsTypes = new ArrayList<String>();
		
		// keeps the relevant values.
		String targetType;
		String thisType;
		String methodName;
		String returnType;
		Iterator<MUSDArgument> argIt;
		String argName;
		
		while(it.hasNext())
		{
			argsNames.clear();
			argsTypes.clear();
			
			mes = it.next();
			name = MUSDAspectStringGen.getMessageCoddedName(mes);
			// Several messages can share a coded name, and only the first gets a wrapper so that
			// no method is defined twice.
			if(wrapperNames.contains(name))
				continue;
			
			wrapperNames.add(name);
			
			targetType = mes.getReciever().getRepresentsType();
			thisType = mes.getSender().getRepresentsType();
			methodName = mes.getName();
			returnType = mes.getReturnType();
			argIt = mes.getArguments().iterator();
			while(argIt.hasNext())
			{
				argName = argIt.next().getName();
				// Argument types come from the shared map keyed by argument name; a name missing
				// from the map adds a null type.
				argsTypes.add(this.varNamesToVarTypes.get(argName));
				argsNames.add(argName);
			}
			if(mes.isConstructor())
				code.append(CoordinatorStringGen.generateConstructorWrapper(thisType,targetType,methodName,argsNames, argsTypes));
			else
				code.append(CoordinatorStringGen.generateWrapper(thisType,targetType,methodName,argsNames, argsTypes, returnType));			
		}		
	}
	
	
	/**
	 * This method adds the point cuts
	 */
	private void addPointCuts()
	{
		code.append(CoordinatorStringGen.generateCoordinatorPointCutDecleration());	
		Iterator<String> it = pointCutCores.iterator();
		boolean hasPrevious = false;
		
		while(it.hasNext())
		{
			// The pointcut cores are joined with "||", which is placed only before the second and
			// later cores. With an empty set, the declaration is followed directly by ";".
			code.append("\n\t");
			if(hasPrevious)
				code.append("|| ");
			hasPrevious = true;			
			code.append(it.next());
		}	
		
		code.append(";\n\n\n");
	}
	
	/**
	 * This metod adds the body of the after advice
	 */
	private void addAfter()
	{
		code.append(CoordinatorStringGen.generateCoordinatorAfter());
		Iterator<String> it = interactionAspectsNames.iterator(); //aspectNames
		// One state lookup is emitted for each interaction aspect, in the order the aspects were
		// compiled.
		while(it.hasNext())
			code.append(CoordinatorStringGen.generateCoordinatorGetCutState(it.next()));
		
		code.append(CoordinatorStringGen.generateCoordinatorAfterSwitch());
		
		Iterator<MUSDMessage> messageIt = executableMessages.iterator();
		
		HashSet<String> casesNames = new HashSet<String>()	;
		MUSDMessage mes;
		String caseName;
		ArrayList<String> argsType = new ArrayList<String>();
		String thisType;
		String targetType;
		String methodName;
		Iterator<MUSDArgument> argIt;
		
		while(messageIt.hasNext())
		{
			mes = messageIt.next();
			// Cases are deduplicated by the same coded name as the wrappers, so every case has
			// exactly one matching wrapper.
			caseName = MUSDAspectStringGen.getMessageCoddedName(mes);
			
			if(casesNames.contains(caseName))// avoid duplicates.
				continue;
			
			casesNames.add(caseName); // so we won't have 2 cases in the sitch with the same name.
			argsType.clear();
			
			// keep relevant values.
			thisType = mes.getSender().getRepresentsType();
			targetType = mes.getReciever().getRepresentsType();
			methodName= mes.getName();
			argIt = mes.getArguments().iterator();
			
			while(argIt.hasNext())
				argsType.add(this.varNamesToVarTypes.get(argIt.next().getName()));
			
			code.append(CoordinatorStringGen.generateCoordinatorCase(thisType,targetType,methodName, argsType));
		}
		
		
		
	}
	
	/**
	 * This method adds the final closing } of the class
	 *
	 */
	private void addCloser()
	{
		code.append(CoordinatorStringGen.generateCoordinatorCloser());
	}
	
	/**
	 * 
	 * @return the code of the aspect
	 */
	public String getCode()
	{
		return code.toString();
	}
}
