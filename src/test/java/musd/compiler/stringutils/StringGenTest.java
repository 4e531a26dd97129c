/*
 * Checks the AspectJ text emitted by MUSDAspectStringGen and ChangeCutStringGen against exact
 * strings, tabs and newlines included. A pointcut core from generatePointCutCore is passed into
 * generatePointCut or generateConstructorPointCut, and the matching advice is checked separately.
 * The caller name env marks calls from the environment, and the last test covers the generated
 * evaluateCondition switch.
 */
package musd.compiler.stringutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The generated pointcuts with their advice, and the condition evaluation method.
 */
public class StringGenTest {

	@Test
	public void callPointcutBindsCallerTargetAndArguments() {
		ArrayList<String> types = new ArrayList<String>(Arrays.asList("int", "String"));
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("x", "s"));
		// The core is the call(...) join point for Bank.pay with return type void.
		String core = MUSDAspectStringGen.generatePointCutCore("pay", "void", "Bank", Constants.CALL);
		// Caller and target become parameters named after their classes in lower case; the int
		// argument is declared as Object while String keeps its type.
		assertEquals("\tpointcut Atm_Bank_pay(Atm atm, Bank bank,Object x,String s):\n\t\tcall(void Bank.pay(..))\n"
				+ "\t\t&& target(bank) && this(atm)  && args(x,s);\n\n",
				MUSDAspectStringGen.generatePointCut("pay", "Bank", "Atm", core, types, names));
		// The advice packs the arguments with getArgsList and passes the MUSDMethods constant
		// named caller_target_method to changeCutState.
		assertEquals("\tafter(Atm atm,Bank bank,Object x,String s):Atm_Bank_pay(atm,bank, x, s)\n\t{\n"
				+ "\t\tArrayList<Object> args = getArgsList(x,s);\n"
				+ "\t\tchangeCutState(MUSDMethods.Atm_Bank_pay,\n\t\t\t\tatm,bank,args);\n\t}\n\n",
				MUSDAspectStringGen.generateAdvice("Atm", "Bank", "pay", types, names, false));
	}

	@Test
	public void executionPointcutFromTheEnvironmentHasNoCaller() {
		String core = MUSDAspectStringGen.generatePointCutCore("login", "boolean", "Atm", Constants.EXE);
		// With caller env there is no this() clause and no caller parameter, only target(atm).
		assertEquals("\tpointcut env_Atm_login(Atm atm):\n\t\texecution(boolean Atm.login(..))\n\t\t&& target(atm) ;\n\n",
				MUSDAspectStringGen.generatePointCut("login", "Atm", "env", core, null, null));
		// The advice passes null where the caller and argument list would go.
		assertEquals("\tafter(Atm atm):env_Atm_login(atm)\n\t{\n"
				+ "\t\tchangeCutState(MUSDMethods.env_Atm_login,\n\t\t\t\tnull,atm,null);\n\t}\n\n",
				MUSDAspectStringGen.generateAdvice("env", "Atm", "login", null, null, false));
	}

	@Test
	public void constructorPointcutsWatchTheCreatorAndTheNewObject() {
		String call = MUSDAspectStringGen.generatePointCutCore("Receipt", Constants.CALL);
		// The call-side constructor pointcut is named Atm_env_create and binds only the creating
		// object through this(atm).
		assertEquals("\tpointcut Atm_env_create(Atm atm):\n\t\tcall(Receipt.new(..))\n\t\t&&this(atm) ;\n\n",
				MUSDAspectStringGen.generateConstructorPointCut("create", "Atm", call));
		// Constructor advice calls changeCutStateConstructor with null target and args, although
		// its constant still names Receipt.
		assertEquals("\tafter(Atm atm):Atm_env_create(atm)\n\t{\n"
				+ "\t\tchangeCutStateConstructor(MUSDMethods.Atm_Receipt_create,\n\t\t\t\tatm,null,null);\n\t}\n\n",
				MUSDAspectStringGen.generateConstructorAdvice("Atm", "Receipt", "create"));
		String execution = MUSDAspectStringGen.generatePointCutCore("Receipt", Constants.EXE);
		assertEquals("\tpointcut env_Receipt_create(Receipt receipt):\n\t\texecution(Receipt.new(..))\n\t\t&& target(receipt) ;\n\n",
				MUSDAspectStringGen.generatePointCut("create", "Receipt", "env", execution, null, null));
		// With the final flag true, the advice binds the new receipt and passes null as caller.
		assertTrue(MUSDAspectStringGen.generateAdvice("Atm", "Receipt", "create", null, null, true).startsWith(
				"\tafter(Receipt receipt):env_Receipt_create(receipt)\n\t{\n\t\tchangeCutState(MUSDMethods.Atm_Receipt_create,\n\t\t\t\tnull,"));
	}

	@Test
	public void evaluateConditionSharesOneCaseListForRepeatedConditions() {
		HashMap<Integer, String> conditions = new HashMap<Integer, String>();
		conditions.put(3, "x > 0");
		conditions.put(4, "y");
		HashMap<String, ArrayList<Integer>> repetitions = new HashMap<String, ArrayList<Integer>>();
		// Condition 3's text recurs as conditions 5 to 12, while condition 4 has no repeats.
		repetitions.put("x > 0", new ArrayList<Integer>(Arrays.asList(5, 6, 7, 8, 9, 10, 11, 12)));
		repetitions.put("y", new ArrayList<Integer>());
		// The first argument is pasted before the switch as local declarations.
		String code = ChangeCutStringGen.generateEvaluateCondition("\t\tint x = 1;\n", conditions, repetitions);

		assertTrue(code.startsWith("\t@SuppressWarnings(\"unused\")\n\tprivate boolean evaluateCondition(int conditionNumber,"
				+ "ActiveMUSDAspect activeMUSD)\n\t{\n\t\tint x = 1;\n\t\tswitch (conditionNumber)\n\t\t{\n"));
		// The repeated numbers share one return; the labels break onto a new line after seven of
		// them.
		assertTrue(code.contains("\t\t\tcase 3: case 5: case 6: case 7: case 8: case 9: case 10: \n\t\t\tcase 11: case 12: "
				+ "\n\t\t\t\treturn x > 0;\n"));
		assertTrue(code.contains("\t\t\tcase 4: \n\t\t\t\treturn y;\n"));
		// A number with no case falls through to return false.
		assertTrue(code.endsWith("\t\t}\n\t\treturn false;\n\t}\n\n"));
	}
}
