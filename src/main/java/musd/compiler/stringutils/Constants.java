/*
 * Holds the names and code fragments the generators splice into generated aspect source: runtime
 * class, object, method and variable names, plus partial call texts. Several fragments end with an
 * open parenthesis, so callers must append the arguments and closing parenthesis themselves.
 */
package musd.compiler.stringutils;

public class Constants
{	
	/**
	 * Name of the environment lifeline; the change-cut generators compare the source against it to
	 * skip the source instance test.
	 */
	final static String ENV = "env";
	final static String USER = "User";
	
	final static String METHOD_CLASS = "MUSDMethod";
	final static String METHOD_OBJ = "MUSDm";
	
	final static String METHOD_OBJ_ID = "messageID";
	final static String METHOD_OBJ_TARGET = "targetInstance";
	final static String METHOD_OBJ_SOURCE = "sourceInstance";
	
	final static String METHODS_CLASS_NAME = "MUSDMethods";
	
	final static String METHOD_CONSTANT_DOT = METHODS_CLASS_NAME+".";
	
	final static String COORRDINATOR_POINTCUT = "MUSDMessage";
	final static String STRATEGY_METHOD = "chooseMethod";
	
	final static String WRAPPER = "Wrapper";
	
	
	
	//runtime library classes
	final static String ACTIVE_ASPECT_CLASS = "ActiveMUSDAspect";
	/**
	 * Variable name every generated runtime call is made on; it is also the parameter name of the
	 * generated evaluateCondition, so both must agree.
	 */
	final static String ACTIVE_ASPECT_OBJ = "activeMUSD";
	
	/**
	 * Ends with an open parenthesis; callers add the argument and closing parenthesis.
	 */
	final static String ADD_MINIMAL_EVENT = "addMinimalEvent(";
		
	//common
	final static String METHOD_SET_CLASS = "MUSDMethodSet";
	final static String NUMBER_OF_LIFELINES_VAR = "numberOfLifeLines";
	final static String NUMBER_OF_VARS_VAR = "numberOfVariables";
	final static String NUMBER_OF_INST_VAR = "numberOfInstances";
	final static String SOURCE_OBJECT = "sourceObject";
	final static String TARGET_OBJECT = "targetObject";
	
	final static String MUSDENV = "MUSDEnv";
	final static String MUSDENV_METHOD = "getLifeLineInstance";
	
	final static String INSTANCES_EQUALS = "instancesEquals";
	
	/**
	 * Literal null text used to test whether a lifeline instance is still unbound in generated
	 * conditions.
	 */
	final static String NULL = "null";
	
    final static String VAR_SET = "setPrivateVariable";
    
    final static String VAR_GET = "getPrivateVariable";
    
    final static String VAR_EQUALS = "variableEquals";
    
    final static String ARGS = "args";
    
    final static String ARG = "arg";
    
    final static String ARGS_ARRAY = "ArrayList<Object> ";
    
    final static String ARGS_ARRAY_NEW = "getArgsList(";
    
    /**
     * Joins to ArrayList<Object> args = getArgsList( so the caller appends the argument and the
     * closing parenthesis with the semicolon.
     */
    final static String ARGS_ARRAY_INIT = Constants.ARGS_ARRAY + Constants.ARGS + " = "+Constants.ARGS_ARRAY_NEW;
    
    final static String ARGS_ADD = Constants.ARGS + ".add(";
    
    final static String ARGS_GET = Constants.ARGS + ".get(";
    
    final static String WARNNING_IGNORE = "@SuppressWarnings(\"unused\")";
    
	
    final static String EVAL_COND_METHOD_NAME = "evaluateCondition";
    
    final static String COND_NUMBER = "conditionNumber";
    
    final static String SET_HOT_CUT = "setHotCut(";
    
    /**
     * A complete call expression, used as the condition in the closer the change-cut generator
     * emits.
     */
    final static String ACTIVE_DOT_CHECK_VIOLATION = Constants.ACTIVE_ASPECT_OBJ+"."+"checkViolation()";
    
    final static String GET_ACTIVE_CUT_STATE= "getActiveMUSDCutState(";
    
    final static String NEW = "new";
    
    final static String CHANGE_CUT_CONSTRUCTOR = "changeCutStateConstructor(";
    
    final static String RUNTIME_PACKAGE = "musd.runtime.lib";
    
    final static String ME = "monitoringEnabled";
    
    final static String EE = "executingEnabled";
    
    final static String CV = "coldViolation";
    
    final static String HV = "hotViolation";
    
    final static String COORDINATOR_NAME = "MUSDCoordinatorAspect";
    
    final static String STRATEGY_OBJ = "strategy";
    
    final static String STRATEGY_CLASS = "ICoordinatorStrategy";
    
    /**
     * Holds the open parenthesis; getLoopEvaluation appends the loop id and the closing
     * parenthesis.
     */
    final static String COUNT_LOOP = "countLoop(";
    
    final static String ADD_CONSTATNT_LOOP = "addConstantLoop(";
    
    final static String DOT_JAVA = ".java";
    
    final static String DOT_AJ = ".aj";
    
    final static String VERSION = "0.2 beta";

    /**
     * Followed by a file name and then LICENSE_WARNNING, which begins with a space, to form the
     * header comment lines of a generated file.
     */
    final static String LICENSE_PREFIX = "//  The file ";
    
    final static String LICENSE_WARNNING = " was automatically generated using S2A "+VERSION+".\n"+
	"//\tUsage of the generated code is permitted for non-commercial research and evaluation purposes.\n" +
	"//\tRemoving or changing the above comment is prohibited by S2A "+VERSION+" license agreement.\n" +
	"//\tFor information see http://www.s2a-tool.example/s2a/\n\n";
	
    
    public final static String VAR = "VAR";
    
    public final static String INSTANCE_CONST = "_INST_";
    
    public final static String LOCATION_CONST = "_LOC";
    
    public final static String APSECT_PREFIX = "MUSDAspect";
    
	public final static String VOID = "void";
	
	/**
	 * Integer codes separating a call message from an execution message.
	 */
	public final static int CALL = 0;
	
	public final static int EXE = 1;
	
}
