/*
 * Builds small interactions with ModelBuilder and checks the analysis the aspects are made from.
 * MUSDInteractionLogic must find the hot and final cut states and mark each message record's
 * sender and receiver as bound or not along its path. An ImmidiateEventsTree must give constraints
 * and guards with equal text one string id. The generated getCutState code must list violating
 * methods in groups of at most eight.
 */
package musd.compiler.interaction2aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import musd.ModelBuilder;
import musd.compiler.interaction2aspect.ImmidiateEventsTree.ImmidiateEventsTreeNode;
import musd.compiler.lib.CutState;
import musd.compiler.lib.MUSDInteraction;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.stringutils.MUSDAspectStringGen;

import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.InteractionOperatorKind;
import org.eclipse.uml2.uml.Lifeline;
import org.junit.Test;

/**
 * The analysis behind each aspect: message records, immediate event trees and getCutState.
 */
public class Interaction2AspectTest {

	/** The records of the message with the given operation name. */
	private static ArrayList<MessageData> records(MUSDInteractionLogic logic, MUSDInteraction inter, String name) {
		// Records are stored under the message's coded name; a name with no message fails with
		// that name.
		for (MUSDMessage message : inter.getMessages())
			if (message.getName().equals(name))
				return logic.get(MUSDAspectStringGen.getMessageCoddedName(message));
		throw new AssertionError(name);
	}

	private static MUSDInteraction2Aspect aspect(ModelBuilder b) {
		// Aspect number 0, no imports and package "p", as every test here needs.
		return new MUSDInteraction2Aspect(new MUSDInteraction(b.interaction), 0, new ArrayList<String>(), "p");
	}

	@Test
	public void logicFindsHotAndFinalCutsAndBindsLifelinesAlongThePath() {
		ModelBuilder b = new ModelBuilder("Session");
		Lifeline user = b.line("u", "U", true, false);
		Lifeline system = b.line("s", "S", false, true);
		Lifeline a = b.line("a", "A", false, false);
		Lifeline c = b.line("c", "C", false, false);
		b.call(b.interaction, "login", user, system, true, false);
		b.call(b.interaction, "open", system, a, false, false);
		b.call(b.interaction, "send", a, c, false, false);
		MUSDInteraction inter = new MUSDInteraction(b.interaction);
		HashMap<String, String> constants = new HashMap<String, String>();
		constants.put("s", "S_INST_s");
		constants.put("a", "A_INST_a");
		constants.put("c", "C_INST_c");
		MUSDInteractionLogic logic = new MUSDInteractionLogic(inter, constants);

		// The only hot cut is the start, where the hot login is the next message; the cut has an
		// entry for each covered lifeline.
		CutState start = new CutState(inter.getCoveredLines());
		assertEquals(1, logic.getHotCutStates().size());
		assertEquals(start, logic.getHotCutStates().iterator().next());
		CutState end = new CutState(start);
		// At the end each lifeline has counted its events: u sends login, s receives login and
		// sends open, a receives open and sends send, c receives send.
		end.put("u", 1);
		end.put("s", 2);
		end.put("a", 2);
		end.put("c", 1);
		assertEquals(1, logic.getFinalStates().size());
		assertEquals(end, logic.getFinalStates().iterator().next());

		MessageData login = records(logic, inter, "login").get(0);
		// The sender is the environment lifeline u, shown as "env" and bound; the receiver s is
		// bound through its constant.
		assertEquals("env true S_INST_s true", login.senderBindingConstant + " " + login.isSenderBound + " "
				+ login.receiverBindingConstant + " " + login.isReceiverBound);
		MessageData open = records(logic, inter, "open").get(0);
		// a has no earlier message on the path, so it is unbound even though a constant exists for
		// it.
		assertTrue(open.isSenderBound);
		assertFalse(open.isReceiverBound);
		MessageData send = records(logic, inter, "send").get(0);
		assertTrue(send.isSenderBound);
		assertFalse(send.isReceiverBound);
	}

	@Test
	public void logicKeepsTheBindingsOfOnePathOffItsSiblings() {
		ModelBuilder b = new ModelBuilder("Parallel");
		Lifeline a = b.line("a", "A", false, false);
		Lifeline bb = b.line("b", "B", false, false);
		Lifeline c = b.line("c", "C", false, false);
		Lifeline d = b.line("d", "D", false, false);
		b.call(b.interaction, "left", a, bb, false, false, "x");
		b.call(b.interaction, "right", c, d, false, false, "y");
		MUSDInteraction inter = new MUSDInteraction(b.interaction);
		MUSDInteractionLogic logic = new MUSDInteractionLogic(inter, new HashMap<String, String>());

		// Each message happens first on one path and second on the other: never bound before it.
		for (String name : new String[] { "left", "right" }) {
			// Two independent messages can occur in either order, so each gets one record per
			// order.
			assertEquals(2, records(logic, inter, name).size());
			for (MessageData data : records(logic, inter, name)) {
				assertFalse(name, data.isSenderBound || data.isReceiverBound);
				// The map holds one entry, the message's single argument, and it is never bound.
				assertEquals(name, "[false]", data.varNamesToBindingState.values().toString());
			}
		}
	}

	@Test
	public void treeSharesTheIdOfEqualConstraintText() {
		ModelBuilder b = new ModelBuilder("Check");
		Lifeline a = b.line("a", "A", false, true);
		Lifeline bb = b.line("b", "B", false, false);
		b.call(b.interaction, "check", a, bb, false, false, "x");
		// The invariant on b has the same text as the first guard of the alt that follows.
		b.invariant(b.interaction, bb, false, "x > 0");
		CombinedFragment alt = b.combined(b.interaction, InteractionOperatorKind.ALT_LITERAL, a, bb);
		b.call(b.operand(alt, "g1", "x > 0", -1), "yes", a, bb, false, false);
		b.call(b.operand(alt, "g2", "x <= 0", -1), "no", a, bb, false, false);
		MUSDInteraction2Aspect aspect = aspect(b);

		MessageData check = records(aspect.interactionLogic, aspect.interaction, "check").get(0);
		ImmidiateEventsTree tree = new ImmidiateEventsTree(check, new MUSDChangeCutStateBuilder(aspect));
		// After check the only immediate event is the invariant; its two children are the alt
		// guards.
		assertEquals(1, tree.getRoot().getChildren().size());
		ImmidiateEventsTreeNode constraint = tree.getRoot().getChildren().get(0);
		ImmidiateEventsTreeNode positive = constraint.getChildren().get(0);
		ImmidiateEventsTreeNode negative = constraint.getChildren().get(1);
		assertTrue(positive.isGuard() && negative.isLastGuard() && !positive.isLastGuard());
		assertNotEquals(constraint.getId(), positive.getId());
		// Equal text shares a string id while the numeric ids stay distinct; the negative guard's
		// different text gets its own.
		assertEquals(tree.getStringId(constraint.getId()), tree.getStringId(positive.getId()));
		assertNotEquals(tree.getStringId(constraint.getId()), tree.getStringId(negative.getId()));
	}

	/** The number of methods in each "set.add(...)" call of the cut's getCutState block. */
	private static String violations(String code, String set, String cut) {
		// The block runs from the cut's isInCut test to the next "return;". Each add line must
		// have exactly this indentation and shape, and the final check makes any add of another
		// shape fail.
		int start = code.indexOf(" if(activeMUSD.isInCut(" + cut + "))");
		String block = code.substring(start, code.indexOf("return;", start));
		ArrayList<Integer> sizes = new ArrayList<Integer>();
		Matcher m = Pattern.compile("\t\t\t\t" + set + "\\.add\\(([^)]*)\\);\n").matcher(block);
		while (m.find())
			sizes.add(m.group(1).split(",").length);
		assertEquals(block, sizes.size(), block.split(set + "\\.add\\(").length - 1);
		return sizes.toString();
	}

	/**
	 * Only m0 is hot, so the start is the one hot cut and every later message is cold.
	 */
	private static String sequence(int messages) {
		ModelBuilder b = new ModelBuilder("Many");
		Lifeline a = b.line("a", "A", false, true);
		Lifeline bb = b.line("b", "B", false, false);
		for (int i = 0; i < messages; i++)
			b.call(b.interaction, "m" + i, a, bb, i == 0, false);
		return aspect(b).getAspectCode();
	}

	@Test
	public void getCutStateWritesViolationsInGroupsOfEight() {
		String ten = sequence(10);
		// Ten messages put nine methods in the block, written as 8 then 1; nine messages put eight
		// in a single add.
		assertEquals("[8, 1]", violations(ten, "HV", "0,0"));
		assertEquals("[8, 1]", violations(ten, "CV", "1,1"));
		String nine = sequence(9);
		assertEquals("[8]", violations(nine, "HV", "0,0"));
		assertEquals("[8]", violations(nine, "CV", "1,1"));
	}
}
