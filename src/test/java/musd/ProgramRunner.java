package musd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs a main class of the project the way the README does, in a child JVM with the given
 * working folder and the classpath "target/classes:target/lib/*".
 */
public class ProgramRunner {

	/** The URI of the UML2 resources jar that "mvn package" copies to target/lib. */
	public static final String RESOURCES_JAR_URI = "jar:"
			+ new File("target/lib/org.eclipse.uml2.uml.resources-3.1.0.v201005031530.jar").toURI() + "!/";

	/** The exit code of the last run. */
	public static int exitCode;

	/**
	 * @return what the program printed, standard output and error together.
	 */
	public static String run(File workingFolder, String mainClass, String... args) throws Exception {
		ArrayList<String> command = new ArrayList<String>();
		// The child runs on the same Java installation as the test.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
				+ new File("target/lib").getAbsolutePath() + File.separator + "*");
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		// Merging error into output means one stream holds all text. Reading it to the end before
		// waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).directory(workingFolder).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		exitCode = process.waitFor();
		return out.toString("UTF-8");
	}
}
