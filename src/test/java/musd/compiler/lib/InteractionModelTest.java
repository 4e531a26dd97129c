/*
 * Tests the interaction model classes, mainly the cut-state graph that MUSDInteraction builds from
 * a UML interaction made with ModelBuilder. The graph tests walk from the root by fragment name
 * through the two helpers and compare the names of enabled edges, node identity and cut maps.
 * Further tests cover message equality, guard text and loop counts, constraint text and hot-false
 * detection, CutState ordering, equality and printing, and MUSDArgument naming. MUSDArgument keeps
 * a shared counter, so the argument test resets it with initIdentValue before it expects any
 * numbered name.
 */
package musd.compiler.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import musd.ModelBuilder;

import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.Expression;
import org.eclipse.uml2.uml.InteractionOperand;
import org.eclipse.uml2.uml.InteractionOperatorKind;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.Test;

/**
 * The model elements of musd.compiler.lib and the cut-state graph built from them.
 */
public class InteractionModelTest {

	/** The names of the fragments that label the node's outgoing edges. */
	private static String enabled(MUSDInteraction inter, StateNode node) {
		// A TreeSet sorts the names and drops duplicates, so the string is stable whatever order
		// the children map iterates in; two edges with one name show once.
		TreeSet<String> names = new TreeSet<String>();
		// Each child key is mapped back to its fragment through the interaction's key table,
		// because the edge itself holds only the key.
		Iterator<InteractionFragmentKey> it = node.getChildren().keySet().iterator();
		while (it.hasNext())
			names.add(inter.getInterKeyToInterFragments().get(it.next()).getName());
		return names.toString();
	}

	/** The node reached from node by the edge whose fragment has the given name. */
	private static StateNode child(MUSDInteraction inter, StateNode node, String name) {
		// Returns the first edge whose fragment name matches; if two edges share a name, which one
		// wins depends on the children map's iteration order.
		Iterator<InteractionFragmentKey> it = node.getChildren().keySet().iterator();
		while (it.hasNext()) {
			InteractionFragmentKey key = it.next();
			if (inter.getInterKeyToInterFragments().get(key).getName().equals(name))
				return node.getChild(key);
		}
		// The failure lists the names that were enabled, so a broken walk shows where it went
		// wrong.
		throw new AssertionError("no edge " + name + " among " + enabled(inter, node));
	}

	@Test
	public void graphEnablesTheMinimalEventsOfACut() {
		// Lifelines a, b, c and d carry three calls: first a→b, second c→d, third b→c.
		ModelBuilder b = new ModelBuilder("Parallel");
		Lifeline a = b.line("a", "A", false, false);
		Lifeline bb = b.line("b", "B", false, false);
		Lifeline c = b.line("c", "C", false, false);
		Lifeline d = b.line("d", "D", false, false);
		b.call(b.interaction, "first", a, bb, false, false);
		b.call(b.interaction, "second", c, d, false, false);
		b.call(b.interaction, "third", bb, c, false, false);
		MUSDInteraction inter = new MUSDInteraction(b.interaction);

		StateNode root = inter.getGraph().getRoot();
		// The test expects first and second at the root but not third, because third needs b past
		// first and c past second.
		assertEquals("[first, second]", enabled(inter, root));
		assertEquals("[second]", enabled(inter, child(inter, root, "first")));
		StateNode both = child(inter, child(inter, root, "first"), "second");
		assertEquals("[third]", enabled(inter, both));
		// Taking first then second, or second then first, must end in the same cut, so the graph
		// has one node for both orders.
		assertEquals(both.getCutState(), child(inter, child(inter, root, "second"), "first").getCutState());
		// Copying into a TreeMap sorts the keys by lifeline name, so the printed form is stable;
		// every line has moved one event.
		assertEquals("{a=1, b=1, c=1, d=1}", new java.util.TreeMap<String, Integer>(both.getCutState()).toString());
	}

	@Test
	public void graphJoinsTheOperandsOfAnAltAtOneNode() {
		ModelBuilder b = new ModelBuilder("Alt");
		Lifeline a = b.line("a", "A", false, false);
		Lifeline bb = b.line("b", "B", false, false);
		b.call(b.interaction, "start", a, bb, false, false);
		// The alt spans a and b; operand g1 holds yes (a→b), operand g2 holds no (b→a), and the
		// guards are x > 0 and x <= 0.
		CombinedFragment alt = b.combined(b.interaction, InteractionOperatorKind.ALT_LITERAL, a, bb);
		b.call(b.operand(alt, "g1", "x > 0", -1), "yes", a, bb, false, false);
		b.call(b.operand(alt, "g2", "x <= 0", -1), "no", bb, a, false, false);
		b.call(b.interaction, "end", a, bb, false, false);
		MUSDInteraction inter = new MUSDInteraction(b.interaction);

		StateNode guarded = child(inter, inter.getGraph().getRoot(), "start");
		// After start, the enabled edges are the operand guards g1 and g2, not the messages inside
		// them.
		assertEquals("[g1, g2]", enabled(inter, guarded));
		// Each operand ends with an edge named SYNC; following g1, yes and SYNC must reach the
		// very same node object as g2, no and SYNC.
		StateNode join = child(inter, child(inter, child(inter, guarded, "g1"), "yes"), "SYNC");
		assertSame(join, child(inter, child(inter, child(inter, guarded, "g2"), "no"), "SYNC"));
		// The node in front of the alt records that join node as its combined next node.
		assertSame(join, guarded.getCombinedNextNode());
		assertEquals("[end]", enabled(inter, join));
	}

	@Test
	public void graphTakesALoopBackToItsFirstNode() {
		ModelBuilder b = new ModelBuilder("Loop");
		Lifeline a = b.line("a", "A", false, false);
		Lifeline bb = b.line("b", "B", false, false);
		b.call(b.interaction, "start", a, bb, false, false);
		// The loop operand is built with no guard text and a count of 2.
		CombinedFragment loop = b.combined(b.interaction, InteractionOperatorKind.LOOP_LITERAL, a, bb);
		b.call(b.operand(loop, "times", null, 2), "again", a, bb, false, false);
		b.call(b.interaction, "end", a, bb, false, false);
		MUSDInteraction inter = new MUSDInteraction(b.interaction);

		StateNode first = child(inter, child(inter, inter.getGraph().getRoot(), "start"), "times");
		StateNode last = child(inter, child(inter, first, "again"), "SYNC");
		// At the end of the body, two edges are open: times runs the body again and end leaves the
		// loop.
		assertEquals("[end, times]", enabled(inter, last));
		// assertSame checks node identity, so a repeat reuses the node after the first times edge
		// instead of unrolling the loop.
		assertSame(first, child(inter, last, "times"));
	}

	@Test
	public void messagesAreEqualByNameEndTypesKindSignatureAndExactArguments() {
		ModelBuilder b = new ModelBuilder("Equality");
		Lifeline a = b.line("a", "A", false, false);
		Lifeline a2 = b.line("a2", "A", false, false);
		Lifeline bb = b.line("b", "B", false, false);
		Lifeline c = b.line("c", "C", false, false);
		// Both foo operations and both get operations belong to B and differ only in the type
		// strings given to the builder.
		Operation fooInt = b.operation("B", "foo", null, "int");
		Operation fooString = b.operation("B", "foo", null, "String");
		Operation getInt = b.operation("B", "get", "int");
		Operation getString = b.operation("B", "get", "String");
		MessageSort call = MessageSort.SYNCH_CALL_LITERAL;
		MUSDMessage foo1 = musd(b.message(b.interaction, "foo", call, fooInt, a, bb, false, false, "1"));

		// a and a2 are different lifelines of the same type A, and the messages still compare
		// equal.
		assertEquals(foo1, musd(b.message(b.interaction, "foo", call, fooInt, a2, bb, false, false, "1")));
		assertNotEquals(foo1, musd(b.message(b.interaction, "foo", call, fooInt, a, bb, false, false, "2")));
		// Arguments "x" and "y" are expected to equal each other but not the literal "1".
		MUSDMessage fooX = musd(b.message(b.interaction, "foo", call, fooInt, a, bb, false, false, "x"));
		assertNotEquals(foo1, fooX);
		assertEquals(fooX, musd(b.message(b.interaction, "foo", call, fooInt, a, bb, false, false, "y")));
		assertNotEquals(foo1, musd(b.message(b.interaction, "foo", call, fooString, a, bb, false, false, "1")));
		assertNotEquals(foo1, musd(b.message(b.interaction, "foo", call, fooInt, a, c, false, false, "1")));
		assertNotEquals(foo1, musd(b.message(b.interaction, "foo", call, fooInt, bb, bb, false, false, "1")));
		assertNotEquals(foo1, musd(b.call(b.interaction, "bar", a, bb, false, false, "1")));
		// Changing only the message sort to a create message is enough to make the messages
		// unequal.
		assertNotEquals(foo1, musd(b.message(b.interaction, "foo", MessageSort.CREATE_MESSAGE_LITERAL, null, a, bb, false, false, "1")));
		assertNotEquals(musd(b.message(b.interaction, "get", call, getInt, a, bb, false, false)),
				musd(b.message(b.interaction, "get", call, getString, a, bb, false, false)));
	}

	private static MUSDMessage musd(Message message) {
		return new MUSDMessage(message);
	}

	@Test
	public void guardReadsItsExpressionOrLoopOrTrue() {
		ModelBuilder b = new ModelBuilder("Guards");
		Lifeline a = b.line("a", "A", false, false);
		Lifeline bb = b.line("b", "B", false, false);
		b.call(b.interaction, "start", a, bb, false, false);
		CombinedFragment alt = b.combined(b.interaction, InteractionOperatorKind.ALT_LITERAL, a, bb);
		// There are three operands: g1 with text x > 0, g2 built with null text, and one whose
		// guard is then set to null.
		b.call(b.operand(alt, "g1", "x > 0", -1), "yes", a, bb, false, false);
		b.call(b.operand(alt, "g2", null, -1), "no", a, bb, false, false);
		InteractionOperand unguarded = b.operand(alt, null, null, -1);
		unguarded.setGuard(null);
		b.call(unguarded, "other", a, bb, false, false);
		CombinedFragment loop = b.combined(b.interaction, InteractionOperatorKind.LOOP_LITERAL, a, bb);
		b.call(b.operand(loop, "times", null, 3), "again", a, bb, false, false);
		MUSDInteraction inter = new MUSDInteraction(b.interaction);

		ArrayList<String> texts = new ArrayList<String>();
		MUSDInteractionGuard loopGuard = null;
		Iterator<MUSDInteractionFragment> it = inter.getInterKeyToInterFragments().values().iterator();
		while (it.hasNext()) {
			MUSDInteractionFragment fragment = it.next();
			if (fragment.getType() == MUSDInteractionFragmentType.ALT)
				for (MUSDInteractionGuard guard : ((MUSDCombinedFragment) fragment).getAllGuards())
					texts.add(guard.toString());
			if (fragment.getType() == MUSDInteractionFragmentType.LOOP)
				loopGuard = ((MUSDCombinedFragment) fragment).getFirstGuard();
		}
		// Both the null text and the missing guard read as true.
		assertEquals("[x > 0, true, true]", texts.toString());
		// The loop guard prints as LOOP and reports the constant count 3 given to its operand.
		assertEquals("LOOP", loopGuard.toString());
		assertTrue(loopGuard.isConstantLoopGuard());
		assertEquals(3, loopGuard.getLoopsNumber());
	}

	@Test
	public void constraintJoinsItsBodiesAndFindsHotFalse() {
		ModelBuilder b = new ModelBuilder("Constraints");
		Lifeline a = b.line("a", "A", false, false);
		// Bodies are joined with " && " in the order they were given.
		assertEquals("a > 0 && b", new MUSDConstraint(b.invariant(b.interaction, a, false, "a > 0", "b"), false, false).toString());
		// A hot invariant with an upper-case FALSE body counts as hot-false even with another body
		// beside it.
		assertTrue(new MUSDConstraint(b.invariant(b.interaction, a, true, "x", "FALSE"), false, true).isHotFalseConstraint());
		// A cold invariant whose only body is false does not count as hot-false, and neither does
		// a hot one with no false body (next line).
		assertFalse(new MUSDConstraint(b.invariant(b.interaction, a, false, "false"), false, false).isHotFalseConstraint());
		assertFalse(new MUSDConstraint(b.invariant(b.interaction, a, true, "x"), false, true).isHotFalseConstraint());
	}

	/**
	 * Builds a cut over lifelines a and b only.
	 */
	private static CutState cut(int a, int b) {
		CutState cut = new CutState();
		cut.put("a", a);
		cut.put("b", b);
		return cut;
	}

	@Test
	public void cutStatesOrderByTheirLinesAndPrintInLineOrder() {
		ArrayList<CutState> cuts = new ArrayList<CutState>(Arrays.asList(cut(1, 1), cut(0, 2), cut(1, 0)));
		// The expected order is by a, then by b: (0,2), (1,0), (1,1).
		Collections.sort(cuts);
		assertEquals("[a : 0 b : 2 , a : 1 b : 0 , a : 1 b : 1 ]", cuts.toString());
		CutState shorter = new CutState();
		shorter.put("a", 5);
		// compareTo can return 0 for cuts that equals tells apart, so a sorted position does not
		// prove equality.
		assertEquals(0, shorter.compareTo(cut(0, 0)));
		assertNotEquals(shorter, cut(5, 0));

		// A copy keeps a smaller table, so it walks the lines b and i the other way round.
		CutState lines = new CutState();
		lines.put("b", 1);
		lines.put("i", 0);
		CutState copy = new CutState(lines);
		assertEquals(lines, copy);
		assertEquals(lines.hashCode(), copy.hashCode());
		copy.put("b", 0);
		copy.put("i", 5);
		// lines has b=1, i=0 and copy has b=0, i=5; the results are exactly 1 and -1, not a
		// difference of values.
		assertEquals(1, lines.compareTo(copy));
		assertEquals(-1, copy.compareTo(lines));

		// The map gives each line its output position: b goes first and a second.
		HashMap<String, Integer> lineToIndexes = new HashMap<String, Integer>();
		lineToIndexes.put("a", 1);
		lineToIndexes.put("b", 0);
		// With a=2 and b=0, position 0 prints b's 0 and position 1 prints a's 2.
		assertEquals("0,2", cut(2, 0).getCutStateString(lineToIndexes));
	}

	@Test
	public void argumentsAreNamedExactWithACounterOrSymbolic() {
		UMLFactory factory = UMLFactory.eINSTANCE;
		// Resets the shared counter so the first exact argument below is numbered 0.
		MUSDArgument.initIdentValue();
		LiteralInteger number = factory.createLiteralInteger();
		number.setName("x");
		number.setValue(5);
		LiteralString text = factory.createLiteralString();
		text.setValue("hi");
		OpaqueExpression opaque = factory.createOpaqueExpression();
		opaque.getBodies().add("a + b");
		Expression symbol = factory.createExpression();
		symbol.setName("z");

		MUSDArgument exact = new MUSDArgument(number);
		// An exact name is exact_ plus the element name plus the counter; an integer literal has
		// type int and prints its value.
		assertEquals("exact_x0 int 5", exact.getName() + " " + exact.getType() + " " + exact.getStringValue());
		MUSDArgument unnamed = new MUSDArgument(text);
		// An unnamed literal uses noName, and the counter goes on to 1; a string literal has type
		// String and keeps its quotes.
		assertEquals("exact_noName1 String \"hi\"", unnamed.getName() + " " + unnamed.getType() + " " + unnamed.getStringValue());
		MUSDArgument var = new MUSDArgument(opaque);
		// An opaque expression has type var and prints its body text.
		assertEquals("exact_noName2 var a + b", var.getName() + " " + var.getType() + " " + var.getStringValue());
		MUSDArgument symbolic = new MUSDArgument(symbol);
		assertFalse(symbolic.isExact());
		// A plain Expression is symbolic: its name has no counter, so it stays the same across
		// instances.
		assertEquals("symbolic_z var z", symbolic.getName() + " " + symbolic.getType() + " " + symbolic.getStringValue());
		MUSDArgument unnamedSymbol = new MUSDArgument(factory.createExpression());
		// Two unnamed Expressions are equal and have equal hash codes.
		assertEquals(unnamedSymbol, new MUSDArgument(factory.createExpression()));
		assertEquals(new MUSDArgument(factory.createExpression()).hashCode(), unnamedSymbol.hashCode());
		MUSDArgument.initIdentValue();
		// After another reset, the same literal gets number 0 again.
		assertEquals("exact_x0", new MUSDArgument(number).getName());
	}
}
