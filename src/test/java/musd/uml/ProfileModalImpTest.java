/*
 * Runs ProfileModalImp as a separate program in a temporary folder and checks both its printed
 * output and the profile file it saves. The test then loads that file through
 * UML2AdvancedOperations and checks the modal profile's two stereotypes, their metaclasses and
 * their attribute types. Finally it applies the profile to a new model.
 */
package musd.uml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import musd.ProgramRunner;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The profile job: ProfileModalImp writes a profile that loads and that a model can apply.
 */
public class ProfileModalImpTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so saved files never
	 * leak between runs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesTheModalProfile() throws Exception {
		// The job runs with the temporary folder as its directory and the resources jar URI as its
		// argument; run returns what it printed.
		String output = ProgramRunner.run(folder.getRoot(), "musd.uml.ProfileModalImp", ProgramRunner.RESOURCES_JAR_URI);
		// The captured output is the assertion message, so a nonzero exit shows what the job
		// printed.
		assertEquals(output, 0, ProgramRunner.exitCode);
		assertEquals("Creating profile...\nSaving profile...\n", output);
		// The profile is expected under this fixed name in the run directory.
		File saved = new File(folder.getRoot(), "musdprofileV3.0.profile.uml");

		// Factories and pathmaps are registered before load, which reads the saved file through
		// them.
		UML2AdvancedOperations.registerResourceFactories();
		UML2ProfileOperations.registerPathmaps(URI.createURI(ProgramRunner.RESOURCES_JAR_URI));
		Profile profile = (Profile) UML2AdvancedOperations.load(URI.createFileURI(saved.getAbsolutePath()));
		assertEquals("modal", profile.getName());
		// A profile must be defined before a model can apply it.
		assertTrue(profile.isDefined());

		Stereotype modes = profile.getOwnedStereotype("Modes");
		assertEquals("[InteractionFragment, Message]", metaclasses(modes));
		// The literals must appear in this order: Cold before Hot, and Monitored before Execute
		// below.
		assertEquals("TemperatureKind[Cold, Hot]", enumeration(modes.getOwnedAttribute("temperature", null)));
		assertEquals("ExecutionKind[Monitored, Execute]", enumeration(modes.getOwnedAttribute("execution", null)));

		Stereotype lifeLineModes = profile.getOwnedStereotype("LifeLineModes");
		assertEquals("[Lifeline]", metaclasses(lifeLineModes));
		assertEquals("Boolean", lifeLineModes.getOwnedAttribute("isEnvironment", null).getType().getName());
		assertEquals("Boolean", lifeLineModes.getOwnedAttribute("isSystem", null).getType().getName());

		Model model = UML2AdvancedOperations.createModel("m");
		model.applyProfile(profile);
		assertTrue(model.isProfileApplied(profile));
	}

	private static String metaclasses(Stereotype stereotype) {
		ArrayList<String> names = new ArrayList<String>();
		// Keeps the metaclass order the stereotype reports, so the expected list is
		// order-sensitive.
		Iterator<org.eclipse.uml2.uml.Class> it = stereotype.getExtendedMetaclasses().iterator();
		while (it.hasNext())
			names.add(it.next().getName());
		return names.toString();
	}

	private static String enumeration(Property property) {
		Enumeration enumeration = (Enumeration) property.getType();
		ArrayList<String> names = new ArrayList<String>();
		Iterator<EnumerationLiteral> it = enumeration.getOwnedLiterals().iterator();
		while (it.hasNext())
			names.add(it.next().getName());
		// Prints the enumeration name followed by its literal list, for example
		// TemperatureKind[Cold, Hot].
		return enumeration.getName() + names;
	}
}
