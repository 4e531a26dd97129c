/*
 * Tests ModalProfileUtils, which reads the modal profile's stereotype values from messages, their
 * send and receive events, and lifelines. A model from ModelBuilder supplies the stereotyped
 * elements. A bare UML interaction supplies elements without the stereotype, and each reader must
 * reject them with an IllegalArgumentException whose message the test checks exactly.
 */
package musd.uml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import musd.ModelBuilder;

import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.Test;

public class ModalProfileUtilsTest {

	@Test
	public void readsEachStereotypeValue() {
		ModelBuilder b = new ModelBuilder("I");
		// The two flags mark the lifeline as environment or as system; each lifeline here gets
		// only one of them.
		Lifeline env = b.line("user", "User", true, false);
		Lifeline system = b.line("atm", "Atm", false, true);
		// run is built hot and executed, stop cold and monitored; the readers must give the same
		// answer for a message and for its events.
		Message hotExecuted = b.call(b.interaction, "run", env, system, true, true);
		Message coldMonitored = b.call(b.interaction, "stop", system, system, false, false);

		assertTrue(ModalProfileUtils.getTemperatureBooleanValue(hotExecuted));
		assertTrue(ModalProfileUtils.getExecutionBooleanValue(hotExecuted.getSendEvent()));
		assertFalse(ModalProfileUtils.getTemperatureBooleanValue(coldMonitored.getReceiveEvent()));
		assertFalse(ModalProfileUtils.getExecutionBooleanValue(coldMonitored));
		assertTrue(ModalProfileUtils.isEnvironment(env));
		assertFalse(ModalProfileUtils.isSystem(env));
		assertTrue(ModalProfileUtils.isSystem(system));
		assertFalse(ModalProfileUtils.isEnvironment(system));
	}

	@Test
	public void rejectsAnElementWithoutTheStereotype() {
		// Outside a model that applies the profile, no stereotype is applied.
		Interaction plain = UMLFactory.eINSTANCE.createInteraction();
		plain.setName("Plain");
		Lifeline line = plain.createLifeline("bare");
		NamedElement fragment = plain.createFragment("bare", UMLPackage.Literals.STATE_INVARIANT);
		String modes = "Does Not Contain the modal::Modes Stereotype.";
		String lifeLineModes = "Does Not Contain the modal::LifeLineModes Stereotype.";
		// Each reader words its message differently: the execution reader names no element, and
		// the temperature reader puts the name right after a colon with no space.
		assertEquals("Element Does Not Contain the modal::Modes Stereotype.", rejection(fragment, 0));
		assertEquals("Element:bare" + modes, rejection(fragment, 1));
		// isSystem adds the element name and its interaction, while isEnvironment names neither.
		assertEquals("Element bare in interaction: Plain " + lifeLineModes, rejection(line, 2));
		assertEquals("Element " + lifeLineModes, rejection(line, 3));
	}

	/**
	 * reader picks the method to call: 0 reads execution, 1 temperature, 2 isSystem, anything else
	 * isEnvironment.
	 */
	private static String rejection(NamedElement element, int reader) {
		try {
			if (reader == 0)
				ModalProfileUtils.getExecutionBooleanValue(element);
			else if (reader == 1)
				ModalProfileUtils.getTemperatureBooleanValue(element);
			else if (reader == 2)
				ModalProfileUtils.isSystem((Lifeline) element);
			else
				ModalProfileUtils.isEnvironment((Lifeline) element);
			// fail() throws an AssertionError, which the catch does not take, so the final return
			// only satisfies the compiler.
			fail();
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		return null;
	}
}
