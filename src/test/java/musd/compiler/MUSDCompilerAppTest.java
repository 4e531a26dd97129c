/*
 * Runs MUSDCompilerApp in a child JVM through ProgramRunner against a fresh folder set up as a
 * user would have it, with the example profile, the ATM model and both properties files. The tests
 * check the exit code, the exact printed text and the generated files under "out", including how
 * the interactions and clean settings change which files exist. Only the last test works in
 * process: it loads the same model itself and captures standard output while the Withdraw
 * interaction prints its graph.
 */
package musd.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import musd.ProgramRunner;
import musd.compiler.lib.MUSDInteraction;
import musd.uml.UML2AdvancedOperations;
import musd.uml.UML2ProfileOperations;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Model;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compile jobs, each run as a user runs MUSDCompilerApp: in a working folder that holds
 * musdcompiler.properties, with the example model copied to its "model" subfolder.
 */
public class MUSDCompilerAppTest {

	/**
	 * Passed by name to the child JVM, which loads it from the built classes.
	 */
	private static final String APP = "musd.compiler.MUSDCompilerApp";

	/**
	 * Each test gets a new empty root, removed after it ends, so output of one run never reaches
	 * another test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Copies the example profile and model into the working folder and writes both properties
	 * files, with the given interactions and clean values.
	 */
	private File workingFolder(String interactions, String clean) throws IOException {
		// The layout is the profile at the root, the model in "model", the compiler properties at
		// the root and the model properties beside the model.
		File root = folder.getRoot();
		new File(root, "model").mkdir();
		Files.copy(new File("example/musdprofileV3.0.profile.uml").toPath(), new File(root, "musdprofileV3.0.profile.uml").toPath());
		Files.copy(new File("example/model/atm.uml").toPath(), new File(root, "model/atm.uml").toPath());
		// The model is named without its ".uml" extension, and resourcesJar gives the child JVM
		// the same jar URI these tests register their pathmaps with.
		write(new File(root, "musdcompiler.properties"), "model=model/atm\nstrategy=atm.monitor.Strategy\nresourcesJar="
				+ ProgramRunner.RESOURCES_JAR_URI + "\n");
		modelProperties(root, interactions, clean);
		return root;
	}

	/**
	 * Kept apart from workingFolder so a test can rewrite only these settings between two runs of
	 * the same folder.
	 */
	private static void modelProperties(File root, String interactions, String clean) throws IOException {
		write(new File(root, "model/musdmodel.properties"), "output=out/\noutput.package=atm.monitor\nimports=atm.Atm\nclean="
				+ clean + "\ninteractions=" + interactions + "\n");
	}

	private static void write(File file, String text) throws IOException {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * The names are sorted because File.list gives no order; with no "out" folder list returns
	 * null and the sort throws.
	 */
	private static String[] outputFiles(File root) {
		String[] names = new File(root, "out").list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * Splitting on the quoted text with limit -1 keeps trailing empty pieces, so the piece count
	 * less one is the number of occurrences; "a,b," split on "," gives three pieces, so 2.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void compilesEveryInteraction() throws Exception {
		File root = workingFolder("*", "true");
		String output = ProgramRunner.run(root, APP);
		// The printed output is the failure message, so a failed run shows what the compiler said.
		assertEquals(output, 0, ProgramRunner.exitCode);
		assertEquals("Done\n", output);
		// With "*" both interactions of the model get an aspect, beside the coordinator and the
		// method constants class.
		assertEquals("[MUSDAspectDeposit.aj, MUSDAspectWithdraw.aj, MUSDCoordinatorAspect.aj, MUSDMethods.java]",
				Arrays.toString(outputFiles(root)));

		String withdraw = read(new File(root, "out/MUSDAspectWithdraw.aj"));
		assertTrue(withdraw.contains("public aspect MUSDAspectWithdraw extends MUSDAspect"));
		// Pointcut names join sender type, receiver type and operation, and an exact numeric
		// argument appears as exact_ plus its name.
		assertTrue(withdraw.contains("pointcut Atm_Bank_debit(Atm atm, Bank bank,Object exact_amount2):\n\t\tcall(void Bank.debit(..))"));
		assertTrue(withdraw.contains("after(Atm atm,Bank bank,Object exact_amount2):Atm_Bank_debit(atm,bank, exact_amount2)"));
		assertTrue(withdraw.contains("pointcut env_Atm_insertCard(Atm atm,Object exact_cardId0):\n\t\texecution(void Atm.insertCard(..))"));
		assertTrue(withdraw.contains("pointcut Atm_env_create(Atm atm):\n\t\tcall(Receipt.new(..))"));
		assertTrue(withdraw.contains("return pin > 0;"));
		assertTrue(withdraw.contains("addConstantLoop(2);"));
		String deposit = read(new File(root, "out/MUSDAspectDeposit.aj"));
		assertTrue(deposit.contains("pointcut Bank_Ledger_record(Bank bank, Ledger ledger,Object symbolic_amount):"));

		String coordinator = read(new File(root, "out/MUSDCoordinatorAspect.aj"));
		// Two dispatch cases in the coordinator, against eight method constants in MUSDMethods
		// below.
		assertEquals(2, count(coordinator, "\t\t\t\tcase MUSDMethods."));
		assertTrue(coordinator.contains("case MUSDMethods.Atm_Bank_debit:\n\t\t\t\t ((Atm)MUSDm.sourceInstance).Wrapperdebit("));
		assertTrue(coordinator.contains("case MUSDMethods.Bank_Ledger_record:"));
		assertTrue(coordinator.contains("MUSDAspectWithdraw.aspectOf().getCutState"));
		assertTrue(coordinator.contains("MUSDAspectDeposit.aspectOf().getCutState"));

		String methods = read(new File(root, "out/MUSDMethods.java"));
		assertTrue(methods.startsWith("//  The file MUSDMethods.java was automatically generated"));
		assertEquals(8, count(methods, "final static public int "));
		assertTrue(methods.contains("final static public int Atm_Receipt_create = "));
	}

	@Test
	public void compilesOnlyTheNamedInteractions() throws Exception {
		// Naming one interaction leaves out the Withdraw aspect and keeps only Deposit's two
		// method constants.
		File root = workingFolder("Deposit", "true");
		String output = ProgramRunner.run(root, APP);
		assertEquals(output, 0, ProgramRunner.exitCode);
		assertEquals("[MUSDAspectDeposit.aj, MUSDCoordinatorAspect.aj, MUSDMethods.java]", Arrays.toString(outputFiles(root)));
		String methods = read(new File(root, "out/MUSDMethods.java"));
		assertEquals(2, count(methods, "final static public int "));
		assertTrue(methods.contains("env_Bank_deposit"));
		assertTrue(methods.contains("Bank_Ledger_record"));
		assertFalse(read(new File(root, "out/MUSDCoordinatorAspect.aj")).contains("Withdraw"));
	}

	@Test
	public void cleanDecidesWhetherOtherOutputFilesStay() throws Exception {
		// With clean false a file in "out" that the compiler did not write survives the run.
		File root = workingFolder("Deposit", "false");
		File stray = new File(root, "out/Stray.aj");
		// "out" does not exist yet, so it is made before the stray file is written.
		stray.getParentFile().mkdir();
		write(stray, "");
		ProgramRunner.run(root, APP);
		assertTrue(stray.exists());

		// Rerunning with clean true on the same folder removes the stray file and leaves exactly
		// the three generated files.
		modelProperties(root, "Deposit", "true");
		ProgramRunner.run(root, APP);
		assertFalse(stray.exists());
		assertEquals(3, outputFiles(root).length);
	}

	@Test
	public void stopsWithoutItsPropertiesFiles() throws Exception {
		// The first run has an empty folder, so neither properties file is there.
		String message = "Could not read properties file. Make sure there is a proper propertiesfile in the working directory\n";
		assertEquals(message, ProgramRunner.run(folder.getRoot(), APP));
		assertEquals(1, ProgramRunner.exitCode);

		File root = workingFolder("*", "true");
		// Only the model properties file is missing here, and the same message and exit code
		// follow.
		new File(root, "model/musdmodel.properties").delete();
		assertEquals(message, ProgramRunner.run(root, APP));
		assertEquals(1, ProgramRunner.exitCode);

		// An output folder that cannot be made stops the run without "Done".
		modelProperties(root, "*", "false");
		// A plain file named "out" makes it impossible to create the output folder.
		write(new File(root, "out"), "");
		String output = ProgramRunner.run(root, APP);
		assertEquals(1, ProgramRunner.exitCode);
		assertTrue(output, output.contains("Could Not Create the output directory") && !output.contains("Done"));
	}

	@Test
	public void printsTheCutStateGraph() throws Exception {
		// In process the same registrations the child JVM makes are needed before the model can be
		// loaded.
		UML2AdvancedOperations.registerResourceFactories();
		UML2ProfileOperations.registerPathmaps(URI.createURI(ProgramRunner.RESOURCES_JAR_URI));
		// load gives the root package; the Withdraw interaction is a behaviour of the Withdrawal
		// collaboration.
		Model model = UML2AdvancedOperations.load(URI.createFileURI(new File("example/model/atm.uml").getAbsolutePath())).getModel();
		MUSDInteraction musd = new MUSDInteraction((Interaction) ((Collaboration) model.getOwnedType("Withdrawal")).getOwnedBehavior("Withdraw"));

		// Standard output is swapped for an autoflushing buffer and restored in finally even when
		// printing fails, so later tests print normally.
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			musd.getGraph().printGraph();
		} finally {
			System.setOut(original);
		}
		String graph = printed.toString();
		assertTrue(graph.startsWith("Printing Graph for interaction:Withdraw\n"));
		// Every message of the Withdraw interaction must show up as a method line.
		for (String message : new String[] { "insertCard", "verify", "debit", "reject", "create", "printLine" })
			assertTrue(message, graph.contains("Method named: " + message + " sender is:"));
		assertTrue(graph.contains("Constraint: , expressions: pin > 0 . covered lifeLines: bank , "));
		assertTrue(graph.contains("GuardCondition: ,expressions: pin <= 0 "));
		assertTrue(graph.contains("node cut state: "));
	}
}
