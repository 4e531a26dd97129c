/*
 * Wraps a UML state invariant as a constraint fragment that holds its condition as a list of
 * expression strings, together with hot and execute flags. A separate factory builds a
 * synchronisation constraint over the given lifelines whose only expression is true.
 */
package musd.compiler.lib;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.StateInvariant;

public class MUSDConstraint extends MUSDInteractionFragment{
	private ArrayList<String> expressions;
	private boolean isHot;
	private boolean isExecute;
	
	public MUSDConstraint(StateInvariant state , boolean isExecute, boolean isHot) {
		super(state);
		isImmediate = true;
		type = MUSDInteractionFragmentType.CONSTRAINT;
		Constraint con =  state.getInvariant();
		expressions = new ArrayList<String>();
		this.isHot = isHot;
		this.isExecute = isExecute;
		
		// A literal specification, such as a literal boolean, is read by its value.
		if(!(con.getSpecification() instanceof OpaqueExpression)) {
			expressions.add(con.getSpecification().stringValue());
			return;
		}
		OpaqueExpression opaque = (OpaqueExpression)con.getSpecification();
		// Each body of the opaque expression becomes its own entry; toString later joins them as a
		// conjunction.
		Iterator<String> it1 = opaque.getBodies().iterator();
		while(it1.hasNext()) {
			expressions.add(it1.next());
		}
		
	}
	
	/**
	 * Used only by the sync factory. Hot and execute stay false here, so a sync constraint never
	 * counts as hot-false.
	 */
	private MUSDConstraint(ArrayList<MUSDLifeLine> lines) {
		super();
		this.coveredLifeLines = lines;
		type = MUSDInteractionFragmentType.CONSTRAINT;
		expressions = new ArrayList<String>();

	}
	
	public ArrayList<String> getExpression() {
		return expressions;
	}
	
	/**
	 * Requires the hot flag and at least one expression equal to false in any case, such as FALSE.
	 */
	public boolean isHotFalseConstraint() {
		if(!isHot) {
			return false;
		}
		Iterator<String> it = expressions.iterator();
		while(it.hasNext()) {
			String str = it.next();
			if(str.equalsIgnoreCase("false")) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isHot() {
		return isHot;
	}
	public boolean isExecute() {
		return isExecute;
	}
	
	/**
	 * Joins expressions with " && ", so ["a>0", "b"] gives a>0 && b, and an empty list gives an
	 * empty string.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer(20);
		Iterator<String> it = expressions.iterator();
		boolean first = true;
		while(it.hasNext()) {
			String exp = it.next();
			if(!first) {
				str.append(" && " + exp);
			}
			else {
				str.append(exp);
				first = false;
			}
			
		}
		return str.toString();
	}
	
	public static MUSDConstraint getSyncConstraint(ArrayList<MUSDLifeLine> lines) {
		MUSDConstraint cons = new MUSDConstraint(lines);
		cons.name = "SYNC";
		cons.expressions.add("true");
		return cons;
	}

}
