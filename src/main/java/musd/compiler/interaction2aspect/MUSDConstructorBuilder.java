/*
 * Generates the constructor of the aspect for one interaction. It joins, in order, the
 * declaration, one registration per minimal event, one setter per hot cut, one entry per
 * constant-count loop, the counts initialisation and the closing brace. Each part comes from a
 * private helper that reads the interaction or its logic and formats the result through
 * MUSDAspectStringGen.
 */
package musd.compiler.interaction2aspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import musd.compiler.lib.CutState;
import musd.compiler.lib.InteractionFragmentKey;
import musd.compiler.lib.MUSDCombinedFragment;
import musd.compiler.lib.MUSDInteraction;
import musd.compiler.lib.MUSDInteractionFragment;
import musd.compiler.lib.MUSDInteractionFragmentType;
import musd.compiler.lib.MUSDLifeLine;
import musd.compiler.lib.MUSDMessage;
import musd.compiler.lib.StateNode;
import musd.compiler.stringutils.MUSDAspectStringGen;

public class MUSDConstructorBuilder {
	private HashMap<String,Integer> lineToIndexes;
	private MUSDInteractionLogic interactionLogic;
	private MUSDInteraction interaction;
	
	public MUSDConstructorBuilder(MUSDInteraction inter,MUSDInteractionLogic logic,HashMap<String,Integer> lineToIndexes){
		this.interaction = inter;
		this.interactionLogic = logic;
		this.lineToIndexes = lineToIndexes;
	}

	public String getConstructor(){
		StringBuffer code = new StringBuffer(200);
		code.append(MUSDAspectStringGen.getConstructorDecleration(interaction.getName()));
		code.append(getAddMinimalEvents());
		code.append(getHotCutsSetters());
		code.append(getLoopSettings());
		code.append(getNumberOfsInit());
		code.append("\t}\n\n");
		return code.toString();
	}
	private String getLoopSettings(){
		StringBuffer str = new StringBuffer();
		Iterator<MUSDCombinedFragment> it = interaction.getLoopFragmentsMap().keySet().iterator();
		MUSDCombinedFragment comb;
		int limit;
		while (it.hasNext()){
			comb = it.next();
			// Loops whose first guard is not a constant count add nothing here.
			if (comb.getFirstGuard().isConstantLoopGuard()) {
				limit = comb.getFirstGuard().getLoopsNumber();
				str.append(MUSDAspectStringGen.generateAddLoop(limit));
			}
		}
		return str.toString();
	}
	
	private String getHotCutsSetters(){
		StringBuffer code = new StringBuffer(40);
		Iterator<CutState> it = interactionLogic.getHotCutStates().iterator();
		Iterator<String> itName;
		ArrayList<String> cut;
		String name;
		String loc;
		CutState cutState;
		int index;
		while (it.hasNext()){
			cut = new ArrayList<String>(interaction.getNumberOfLifeLines());
			
			// Padding with one null per lifeline lets set address any index. Lifelines absent from
			// this cut stay null: with four lifelines and a cut naming only those at indexes 1 and
			// 2, slots 0 and 3 remain null.
			for (int i = 0; i < interaction.getNumberOfLifeLines(); i++) {
				cut.add(null);
			}
			cutState = it.next();
			itName = cutState.keySet().iterator();
			//Now filling cut  ["","B.1","C.2",""]
			while (itName.hasNext()) {
				name = itName.next();
				loc = String.valueOf(cutState.get(name));
				// Every lifeline name in a cut must be in lineToIndexes, otherwise unboxing the
				// missing Integer throws NullPointerException.
				index = lineToIndexes.get(name);
				cut.set(index, loc);
			}
			code.append(MUSDAspectStringGen.generateHotCutSetter(cut));
		}
		return code.toString();
	}
	
	
	private String getNumberOfsInit() {
		StringBuffer code = new StringBuffer(40);
		Iterator<MUSDLifeLine> it = interaction.getCoveredLines().iterator();
		int numberOfinstances = 0;
		int numberOfLifeLines = interaction.getNumberOfLifeLines();
		while (it.hasNext()) {
			// Only non-environment covered lines count as instances; three covered lines, one of
			// them the environment, give 2.
			if ( ! it.next().isEnv()) {
				numberOfinstances++;
			}
		}
		int varsNum = interaction.getPrivateVariables().size();
		code.append(MUSDAspectStringGen.generateNumbersInit(numberOfLifeLines,numberOfinstances,varsNum));
		return code.toString();
	}
	
	private String getAddMinimalEvents(){
		StringBuffer code = new StringBuffer(40);	
		Iterator<InteractionFragmentKey> minIterator;
		InteractionFragmentKey key;
		MUSDInteractionFragment musdFragment;
		MUSDMessage mes;
		HashMap<InteractionFragmentKey , StateNode> minimalEventsMap;
		// The children of the state graph's root are treated as the minimal events.
		minimalEventsMap = interaction.getGraph().getRoot().getChildren();
		minIterator = minimalEventsMap.keySet().iterator();
		while (minIterator.hasNext()) {
			key = minIterator.next();
			musdFragment = getFragment(key);
			// Only messages are accepted; any other minimal fragment stops generation with an
			// IllegalArgumentException that names the interaction.
			if (musdFragment.getType() != MUSDInteractionFragmentType.MESSAGE) {
				throw new IllegalArgumentException("Interaction: "+interaction.getName() +" " +
						"A Constraint can not be a minimal event (yet..)"); 
			}
			mes = (MUSDMessage) getFragment(key);
			code.append(MUSDAspectStringGen.addMinimalEvent(mes.getSender().getRepresentsType(), mes.getReciever().getRepresentsType(),mes.getName()));
		}
		
		return code.toString();
	}
	
	private MUSDInteractionFragment getFragment(InteractionFragmentKey key){
		return interaction.getInterKeyToInterFragments().get(key);
	}
}
