package musd.compiler.stringutils;

/**
 * Contains functions for generating parts of getCutState method and the ones
 * under it that is used for weaving MP code. This method also generate the
 * method enable, monitored, cold violation and hot violation.
 */
public class GetCutStateStringGen
{
	/**
	 * Generates the assignment of a MUSDMethod instance
	 * 
	 * @param methodNumber
	 *            method number that is associated with the MUSDMethod instance
	 * @param value
	 *            The constructor arguments of the MUSDMethod instance
	 * @return String containing the MUSD method assignment
	 */
	public static String generateMUSDMethodAssignment(int methodNumber, String value)
	{
		StringBuffer builder = new StringBuffer(100);
		// value is the whole argument list that generateMUSDMethodDecleration writes, closing
		// parenthesis included.
		builder.append("\t\t").append(Constants.METHOD_CLASS).append(" ").append(generateMethodName(methodNumber));
		builder.append(" = new ").append(Constants.METHOD_CLASS).append("(").append(value);
		return builder.toString();
	}

	/**
	 * Generates the MUSD method represented as with line of code as constant
	 * data for MUSDMethod decleration
	 * 
	 * @param sender
	 *            Name of message sender (it could be "this", "target", super,
	 *            ...)
	 * @param receiver
	 *            Name of message receiver (it could be "this", "target",
	 *            super, ...)
	 * @param isExe
	 *            Whether or not the methods is to be executed or not
	 * @param singnature
	 *            Method signature
	 * @param isEnv
	 *            Whether or not the message sender is environment (environment
	 *            is denoted by null)
	 * @param senderType
	 *            Type of the message sender
	 * @param receiverType
	 *            Typer of message receiver
	 * @param methodNum
	 *            The method unique number (-1 if there is no argument list)
	 * @return String containing a MUSDMethod element decleration
	 */
	public static String generateMUSDMethodDecleration(String sender, String receiver, boolean isExe, String singnature, boolean isEnv, String senderType, String receiverType, int methodNum)
	{
		StringBuffer builder = new StringBuffer(100);
		// A methodNum of -1 passes null as the argument list; any other value refers to the list
		// variable "args" plus that number.
		String args = methodNum == -1 ? Constants.NULL : Constants.ARGS + methodNum;
		// Uses the same constant builder as generateCoordinatorCase, so the message id stored here
		// matches a case label in the coordinator switch.
		String messageConst = MUSDAspectStringGen.createMethodConstant(senderType, receiverType, singnature);
		String exeOrMon = isExe ? "Execute" : "Monitored";
		// An environment sender is passed as null rather than by its name.
		String senderRef = isEnv ? Constants.NULL : sender;
		// The argument list of the call that generateMUSDMethodAssignment opens, from the sender on.
		builder.append(senderRef).append(",");
		builder.append(receiver).append(",\n\t\t\t").append(messageConst).append(",");
		builder.append(args).append(");");
		// The trailing line comment shows the signature and whether it is executed or monitored,
		// for readers of the generated code.
		builder.append("// ").append(singnature).append("() ").append(exeOrMon).append("\n");
		return builder.toString();
	}

	/**
	 * Generates an element and inserting it to an array contained list
	 * 
	 * @param name
	 *            Element variable name
	 * @param number
	 *            The list containing the arg
	 * @return Insertion of new element into list
	 */
	public static String generateArgsAddForGetCutState(String name, int number)
	{
		StringBuffer builder = new StringBuffer(80);
		builder.append("\t\t").append(Constants.ARGS).append(number);
		// The added variable is named "VAR_" plus name, so the surrounding generated code must
		// declare that variable.
		builder.append(".add(").append(Constants.VAR).append("_");
		builder.append(name).append(");\n");
		return builder.toString();
	}

	/**
	 * Generates the if statement that checks entry state and returns true if
	 * the instance is in cut (state)
	 * 
	 * @param cut
	 *            Name of the cut (state)
	 * @return If statement check for active MUSD
	 */
	public static String generateIfIsInCutForGetCutState(String cut)
	{
		// Opens a brace that the caller must close.
		return "\t\t if(" + Constants.ACTIVE_ASPECT_OBJ + ".isInCut(" + cut + "))\n\t\t{\n";
	}

	/**
	 * Generates and return the switch case block for the messages
	 * 
	 * @param loc
	 *            Case location number
	 * @return Case block for a labeled entry location
	 */
	public static String generateCaseForGetCutState(int loc)
	{
		// Emits only the label; the caller supplies the statements and any break.
		return "\t\t\tcase " + loc + ":" + "\n";
	}

	/**
	 * Generate MUSD method enable statement
	 * 
	 * @param methodName
	 *            MUSDMethod element name
	 * @return MUSD method insertion in enable method set
	 */
	public static String generateExecuteEnable(String methodName)
	{
		return "\t\t\t\tEE.add(" + methodName + ");\n";
	}

	/**
	 * Generate the MUSD method monitored enable statement
	 * 
	 * @param methodName
	 *            MUSDMethod element name
	 * @return MUSD method insertion in monitored enable method set
	 */
	public static String generateMonitoredEnable(String methodName)
	{
		return "\t\t\t\tME.add(" + methodName + ");\n";
	}

	/**
	 * Generates the opening part of cold violation element insertion. It should
	 * also be followed by "generateCVHVconcatenating" statement
	 * 
	 * @param methodName
	 *            MUSD method name
	 * @return New cold violation element insertion
	 */
	public static String generateCVopening(String methodName)
	{
		// Left open so any number of generateCVHVConcatenating pieces can follow before
		// generateCVHVCloser ends it.
		return "\t\t\t\tCV.add(" + methodName;
	}

	/**
	 * Generates the statement for addition of new element to the array list of
	 * cold violation and hot violation.
	 * 
	 * @param methodName
	 *            Method name
	 * @return Artificial comma that is separating list adds
	 */
	public static String generateCVHVConcatenating(String methodName)
	{
		// Only valid between an opening from generateCVopening or generateHVopening and
		// generateCVHVCloser.
		return "," + methodName;
	}

	/**
	 * Generates the statement for one element insertion end
	 * 
	 * @return End of insertion of list element
	 */
	public static String generateCVHVCloser()
	{
		return ");\n";
	}

	/**
	 * Generates opening of an element insertion into hot violation list
	 * 
	 * @param methodName
	 *            Method name
	 * @return Beginning of the HV element insertion into HV list
	 */
	public static String generateHVopening(String methodName)
	{
		return "\t\t\t\tHV.add(" + methodName;
	}

	/**
	 * Generates an unique name for a MUSD method
	 * 
	 * @param number
	 *            Unique number
	 * @return MUSD Method name
	 */
	public static String generateMethodName(int number)
	{
		// Must match the "MUSDm" prefix used for the names given to MUSDMethod instances; for
		// example 3 gives "MUSDm3".
		return Constants.METHOD_OBJ + number;
	}
}
