/*
 * Wraps the guard of a combined-fragment operand and turns its constraint into either a condition
 * string or a fixed loop count. The constructor takes the operand's lifelines and, when a
 * constraint exists, reads its specification. toString then yields the first expression, "true"
 * for a missing or unreadable guard, or "LOOP" for a guard given only by minint. The enclosing
 * combined fragment and interaction are reached by walking up through the owning operand.
 */
package musd.compiler.lib;

import java.util.ArrayList;

import musd.uml.UML2ProfileOperations;

import org.eclipse.uml2.uml.Expression;
import org.eclipse.uml2.uml.InteractionConstraint;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Represents a guard within a combined fragment.
 * This object is relevant only for internal usage
 * (i.e. not that relevant for genration)
 */
public class MUSDInteractionGuard extends MUSDInteractionFragment {
    private ArrayList<String> expressions;
    private MUSDInteractionOperand enclosingOperand;
    /**
     * Stays -1 unless the constraint has no specification but does have a minint value.
     */
    private int loopsNumber = -1;
    private boolean isConstantLoopGuard = false;
    
    /**
     * Constrictor
     * 
     * @param cons
     * @param op
     */
    public MUSDInteractionGuard(InteractionConstraint cons, MUSDInteractionOperand op) {
        isImmediate = true;
        // An operand without a guard, such as an else branch, has no constraint and reads "true".
        name = (cons != null && cons.getName() != null) ? cons.getName() : "";
        type = MUSDInteractionFragmentType.GUARD;
        enclosingOperand = op;
        expressions = new ArrayList<String>();
        // Shares the operand's lifeline list instead of reading lifelines from the constraint, so
        // guard and operand cover the same lines.
        coveredLifeLines = op.getCoveredLines();
        if (cons != null)
            updateExpressionsUsingGuardSttereoTypes(cons);
    }
    
    private void updateExpressionsUsingGuardSttereoTypes(InteractionConstraint cons) {
        String s = "";
        // A specification takes priority, and minint is read only when there is none, so a loop
        // with both keeps loopsNumber at -1.
        if(cons.getSpecification() != null) {
            if(cons.getSpecification().getAppliedStereotypes() != null && 
                    cons.getSpecification().getAppliedStereotypes().size() > 0) {
                // Only the first applied stereotype is consulted; its "body" attribute holds the
                // condition text.
                Stereotype stereo = cons.getSpecification().getAppliedStereotypes().get(0);
                Property p = stereo.getAttribute("body", null);
                s = (String)UML2ProfileOperations.getStereotypePropertyValue(
                        cons.getSpecification(), stereo, p);
                expressions.add(s);
            } else  if(cons.getSpecification() instanceof Expression){
                Expression oe = (Expression)cons.getSpecification();
                // Takes the first body of the first owned element and requires that element to be
                // an opaque expression.
                s = ((OpaqueExpression)oe.getOwnedElements().get(0)).getBodies().get(0);
                expressions.add(s);
            }
        } else if(cons.getMinint() != null) {
            loopsNumber = cons.getMinint().integerValue();
            isConstantLoopGuard = true;
        } 
    }
    
    public String toString() {
        if(!expressions.isEmpty()) {
            return expressions.get(0); // "x>5"
        } 
        // A specification that has no stereotype and is not an Expression adds nothing, so it also
        // prints "true".
        if(!isConstantLoopGuard) {
            return "true";
        }
        return "LOOP";
    }
    
    public ArrayList<String> getExpression() {
        return this.expressions;
    }
    
    public MUSDInteractionOperand getEnclosingOperand() {
        return this.enclosingOperand;
    }
    
    public int getLoopsNumber() {
        return this.loopsNumber;
    }
    
    /**
     * Needs a non-null enclosing operand whose combined fragment knows its interaction.
     */
    public MUSDInteraction getEnclosingInteraction() {
        return enclosingOperand.getEnclosingCombinedFragment()
            .getEnclosingInteraction();
    }
    
    public MUSDCombinedFragment getEnclosingCombinedFragment() {
        return enclosingOperand.getEnclosingCombinedFragment();
    }
    
    public boolean isConstantLoopGuard() {
        return isConstantLoopGuard;
    }
}
