package musd.compiler.lib;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.InteractionOperatorKind;

public class MUSDCombinedFragment extends MUSDInteractionFragment{
	protected ArrayList<MUSDInteractionOperand>  operands;
	protected MUSDInteraction enclosingInteraction;
	
	MUSDCombinedFragment(CombinedFragment comb, MUSDInteraction inter) {
		super(comb);
		enclosingInteraction = inter;
		isImmediate = true;
		// Only the alt and loop operators set a combined type; any other kind keeps the type from
		// the superclass constructor and is not recognised by isCombined.
		int kind = comb.getInteractionOperator().getValue();
		if(kind == InteractionOperatorKind.ALT) {
			this.type = MUSDInteractionFragmentType.ALT;
		}
		if(kind == InteractionOperatorKind.LOOP) {
			this.type = MUSDInteractionFragmentType.LOOP;
		}
		this.operands = new ArrayList<MUSDInteractionOperand>();		
	}
	
	public MUSDInteractionOperand getLastOperand() {
		if(operands != null && operands.size() > 0) {
			return operands.get(operands.size() - 1);
		}
		return null;
	}
	
	public ArrayList<MUSDInteractionOperand> getOperands() {	
		return operands;
	}
	
	public void addOperand(MUSDInteractionOperand operand) {
		operands.add(operand);
	}
	
	/*if the given fragment is the last fragment of the last operand of this MUSDCombinedFragment, it returns
	 * true, or else it returns false
	 */
	public boolean isLastFragment(MUSDInteractionFragment fragment) {
		MUSDInteractionOperand op = getLastOperand();
		if(op == null) {
			if(fragment == null) return true;
			return false;
		}
		return op.isLastFragment(fragment);
	}
	
	public ArrayList<MUSDInteractionGuard> getAllGuards() {
		ArrayList<MUSDInteractionGuard> guardsList = new ArrayList<MUSDInteractionGuard>();
		Iterator<MUSDInteractionOperand> it = this.getOperands().iterator();
		while(it.hasNext()) {
			guardsList.add(it.next().getGuard());
		}
		return guardsList;
	}
	
	public MUSDInteractionGuard getFirstGuard() {
		// Throws if the fragment has no operands.
		return getOperands().get(0).getGuard();
	}
	
	public static boolean isCombined(MUSDInteractionFragment frag) {
		int type = frag.getType();
		if(type == MUSDInteractionFragmentType.ALT || type == MUSDInteractionFragmentType.LOOP) {
			return true;
		}
		return false;
	}
	
	public MUSDInteraction getEnclosingInteraction() {
		return enclosingInteraction;
	}
	
	
}
