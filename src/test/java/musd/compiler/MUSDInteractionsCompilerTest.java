/*
 * Builds two interactions in one model, the first with three calls and the second with two, and
 * compiles both together. The MUSDMethod numbers in each aspect must continue from the previous
 * one rather than restart, so the ranges are 0 to 2 and 3 to 4.
 */
package musd.compiler;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import musd.ModelBuilder;
import musd.compiler.lib.MUSDInteraction;

import org.eclipse.uml2.uml.Lifeline;
import org.junit.Test;

public class MUSDInteractionsCompilerTest {

	/** The numbers of the MUSDMethod declarations in an aspect. */
	private static String methodNumbers(String aspect) {
		// A sorted set gives an order-independent string such as "[0, 1, 2]".
		TreeSet<Integer> numbers = new TreeSet<Integer>();
		Matcher m = Pattern.compile("MUSDMethod MUSDm(\\d+) = new").matcher(aspect);
		while (m.find())
			numbers.add(Integer.valueOf(m.group(1)));
		return numbers.toString();
	}

	@Test
	public void interactionsGetNumberRangesThatDoNotOverlap() {
		ModelBuilder b = new ModelBuilder("First");
		Lifeline a = b.line("a", "A", false, true);
		Lifeline bb = b.line("b", "B", false, false);
		for (String name : new String[] { "p", "q", "r" })
			b.call(b.interaction, name, a, bb, false, false);
		MUSDInteraction first = new MUSDInteraction(b.interaction);
		b.newInteraction("Second");
		Lifeline c = b.line("c", "C", false, true);
		Lifeline d = b.line("d", "D", false, false);
		b.call(b.interaction, "s", c, d, false, false, "x");
		b.call(b.interaction, "t", d, c, false, false);
		ArrayList<MUSDInteraction> interactions = new ArrayList<MUSDInteraction>();
		interactions.add(first);
		interactions.add(new MUSDInteraction(b.interaction));

		// No imports and the output package "p" are enough to produce aspect text keyed by aspect
		// name.
		HashMap<String, String> aspects = new MUSDInteractionsCompiler(interactions).compileAspects(new ArrayList<String>(), "p");
		assertEquals("[0, 1, 2]", methodNumbers(aspects.get("MUSDAspectFirst")));
		assertEquals("[3, 4]", methodNumbers(aspects.get("MUSDAspectSecond")));
	}
}
