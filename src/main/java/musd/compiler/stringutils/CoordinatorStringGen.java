package musd.compiler.stringutils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generates the coordinator's Aspect file.
 */
public class CoordinatorStringGen
{

	/**
	 * Generates the MUSD aspects declaration
	 * 
	 * @param coordinatoImplClass
	 *            The class implementing the coordinating strategy
	 * @return Coordinator declaration string
	 * 
	 */
	public static String generateDeclaration(String coordinatoImplClass)
	{
		// The output is meant to be concatenated in order: declaration, pointcut, wrappers, after,
		// cut state calls, switch, cases, closer; each piece leaves braces open for a later one to
		// close.
		StringBuffer  builder = new StringBuffer(100);
		builder.append("import ").append(Constants.RUNTIME_PACKAGE).append(".*;\n\n\n");
		builder.append("public aspect ").append(Constants.COORDINATOR_NAME).append("\n{");
		// Precedence puts this aspect ahead of every other aspect, so its advice orders relative
		// to the generated MUSD aspects.
		builder.append("\n\tdeclare precedence: ").append(Constants.COORDINATOR_NAME).append(", *;\n\t");
		// coordinatoImplClass is emitted verbatim, so it must name a class with a public
		// no-argument constructor that implements ICoordinatorStrategy.
		builder.append(Constants.STRATEGY_CLASS).append(" ").append(Constants.STRATEGY_OBJ).append(" = new ").append(coordinatoImplClass).append("();\n\n");
		// inAfter and fromAfter are the reentrancy flags read by the after advice and by the
		// closer's second afterImpl call.
		builder.append("\tprivate boolean inAfter = false;\n");
		builder.append("\tprivate boolean fromAfter = false;\n\n");
		return builder.toString();
	}

	/**
	 * Generates point cut for aspect coordinator
	 * 
	 * @return Coordinator pointcut decleration
	 */
	public static String generateCoordinatorPointCutDecleration()
	{
		// Ends with a colon and no body; the caller must append the join point expression and the
		// terminating semicolon.
		return "\tpointcut " + Constants.COORRDINATOR_POINTCUT + "():";
	}

	/**
	 * Generates the a wrapper method for a non-constructor method based on
	 * the given parameters
	 * 
	 * @param thisType
	 *            Coordinator
	 * @param type
	 *            Type of target instance
	 * @param methodName
	 *            Name of the method
	 * @param argsName
	 *            Name of the arguments
	 * @param argsTypes
	 *            Arguments types
	 * @param returnType
	 *            The return type of the method
	 * @return String containing the aspect code for catching the given method
	 */
	public static String generateWrapper(String thisType, String type, String methodName, ArrayList<String> argsName, ArrayList<String> argsTypes, String returnType)
	{
		StringBuffer builder = new StringBuffer(100);
		// A null or empty return type is treated as void, which also decides whether a "return "
		// prefix is written.
		if (returnType == null || returnType.equals(""))
			returnType = Constants.VOID;
		builder.append(generateWrapperOppenning(thisType, type, methodName, argsName, argsTypes, returnType));
		if (!returnType.equals(Constants.VOID))
			builder.append("return ");
		// The target parameter is named by toSmall(type), matching the name
		// generateWrapperOppenning gives it.
		builder.append(MUSDAspectStringGen.toSmall(type)).append(".").append(methodName);
		builder.append("(");
		builder.append(generateWrapperClosing(argsName));
		return builder.toString();
	}

	/**
	 * Generates the code for exposing the parameters of a selected constructor.
	 * 
	 * @param thisType
	 *            specific type
	 * @param type
	 *            Target type (to be exposed)
	 * @param methodName
	 *            The name of function (method)
	 * @param argsName
	 *            The name of parameter
	 * @param argsTypes
	 *            The type of the parameter
	 * @return String containing the constructors parameters exposure
	 */
	public static String generateConstructorWrapper(String thisType, String type, String methodName, ArrayList<String> argsName, ArrayList<String> argsTypes)
	{
		StringBuffer builder = new StringBuffer(100);
		// Constructor wrappers always return void, so the created instance is discarded.
		builder.append(generateWrapperOppenning(thisType, type, methodName, argsName, argsTypes, Constants.VOID));
		// toSmall is applied to "new" here; the emitted text only works if toSmall leaves that
		// word a usable keyword.
		builder.append(MUSDAspectStringGen.toSmall(Constants.NEW)).append(" ");
		builder.append(type).append("(");
		builder.append(generateWrapperClosing(argsName));
		return builder.toString();
	}

	/**
	 * Generates the wrapper method's opening
	 * 
	 * @param methodName
	 *            Name of the wrapped method
	 * @return String Wrapper's opening (e.g. public void T.Wrapperm(X x,String a)
	 */
	private static String generateWrapperOppenning(String thisType, String type, String methodName, ArrayList<String> argsName, ArrayList<String> argsTypes, String returnType)
	{
		StringBuffer builder = new StringBuffer(100);
		builder.append("\tpublic ").append(returnType);
		// The wrapper is declared as an inter-type method on thisType named "Wrapper" plus
		// methodName; generateCoordinatorCase calls it by the same name.
		builder.append(" ").append(thisType).append(".").append(Constants.WRAPPER).append(methodName);
		builder.append("(").append(type).append(" ").append(MUSDAspectStringGen.toSmall(type));
		// Names and types are walked in step; argsTypes must be at least as long as argsName or
		// itType.next() throws NoSuchElementException.
		Iterator<String> it = argsName.iterator();
		Iterator<String> itType = argsTypes.iterator();
		while (it.hasNext())
			builder.append(",").append(itType.next()).append(" ").append(it.next());
		builder.append(")").append("\n\t{\n\t\t");
		return builder.toString();
	}

	/**
	 * Generates wrapper's closing
	 * 
	 * @param argsName
	 *            List of parameters passed on by the wrapper
	 * @return String containing wrapper's closing (e.g. a);\n\t}\n\n)
	 */
	private static String generateWrapperClosing(ArrayList<String> argsName)
	{
		StringBuffer builder = new StringBuffer(50);
		Iterator<String> it = argsName.iterator();
		// Unlike the opening, there is no target argument before these, so the comma is skipped
		// for the first name; an empty list yields "()".
		boolean first = true;
		while (it.hasNext())
		{
			if (!first)
				builder.append(",");
			first = false;
			builder.append(it.next());
		}
		builder.append(");\n\t}\n\n");
		return builder.toString();
	}

	/**
	 * Generates coordinators after
	 * 
	 * @return the coordinator's after section string
	 */
	public static String generateCoordinatorAfter()
	{
		StringBuffer builder = new StringBuffer(80);
		// fromAfter blocks nested runs of the after advice while afterImpl is executing, since
		// calls made by afterImpl can match MUSDMessage again.
		builder.append("\tafter (): ").append(Constants.COORRDINATOR_POINTCUT).append("()\n\t{\n");
		builder.append("\t\tif (!fromAfter) {\n");
		builder.append("\t\t\tfromAfter = true;\n");
		builder.append("\t\t\tafterImpl();\n");
		builder.append("\t\t\tfromAfter = false;\n");
		builder.append("\t\t}\n");
		builder.append("\t}\n\n\n");
		builder.append("\tvoid afterImpl() \n");
		builder.append("\t{\n");
		// inAfter flips on every afterImpl call; the closer calls afterImpl once more when it is
		// true, so each advice run yields two passes, the second resetting the flag to false.
		builder.append("\t\tif (inAfter)\n");
		builder.append("\t\t\tinAfter = false;\n");
		builder.append("\t\telse inAfter = true;\n\n");
		// These four locals are the method sets that getMethodSets passes by name, so the names
		// must stay identical.
		builder.append(getMethodSetInit(Constants.ME));
		builder.append(getMethodSetInit(Constants.EE));
		builder.append(getMethodSetInit(Constants.CV));
		builder.append(getMethodSetInit(Constants.HV));
		// afterImpl is left open; the cut state calls, switch, cases and closer fill and close it.
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Generates the coordinator's body that is responsible for getting the cut
	 * state
	 * 
	 * @return Coordinator's cut state part
	 */
	public static String generateCoordinatorGetCutState(String aspectName)
	{
		StringBuffer builder = new StringBuffer(80);
		builder.append("\t\t").append(aspectName).append(".aspectOf().getCutState");
		// Each listed aspect fills the same four sets, so calls from several aspects accumulate
		// into them.
		builder.append(getMethodSets());
		builder.append(";\n");
		return builder.toString();
	}

	/**
	 * Generates the switch statement's beginning
	 * 
	 * @return Coordinator's switch block beginning
	 */
	public static String generateCoordinatorAfterSwitch()
	{
		StringBuffer builder = new StringBuffer(50);
		builder.append("\n\t\t").append(Constants.METHOD_CLASS).append(" ").append(Constants.METHOD_OBJ);
		builder.append(" = ").append(Constants.STRATEGY_OBJ).append(".").append(Constants.STRATEGY_METHOD);
		builder.append(getMethodSets());
		builder.append(";\n\n");
		// A null choice from the strategy skips the switch, so nothing is invoked.
		builder.append("\t\tif(").append(Constants.METHOD_OBJ).append(" != null)\n");
		builder.append("\t\t{\n\t\t\tswitch (").append(Constants.METHOD_OBJ).append(".").append(Constants.METHOD_OBJ_ID);
		builder.append(")\n\t\t\t{\n");
		return builder.toString();
	}

	/**
	 * Generates the method invocation part of coordinator's after
	 * 
	 * @param thisType
	 *            The specific aspect type that is being woven into application
	 * @param type
	 *            The name of the class that the methods belongs to
	 * @param methodName
	 *            Name of the method to be exposed
	 * @param argsType
	 *            List containing argument's type
	 * @return String containing the method to be invoked in side coordinators
	 *         after
	 */
	public static String generateCoordinatorCase(String thisType, String type, String methodName, ArrayList<String> argsType)
	{
		StringBuffer builder = new StringBuffer(100);
		String methodConst = MUSDAspectStringGen.createMethodConstant(thisType, type, methodName);
		builder.append("\t\t\t\tcase ").append(methodConst).append(":\n");
		// Both casts use upgradePrimitiveTypes because sourceInstance, targetInstance and args
		// hold objects, so primitive types must become their wrapper classes.
		builder.append("\t\t\t\t ((").append(MUSDAspectStringGen.upgradePrimitiveTypes(thisType));
		builder.append(")").append(Constants.METHOD_OBJ);
		builder.append(".").append(Constants.METHOD_OBJ_SOURCE);
		builder.append(").").append(Constants.WRAPPER).append(methodName);
		builder.append("(\n\t\t\t\t\t(").append(MUSDAspectStringGen.upgradePrimitiveTypes(type)).append(")");
		builder.append(Constants.METHOD_OBJ).append(".").append(Constants.METHOD_OBJ_TARGET);
		Iterator<String> it = argsType.iterator();
		// The argument index i follows the order of argsType, which must match the order the
		// arguments were added to the args list.
		int i = 0;
		while (it.hasNext())
		{
			builder.append("\n\t\t\t\t\t");
			builder.append(",(").append(MUSDAspectStringGen.upgradePrimitiveTypes(it.next())).append(")");
			builder.append(Constants.METHOD_OBJ).append(".").append(Constants.ARGS);
			builder.append(".get(").append(i).append(")");
			i++;
		}
		builder.append(");\n");
		builder.append("\t\t\t\tbreak;\n");
		return builder.toString();
	}

	public static String generateCoordinatorCloser()
	{
		String closeBrackets;
		// close switch and if
		closeBrackets = "\t\t\t}\n\t\t}\n";
		// Closes the switch, the if, afterImpl and the aspect itself, so it must be the last piece
		// emitted.
		closeBrackets += "\t\tif (inAfter)\n\t\t{\n\t\t\tthis.fromAfter = false;\n\t\t\tafterImpl();\n\t\t}\n\t}\n}\n";
		return closeBrackets;
	}

	/**
	 * Generates a method set decleration
	 * 
	 * @param name
	 *            Method set name
	 * @return Method set decleration
	 */
	private static String getMethodSetInit(String name)
	{
		StringBuffer builder = new StringBuffer(80);
		builder.append("\t\t").append(Constants.METHOD_SET_CLASS).append(" ");
		builder.append(name).append(" = new ").append(Constants.METHOD_SET_CLASS).append("();\n");
		return builder.toString();
	}

	/**
	 * Generates list of method set parameters
	 * 
	 * @return String containing list of method set parameters
	 */
	private static String getMethodSets()
	{
		StringBuffer builder = new StringBuffer(80);
		builder.append("(");
		builder.append(Constants.ME).append(", ");
		builder.append(Constants.EE).append(", ");
		builder.append(Constants.CV).append(", ");
		builder.append(Constants.HV).append(")");
		return builder.toString();
	}

}
