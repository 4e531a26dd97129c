/*
 * Represents one operand of a combined fragment and links it to its enclosing fragment, its guard
 * and the last fragment inside it. MUSDInteraction sets that last fragment to the synchronization
 * constraint it appends after the operand's contents, and isLastFragment compares against it with
 * equals.
 */
package musd.compiler.lib;

import org.eclipse.uml2.uml.InteractionOperand;

/**
 * Represents an operand within a combined fragment.
 * This object is relevant only for internal usage
 * (i.e. not that relevant for genration)
 */
public class MUSDInteractionOperand extends MUSDInteractionFragment {
    private MUSDCombinedFragment enclosingCombinedFragment;
    private MUSDInteractionGuard guard;
    private MUSDInteractionFragment last;
    
    public MUSDInteractionOperand(InteractionOperand operand, MUSDCombinedFragment comb) {
        super(operand);
        isImmediate = false;
        // Replaces the lifelines read from the operand with the enclosing fragment's list. This
        // must run before the guard is built, because the guard takes this list.
        coveredLifeLines = comb.getCoveredLines();
        enclosingCombinedFragment = comb;
        guard = new MUSDInteractionGuard(operand.getGuard(), this);
        type = MUSDInteractionFragmentType.OPERAND;
    }
    
    public MUSDCombinedFragment getEnclosingCombinedFragment() {
        return this.enclosingCombinedFragment;
    }
    
    public void setGuard(MUSDInteractionGuard gu) {
        this.guard = gu;
    }
    
   public MUSDInteractionGuard getGuard() {
        return guard;
    }
   
   public MUSDInteractionFragment getLastFragment() {
       return this.last;
   }
   
   public void setLastFragment(MUSDInteractionFragment fragment) {
       last = fragment;
   }
   
   public boolean isLastFragment(MUSDInteractionFragment frag) {
       return frag.equals(last);
   }
}
