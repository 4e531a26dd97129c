/*
 * Builds fragments of AspectJ and Java source as strings: file headers, package and import lines,
 * the aspect and constructor headers, integer constants, pointcuts, after advices and the
 * cut-state method bodies. Every method is static and keeps no state, so the caller concatenates
 * the results in order; leading tabs and trailing newlines are built in to match nesting depth.
 * Pointcut names, advice references, case labels and method constants all share the
 * caller_target_method pattern, so these generators must stay in step. Variable identifiers come
 * from generateVariableConstant, which both declarations and getter or setter calls use.
 */
package musd.compiler.stringutils;

import java.util.ArrayList;
import java.util.Iterator;

import musd.compiler.lib.MUSDMessage;

/**
 * 
 * Generates strings for MUSD Aspect generation.
 * 
 * @see ChangeCutStringGen 
 *
 */
public class MUSDAspectStringGen {
	
	/**
	 * The header names the file "MUSDAspect" plus the interaction name plus ".aj"; the coordinator
	 * and methods variants below differ only in the file name.
	 */
	public static String generateAspectLicenceWarnning(String interactionName) {
		String fileName = "MUSDAspect"+interactionName+".aj";

		return 	"//  The file "+fileName+" was automatically generated using S2A 0.2 beta.\n"+
				"//\tUsage of the generated code is permitted for non-commercial research and evaluation purposes.\n"+
				"//\tRemoving or changing the above comment is prohibited by S2A 0.2 beta license agreement.\n"+
				"//\tFor information see http://www.research-lab.example/s2a/\n\n";
	}

	public static String generateCoordinatorLicenceWarnning() {
		String fileName = "MUSDCoordinatorAspect.aj";
		
		return  "//  The file "+fileName+" was automatically generated using S2A 0.2 beta.\n"+
				"//\tUsage of the generated code is permitted for non-commercial research and evaluation purposes.\n"+
				"//\tRemoving or changing the above comment is prohibited by S2A 0.2 beta license agreement.\n"+
				"//\tFor information see http://www.research-lab.example/s2a/\n\n";
		
	}
	
	
	public static String generateMethodsLicenceWarnning() {
		String fileName = "MUSDMethods.java";
		
		return  "//  The file "+fileName+" was automatically generated using S2A 0.2 beta.\n"+
				"//\tUsage of the generated code is permitted for non-commercial research and evaluation purposes.\n"+
				"//\tRemoving or changing the above comment is prohibited by S2A 0.2 beta license agreement.\n"+
				"//\tFor information see http://www.research-lab.example/s2a/\n\n";
		
	}
	
	public static String generatePackageDeclaration(String pack) {
		return "package "+pack+";\n\n";
	}
	
	public static String generateImport(String imp) {
		return "import "+ imp + ";\n";
	}
	
	public static String generateCommonImports() {
		// The three trailing newlines end the import block before the aspect declaration.
		return "import java.util.ArrayList;\n" + "import " + Constants.RUNTIME_PACKAGE + ".*;\n\n\n";
	}
	
	
	/**
	 * 
	 * @param interactionName the name of the interaction the aspect represents.
	 * @return  the String for  aspect declaration.
	 */
	public static String generateAspectName(String interactionName) {
		// The aspect is named by prefix plus interaction and extends the bare prefix aspect; only
		// the opening brace is emitted, so the caller must close it.
		return ("public aspect "+Constants.APSECT_PREFIX+interactionName+" extends "+Constants.APSECT_PREFIX+"\n"+
				"{\n");
	}
	
	public static String generateOBjectInstanceConstant(String ClassName,String instanceName,int constant) {
		// For example ClassName "Shop", instanceName "s1" and constant 3 give a static final int
		// named "Shop", INSTANCE_CONST and "s1" joined, set to 3.
		return "\tstatic final int "+ClassName+Constants.INSTANCE_CONST+instanceName+" = "+constant+";\n";
	}
	
	public static String getConstantsRemark() {
		return "\t//Constants for instances, locations and varaibles\n";
	}
	
	
	
	public static String generateStaticInit(String instName,String type) {
		StringBuffer str = new StringBuffer(80);
		
		// The type name is emitted as a quoted string literal inside a call on MUSDENV, and that
		// call expression becomes the value passed to the instance setter.
		String objType = Constants.MUSDENV+"."+Constants.MUSDENV_METHOD+"(\""+type+"\")";
		str.append("\t\t").append(ChangeCutStringGen.getInstanceSetter(instName, objType)).append(";\n");
		
		return str.toString();
	}
	
	
	public static String generateExactVarsInit(String name,String value,String type) {
		StringBuffer str = new StringBuffer(80);
		// Deriving the identifier through generateVariableConstant makes this setter use the same
		// constant that generateVariableConstantInit declares.
		String cons = generateVariableConstant(name,type);
				
		str.append("\t\t").append(getVarSetter(cons, value) ).append(";\n");
		
		return str.toString();
	}
	
	public static String generateVariableConstantInit(String name,String type,int cons) {
		return "\tstatic final int "+ generateVariableConstant(name,type) +
				" = "+cons+";\n";
	}
	
	public static String generateVariableConstant(String name,String type) {

		// The name is type, ARG and name joined by underscores, so name "x" with type "int" yields
		// "int_", ARG, "_x".
		return type+"_"+Constants.ARG+"_"+name;
	}
	
	
	public static String getConstructorDecleration(String interactionName) {
		return "\t"+Constants.APSECT_PREFIX+interactionName+"()\n\t{\n";
	}
	
	
	public static String addMinimalEvent(String sender,String reciever,String methodName) {
		// Only the closing parenthesis is appended here, so the ADD_MINIMAL_EVENT text supplies
		// the call up to its argument.
		return "\t\t"+Constants.ADD_MINIMAL_EVENT+createMethodConstant(sender,reciever,methodName)+");\n";
	}
	
	public static String generateAddLoop(int limit) {
		return "\t\t"+Constants.ADD_CONSTATNT_LOOP+limit+");\n";
	}
	
	
	public static String generateHotCutSetter(ArrayList<String> cut) {

		StringBuffer str = new StringBuffer();
		
		str.append("\t\t").append(Constants.SET_HOT_CUT);
		Iterator<String> it = cut.iterator();
		boolean isFirst = true;
		// The isFirst flag puts commas only between entries; an empty list yields SET_HOT_CUT
		// followed directly by ");".
		while (it.hasNext()) {
			if(!isFirst)
			 str.append(",");
			isFirst = false;
			str.append(it.next());
		}
		return str.append(");\n").toString();
	}
	
	
	public static String createMethodConstant(String sender,String reciever,String methodName) {


		// Sender "A", receiver "B" and method "m" give METHOD_CONSTANT_DOT followed by "A_B_m",
		// the same pattern used for pointcut names and for the constants in MUSDMethods.
		return Constants.METHOD_CONSTANT_DOT+sender+"_"+reciever+"_"+methodName;	
	}
	
	
	public static String generatePointCutsRemark() {
		return "\t//Pointcuts and advices:\n";
	}
	
	public static String generateNumbersInit(int numberOfLifeLines,int numOfInst,int numOfVars) {

		StringBuffer str = new StringBuffer(20);
			
		// Each of the three assignments goes on its own line at two tabs; only the last ends
		// without further indentation.
		str.append("\t\t").append(Constants.NUMBER_OF_LIFELINES_VAR).append(" = ").
		append(numberOfLifeLines).append(";\n\t\t");
		str.append(Constants.NUMBER_OF_INST_VAR).append(" = ").
		append(numOfInst).append(";\n\t\t");
		str.append(Constants.NUMBER_OF_VARS_VAR).append(" = ").
		append(numOfVars).append(";\n");
		
		return str.toString();
	}
	
	
	/**
	 * The pointcut is named this_target_method and declares the this object, the target object and
	 * each argument, then binds them through target(), this() and args() after the core join
	 * point.
	 */
	public static String generatePointCut(String methodName,String targetType,String thisType,String pointCutCore,ArrayList<String> argsTypes,ArrayList<String> argsNames) {

		StringBuffer sb = new StringBuffer(300);
		StringBuffer argsBuffer = new StringBuffer(40);
		
		sb.append("\tpointcut ").append(thisType).append("_").append(targetType).append("_");
		sb.append(methodName).append("(");
			
		
		// The this parameter is omitted for ENV, USER or a caller of the target's own type; the
		// test at the this() binding must match, or a declared parameter would go unbound.
		if(thisType.equals(Constants.ENV) || thisType.equals(targetType) || thisType.equals(Constants.USER)) {
			;
		}
		else {
			sb.append(thisType).append(" ").append(toSmall(thisType)).append(", ");
		}
		sb.append(targetType).append(" ").append(toSmall(targetType));
		if(argsTypes != null) {
			Iterator<String> itTypes = argsTypes.iterator();
			// The names iterator advances in lockstep with the types, so argsNames must be
			// non-null and at least as long whenever argsTypes is non-null, or next() throws.
			Iterator<String> itNames = argsNames.iterator();
			boolean first = true;
			while(itTypes.hasNext()) {
				String name = itNames.next();
				  // int arguments are declared as Object through treatPrimitive.
				  sb.append(",").append(treatPrimitive(itTypes.next())).append(" ").append(name);
				  
				  if(first) {
					  argsBuffer.append(" && args(");
				  }
				  else argsBuffer.append(",");
				  argsBuffer.append(name);
				  first = false;
			}
			// The args( clause is closed only when at least one argument was added, so an empty
			// list leaves argsBuffer empty.
			if(first  == false) argsBuffer.append(")");
		}
		// target( is left open here and closed either by ") && this(" or by the final ")". Caller
		// "Client", target "Server", method "get" and argument String key give
		// "Client_Server_get(Client client, Server server,String key)" ending in "target(server)
		// && this(client)  && args(key);".
		sb.append("):\n\t\t").append(pointCutCore).append("\n\t\t&&").append(" target("+toSmall(targetType));
		if(thisType.equals(Constants.ENV) || thisType.equals(Constants.USER) || thisType.equals(targetType)) {
			;
		}
		else {
			sb.append(") && this("+ toSmall(thisType));
		}
		
		sb.append(") "+argsBuffer+";\n\n");	
		return sb.toString();
	}
	
	
	/**
	 * The constructor pointcut is named this_ENV_method and binds only the this object; argsBuffer
	 * stays empty, so the line ends with ") ;".
	 */
	public static String generateConstructorPointCut(String methodName, String thisType, String pointCutCore) {

		StringBuffer sb = new StringBuffer(300);
		StringBuffer argsBuffer = new StringBuffer(40);
		
		sb.append("\tpointcut ").append(thisType).append("_").append(Constants.ENV).append("_");
		sb.append(methodName).append("(");
			
		
		
		sb.append(thisType).append(" ").append(toSmall(thisType));
		
		
		
		sb.append("):\n\t\t").append(pointCutCore).append("\n\t\t&&").append("this("+toSmall(thisType));
		
		sb.append(") "+argsBuffer+";\n\n");	
		return sb.toString();
	}

	
	/**
	 * Only int is mapped, to Object; other primitive names pass through unchanged.
	 */
	private static String treatPrimitive(String type) {
		if(type.equals("int")) {
			return "Object";
		}
		else return type;
	}
	
	
	public static String generatePointCutCore(String methodName, String returnType, String targetType, int exeOrCall) {
		StringBuffer sb =new StringBuffer(40);
		// Any value other than CALL selects execution, not only EXE.
		String exCall = (exeOrCall == Constants.CALL) ? "call" : "execution";
		// For method "get", return type "String", target "Server" and CALL the result is
		// "call(String Server.get(..))", matching any parameter list.
		sb.append(exCall).append("(").append(returnType).append(" ").append(targetType).append(".").
		append(methodName).append("(..)"+")");
		return sb.toString();
	}
	
	public static String generatePointCutCore(String targetType,  int exeOrCall) {
		StringBuffer sb =new StringBuffer(40);
		String exCall = (exeOrCall == Constants.CALL) ? "call" : "execution";
		// The constructor form uses Constants.NEW as the method part and has no return type.
		sb.append(exCall).append("(").append(targetType).append(".").
		append(Constants.NEW).append("(..)"+")");
		return sb.toString();
	}
	
	
	/**
	 * The advice declares the same parameters as generatePointCut, refers to the pointcut
	 * caller_target_method with the bound names, optionally builds the argument list, and calls
	 * changeCutState with the method constant, source, target and arguments.
	 */
	public static String generateAdvice(String callerType, String targetType, String methodName, ArrayList<String> argsTypes,
			ArrayList<String> argsNames, boolean isConstructor) {

		String curCallerType = callerType;
		
		// A constructor advice is treated as coming from ENV, so no caller parameter is declared
		// and the source is null, yet the method constant below still uses the original
		// callerType.
		if(isConstructor) curCallerType = Constants.ENV;
		
		
		// vars refers to the ARGS list built in the advice body, or is NULL when there are no
		// argument types.
		String vars = (argsTypes == null) ? Constants.NULL : Constants.ARGS;
		StringBuffer sb = new StringBuffer(300);
		StringBuffer argsBuffer = new StringBuffer(30);
		
		sb.append("\tafter(");
		
		if(curCallerType.equals(Constants.ENV) || curCallerType.equals(targetType) || curCallerType.equals(Constants.USER)) {
			;
		}
		else {
			sb.append(curCallerType).append(" ").append(toSmall(curCallerType)).append(",");
		}
		sb.append(targetType).append(" ").append(toSmall(targetType));
		if(argsTypes != null) {
			Iterator<String> itTypes = argsTypes.iterator();
			Iterator<String> itNames = argsNames.iterator();
			while(itTypes.hasNext()) {
				String name = itNames.next();
				  sb.append(",").append(treatPrimitive(itTypes.next())).append(" ").append(name);
				  // Each name is added with a leading comma so it can follow the target name in
				  // the pointcut reference.
				  argsBuffer.append(", ").append(name);
			}
		}
		sb.append("):");

		sb.append(curCallerType).append("_").append(targetType).append("_").
		append(methodName).append("(");
		if(curCallerType.equals(Constants.ENV) || curCallerType.equals(targetType) || curCallerType.equals(Constants.USER)) {
			;
		}
		else 
		sb.append(toSmall(curCallerType)).append(",");
		
		sb.append(toSmall(targetType)).append(argsBuffer).append(")\n\t{\n");
		
		if((argsTypes != null) && (argsTypes.size()> 0)) {
			// The ARGS_ARRAY_INIT text and getArgsInit's comma-joined names and ");" together form
			// one statement.
			sb.append(generateMethodArgsInit()).append(getArgsInit(argsNames));	
		}
		

		sb.append("\t\t"+"changeCutState(");
		sb.append(createMethodConstant(callerType,targetType,methodName)).append(",\n\t\t\t\t");
		// When the caller type equals the target type, toSmall gives the target's own variable
		// name, so the target object is passed as the source too.
		if(curCallerType.equals(Constants.ENV) || curCallerType.equals(Constants.USER))
			sb.append(Constants.NULL+",");
		else 
			sb.append(toSmall(curCallerType)).append(",");
		sb.append(toSmall(targetType)).append(",").append(vars).append(");\n\t}\n\n");
		
		
		return sb.toString();
	}
	
	/**
	 * Names are joined by commas and closed with ");" for the statement opened by
	 * generateMethodArgsInit(); null or empty input yields "" with no closing parenthesis.
	 */
	public static  String getArgsInit(ArrayList<String> args) {
		if(args == null || args.size() == 0) return "";
		
		
		StringBuffer str = new StringBuffer();
		Iterator<String> it = args.iterator();
		boolean first = true;
		while (it.hasNext()) {
			 if(!first) str.append(",");
			str.append(it.next());
			first = false;
		}
		
		return str.append(");\n").toString();
	}

	public static  String generateMethodArgsInit(int number ) {
		// The declared variable is ARGS followed by the number, so number 2 gives ARGS followed by
		// "2".
		return "\t\t"+Constants.ARGS_ARRAY+" "+Constants.ARGS+number+" = "+
				Constants.ARGS_ARRAY_NEW;
	
	}
	
	public static  String generateMethodArgsInit() {
		return "\t\t"+Constants.ARGS_ARRAY_INIT;
	
	}
	
	
	/**
	 * The advice binds only the caller object, references the pointcut callerType_ENV_method and
	 * passes the method constant, the caller, and NULL for both target and arguments.
	 */
	public static String generateConstructorAdvice(String callerType, String targetType, String methodName) {


		StringBuffer sb = new StringBuffer(300);
		
		sb.append("\tafter(");
		sb.append(callerType).append(" ").append(toSmall(callerType));

		sb.append("):");
		sb.append(callerType).append("_").append(Constants.ENV).append("_").
		append(methodName).append("(").append(toSmall(callerType) );
		
		sb.append(")\n\t{\n");
		

		sb.append("\t\t"+Constants.CHANGE_CUT_CONSTRUCTOR);
		sb.append(createMethodConstant(callerType,targetType,methodName)).append(",\n\t\t\t\t");
		sb.append(toSmall(callerType)).append(",");
		sb.append(Constants.NULL+",").append(Constants.NULL);
		sb.append(");\n\t}\n\n");
		
		return sb.toString();
	}
	
	
	/**
	 * Emits the header of changeActiveMUSDCutState, inserts staticInit before the switch on the
	 * method constant, and leaves both the method and the switch open for case labels and closing
	 * braces from the caller.
	 */
	public static String generateChangeCutStateConstants(String staticInit) {

		StringBuffer str = new StringBuffer(300);
		
		str.append("\t// MUSD Logic:\n");
		str.append("\tprotected void "+ " changeActiveMUSDCutState(int ").append(Constants.METHOD_OBJ);
		str.append(", Object ").append(Constants.SOURCE_OBJECT).
		append(", Object ").append(Constants.TARGET_OBJECT).append(",");
		str.append(Constants.ACTIVE_ASPECT_CLASS).append(" ").append(Constants.ACTIVE_ASPECT_OBJ).append(",\n");
		str.append("\t\tArrayList ").append(Constants.ARGS).append(")\n\t{\n").
		append(staticInit);
		str.append("\n\t\tswitch (").append(Constants.METHOD_OBJ).append(")\n\t\t{\n");
		
		return str.toString();
	}
	
	
	public static String generateCaseForCahngeCutState(String sender,String reciever,String methodName) {
		StringBuffer str = new StringBuffer(80);
		
		// The label uses createMethodConstant so it matches the constants that the advices pass to
		// changeCutState.
		str.append("\t\t\tcase ").append(createMethodConstant(sender,reciever,methodName)).append(":\n");
		
		return str.toString();
	}
	
	public static  String toSmall(String s) {
		// "Server" becomes "server"; an empty string throws StringIndexOutOfBoundsException, so
		// type names must be non-empty.
		return s.substring(0,1).toLowerCase()+s.substring(1);
		
	}
	
	public static String generateVarsEquals(String name,String type,int index) {
		StringBuffer str = new StringBuffer(80);
		String constant = generateVariableConstant(name, type);
		// The leading newline and "&&" let this clause extend a condition already being written,
		// comparing the stored variable with the argument at index.
		str.append("\n\t\t\t\t\t&& ").append(Constants.ACTIVE_ASPECT_OBJ).append(".");
		str.append(Constants.VAR_EQUALS).append("("+constant+",");
		str.append(Constants.ARGS).append(".get(").append(index).append("))");
		return str.toString();
	}
	
	public static String generateVarsSetter(String name,String type,int index) {
		StringBuffer str = new StringBuffer(80);
		String constant = generateVariableConstant(name, type);
		str.append("\t\t\t\t\t").append(Constants.ACTIVE_ASPECT_OBJ).append(".");
		str.append(Constants.VAR_SET).append("("+constant+",");
		// Stores the argument at index into the variable named by generateVariableConstant, as a
		// full statement.
		str.append(Constants.ARGS).append(".get(").append(index).append("));\n");
		return str.toString();
	}
	
	
	private static String getVarSetter(String constant,String obj) {
		return Constants.ACTIVE_ASPECT_OBJ+"."+Constants.VAR_SET+"("+constant+","+obj+")";
	}
	
	
	public static String generateGetCutStateConst() {
		StringBuffer str = new StringBuffer(100);
		str.append("\tprotected void ").append(Constants.GET_ACTIVE_CUT_STATE)
		.append(Constants.METHOD_SET_CLASS).append(" ME,").append(Constants.METHOD_SET_CLASS).
		append(" EE,\n\t\t\t").append(Constants.METHOD_SET_CLASS).
		append(" CV,").append(Constants.METHOD_SET_CLASS).
		append(" HV,").
		append(Constants.ACTIVE_ASPECT_CLASS).append(" ").append(Constants.ACTIVE_ASPECT_OBJ);
		str.append(")\n\t{\n");
		
		return str.toString();
	}
	
	public static String generateInstDecleration(String type,String name,String constant) {
		StringBuffer str = new StringBuffer(80);
		// Casts the result of the instance getter for constant to type and binds it to name.
		str.append("\t\t").append(type).append(" ").append(name).
		append(" = (").append(type).append(")").
		append(ChangeCutStringGen.getInstanceGetter(constant)).append(";\n");
		
		return str.toString();
	}

	
	public static String generateVariableInitForGetCutState(String type,String name) {
		StringBuffer str = new StringBuffer(80);
		
		String constant = generateVariableConstant(name, type);
		// The local is named VAR followed by "_" and name; int is widened to Integer so the cast
		// of the returned value is valid.
		str.append("\t\t").append(upgradePrimitiveTypes(type)).append(" ").append(Constants.VAR);
		str.append("_").append(name).append(" = (").append(upgradePrimitiveTypes(type)).append(") ").
		append(Constants.ACTIVE_ASPECT_OBJ).append(".");
		str.append(Constants.VAR_GET).append("("+constant+");\n");
				
		return str.toString();
	}

	
	static String upgradePrimitiveTypes(String type) {
		// Only int is boxed; other primitive names are returned unchanged.
		if(type.equals("int")) return "Integer";
		else return type;
	}
	
	
	public static String generateVaraibleInitForCondEval(String type,String name) {
		StringBuffer str = new StringBuffer(80);
		
		String constant = generateVariableConstant(name, type);
		// Unlike generateVariableInitForGetCutState, the local is named by extractOriginal,
		// dropping the prefix before the first underscore.
		str.append("\t\t").append(upgradePrimitiveTypes(type)).append(" ").
		append(extractOriginal(name)).append(" = (").append(upgradePrimitiveTypes(type)).append(") ").
		append(Constants.ACTIVE_ASPECT_OBJ).append(".");
		str.append(Constants.VAR_GET).append("("+constant+");\n");
				
		return str.toString();
	}
	
	private static String extractOriginal(String name) {
		// "a_b_c" gives "b_c"; a name with no underscore is returned as is.
		int i = name.indexOf("_");
		if(i == -1) return name;
		return name.substring(i+1);
	}
	

	  public static String getMessageCoddedName( MUSDMessage mes) { 
		  // The parts are joined with no separator, so sender "A", receiver "B" and method "m"
		  // give "ABm", unlike the underscored createMethodConstant.
		  return mes.getSender().getRepresentsType()+mes.getReciever().getRepresentsType()+mes.getName(); 
		}
}
