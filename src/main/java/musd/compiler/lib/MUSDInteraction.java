package musd.compiler.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import musd.uml.ModalProfileUtils;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.InteractionOperand;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.StateInvariant;

/**
 * This is the model-element that corresponds to the UML Interaction
 * element. It also represents the design by contract semantics
 * of the interaction.
 */
public class MUSDInteraction extends MUSDInteractionFragment {
    /* The set of messages in the diagram */
    private HashSet<MUSDMessage> MUSDMessages;
    
    /* The set of executable messages in the diagram */
    private HashSet<MUSDMessage> executableMessages;
    
    /* Declered variables inside the interaction */
    private HashSet<MUSDArgument> privateVariables;
    
    /* The set of constraints in the diagram */
    private HashSet<MUSDConstraint> constraints;
    
    /* Message occurrences specification that already have been processed */
    private HashSet<MessageOccurrenceSpecification> alreadyProcessed;
    
    /* Maps lifeline names to their numbers */
    private HashMap<String, Integer> linesToNumbersMap;
    
    /* Used to hold the semantics of the interaction */
    private InteractionGraph graph;
    
    /* Maps InteractionKyes to InteractionFragmnets objects */
    private HashMap<InteractionFragmentKey, MUSDInteractionFragment> interKeyToInterFragments;
    
    /* Holds the fragments in the diagram (messages states etc..)
       in their orginal order - important for pre-processing */
    private ArrayList<InteractionFragmentKey> fragmentsOrderedList;
    
    // Hold the currently most encloser combined fragment in the analysis
    private Stack<MUSDCombinedFragment> workingCombFragment;
    
    // Maps between loop combined fragments and their corresponding identity
    private HashMap<MUSDCombinedFragment, Integer> loopFragmentsMap;
    
    // The current idetity of the next combined fragment 
    private int combinedCounter = 0;
    
    /**
     * Constructor.
     * 
     * @param inter
     */
    public MUSDInteraction(Interaction inter) {
        // The interaction itself is a fragment covering every lifeline of the diagram, so its
        // covered lines are the full lifeline list.
        super(inter.getName(), inter.getLifelines());
        isImmediate = true;
        // Argument identities are reset per interaction, so numbering restarts for every
        // MUSDInteraction built.
        MUSDArgument.initIdentValue();
        MUSDMessages = new HashSet<MUSDMessage>();
        executableMessages = new HashSet<MUSDMessage>();
        privateVariables = new HashSet<MUSDArgument>();
        constraints = new HashSet<MUSDConstraint>();
        alreadyProcessed = new HashSet<MessageOccurrenceSpecification>();
        fragmentsOrderedList = new ArrayList<InteractionFragmentKey>();
        interKeyToInterFragments = new HashMap<InteractionFragmentKey, MUSDInteractionFragment>();
        workingCombFragment = new Stack<MUSDCombinedFragment>();
        loopFragmentsMap = new HashMap<MUSDCombinedFragment, Integer>();
        
        // Lifeline numbers must exist before fragments are processed; numbering follows the order
        // of inter.getLifelines(), starting at 0.
        intializeLifeLines(inter.getLifelines());
        // The graph below is built from the ordered fragment list and key map, so those must be
        // complete before it is constructed.
        appendInteractionsToInterKeyMap(inter.getFragments());
        graph = new InteractionGraph(this);      
    }
    
    /**
     * Maps lifelins the their corresponding numbers.
     * 
     * @param lifeLines
     */
    private void intializeLifeLines(EList lifeLines) {
        linesToNumbersMap = new HashMap<String, Integer>();
        Iterator it = lifeLines.iterator();
        int i = 0;
        
        // Lifelines with equal names share one entry; the later one overwrites the earlier index,
        // e.g. two "a" lines at 0 and 2 map "a" to 2.
        while(it.hasNext()) {
            Lifeline line = (Lifeline)it.next();
            linesToNumbersMap.put(line.getName(), new Integer(i++));
        }
    }
    
    /**
     * This function is used for generation our pre-processed
     * semantics abstraction of the the interaction.
     * 
     * @param fragments
     */
    private void appendInteractionsToInterKeyMap(EList fragments) {
        Iterator it = fragments.iterator();
        while(it.hasNext()) {
            InteractionFragment fragment = (InteractionFragment)it.next();
            // Modal profile flags are read for every fragment, even kinds that ignore them, such
            // as operands.
            boolean isExe = ModalProfileUtils.getExecutionBooleanValue(fragment);
            boolean isHot = ModalProfileUtils.getTemperatureBooleanValue(fragment);
            
            // The checks are independent ifs; a fragment of an unlisted kind is skipped without
            // error.
            if(fragment instanceof StateInvariant) {
                handleStateInvariant((StateInvariant)fragment, isHot, isExe);
            }
            if(fragment instanceof MessageOccurrenceSpecification) {
                handleOccurrenceSpecification((MessageOccurrenceSpecification)fragment, isHot, isExe);
            }
            if(fragment instanceof CombinedFragment) {
                handleCombinedFragment((CombinedFragment)fragment, isHot, isExe);
            }
            // Operands arrive here only through handleCombinedFragment, which has already pushed
            // their enclosing combined fragment.
            if(fragment instanceof InteractionOperand) {
               handleInteractionOperand((InteractionOperand)fragment);
            }
        }
    }

    /**
     * Handles a message occurrence specification according 
     * to its order in the diagram, and automtically create a model
     * element than corresponds to it details.
     * Also used to extract varaibles (arguments) from the message,
     * as those exists implicity in the diagram.
     * 
     * @param mos
     * @param isHot
     * @param isExe
     */
    private void handleOccurrenceSpecification(MessageOccurrenceSpecification mos, boolean isHot, boolean isExe) {
        Message mes = mos.getMessage();
        // Reply and asynchronous signal messages are dropped before any model element is made for
        // them.
        if(!MUSDMessage.isRelevantMessage(mes)) {
            return;
        }
        MUSDMessage MUSDMes = new MUSDMessage(mes);
        // A new MUSDMessage is created and added for both occurrences of one message; since
        // equality ignores location, the set keeps one of them.
        MUSDMessages.add(MUSDMes);
        
        // If executable -> add to executables
        if(isExe) {
            executableMessages.add(MUSDMes);
        }
        MessageOccurrenceSpecification twinOccurence;
        // The twin is the opposite end of the same message, so whichever end is met first creates
        // the entry.
        if(MUSDMes.getReceivePoint().equals(mos)) {
            twinOccurence = MUSDMes.getSendPoint();
        } else {
            twinOccurence = MUSDMes.getReceivePoint();
        }
       
        // Only the first-met occurrence of a message adds a key, so each message appears once in
        // the ordered list.
        if(!alreadyProcessed.contains(mos)) {         
            /* Create the event key */
            InteractionFragmentKey key = new InteractionFragmentKey(isHot, isExe, MUSDMes.getCoveredLines());
            /* Append to map */
            interKeyToInterFragments.put(key, MUSDMes);            
            /* Add the message arguments to private variables */
            privateVariables.addAll(MUSDMes.getArguments());
            // Add to ordered list (i.e. preserve diagram order)
            fragmentsOrderedList.add(key);
            // Mark both send and receive occurnces as processed. 
            alreadyProcessed.add(mos);
            // Marking the twin stops the second occurrence, met later in the fragment list, from
            // adding a duplicate key.
            alreadyProcessed.add(twinOccurence);
        }
    }
    
    /**
     * Used to handle state invariants according to their
     * order in the diagram, and automtically create a model
     * element than corresponds to it details.
     * 
     * @param invariant
     * @param isHot
     * @param isExe
     */
    private void handleStateInvariant(StateInvariant invariant, boolean isHot, boolean isExe) {
        /* Construct the assert representation from the message */
        MUSDConstraint constraint = new MUSDConstraint(invariant, isExe, isHot);
        /* Initialize a new event key */
        InteractionFragmentKey key = new InteractionFragmentKey(isHot, isExe, constraint.getCoveredLines());
        /* Add the assert to the integr to integr map */
        interKeyToInterFragments.put(key, constraint);
        /* Append to the constraints array */
        constraints.add(constraint);
        /* Append to the map that holds the order */
        fragmentsOrderedList.add(key);
    }

    /**
     * Used to handle a mirror combined fragment according to their
     * order in the diagram, and automtically create a mirror
     * element than corresponds to it details.
     * 
     * @param fragment
     * @param isHot
     * @param isExe
     */
    private void handleCombinedFragment(CombinedFragment fragment, boolean isHot, boolean isExe) {
        /* Construct the combined fragment */
        MUSDCombinedFragment combined = new MUSDCombinedFragment(fragment, this);
        /* Update the loop map if neccessary */
        updateLoopMap(combined);
        /* Add to working combined fragments */
        workingCombFragment.push(combined);
        /* Initialize an event key */
        InteractionFragmentKey key = new InteractionFragmentKey(isHot, isExe, combined.getCoveredLines());
        /* Add to the map that is used to hold the order */
        fragmentsOrderedList.add(key);
        /* Hold the constructable MUSDCombinedFragment */
        interKeyToInterFragments.put(key, combined);
        
        /* Processes the combined fragment operands */
        appendInteractionsToInterKeyMap(fragment.getOperands());
        
        // Popping after the operands are processed keeps the stack top equal to the innermost
        // combined fragment still open.
        workingCombFragment.pop();
    }
    
    /**
     * Used to handle an interaction operand according to its order
     * of appeardnace within the diagram.
     * 
     * @param operand
     */
    private void handleInteractionOperand(InteractionOperand operand) {
        // Assumes a combined fragment is on the stack; an operand met outside one makes peek throw
        // EmptyStackException.
        MUSDCombinedFragment currentComb = workingCombFragment.peek();
        MUSDInteractionOperand op = new MUSDInteractionOperand(operand, currentComb);
        currentComb.addOperand(op);
        // The operand's own fragments are added to the ordered list before its sync entry, so the
        // sync marker closes the operand.
        appendInteractionsToInterKeyMap(operand.getFragments());
        appendSyncObject(currentComb.getCoveredLines(), op);
    }
    
    /**
     * Appends an objects that is supposed to represents a synchornized
     * event.
     * This is done only for internal usage.
     * 
     * @param lines
     * @param op
     */
    private void appendSyncObject(ArrayList<MUSDLifeLine> lines, MUSDInteractionOperand op) {
        // Every operand gets its own sync constraint over all lines of the enclosing combined
        // fragment, keyed as executable and not hot.
        MUSDConstraint syncContraint = MUSDConstraint.getSyncConstraint(lines);
        InteractionFragmentKey key = new InteractionFragmentKey(false, true, lines);
        interKeyToInterFragments.put(key, syncContraint);
        fragmentsOrderedList.add(key);
        // The sync constraint becomes the operand's last fragment, which isLastFragment checks
        // against.
        op.setLastFragment(syncContraint);
    }
    
    /**
     * Updates the combined fragments that represents loops (i.e. MUSDInteractionFragmentType.LOOP)
     * and mark them with their corresponding identity.
     * This is done only for internal usage. 
     * 
     * @param combined
     */
    private void updateLoopMap(MUSDCombinedFragment combined) {
        // Hanle with loops only
        if(combined.getType() != MUSDInteractionFragmentType.LOOP) {
            return;
        }
        // Loop ids count up from 0 in the order loops are met, outer loops before inner ones;
        // other combined fragments take no id.
        loopFragmentsMap.put(combined, combinedCounter++);         
    }
    
    /**
     * Returns the a list of the fragments that defined 
     * within the interaction (i.e. messages, asserts etc..),
     * in their same appearance in the diagram.
     */
    ArrayList<InteractionFragmentKey> getFragmentsOrderedList() {
        // Returns the live list, not a copy; callers that change it change this interaction.
        return fragmentsOrderedList;
    }
    
    /**
     * Returns the messages in the interaction
     */
    public HashSet<MUSDMessage> getMessages() {
        return MUSDMessages;
    }
    
    /**
     * Returns the semantics representation of the interaction.
     */
    public InteractionGraph getGraph() {
        return graph;
    }

    /**
     * Returns the interactionFragmentKey to interactionFragment
     * containing all the elements in the fragment.
     */
    public HashMap<InteractionFragmentKey, MUSDInteractionFragment> 
            getInterKeyToInterFragments() {
        return interKeyToInterFragments;
    }

    /**
     * Returns the messages whom declared as executables.
     */
    public HashSet<MUSDMessage> getExecutableMessages() {
        return executableMessages;
    }
    
    /**
     * Returns the asserts in the diagram
     */
    public HashSet<MUSDConstraint> getConstraints() {
        return constraints;
    }

    /**
     * Return the set of variable declared inside the interaction
     */
    public HashSet<MUSDArgument> getPrivateVariables() {
        return privateVariables;
    }
    
    /**
     * Returns the identity of the given loop fragment, or -1 if it has none
     */
    public int getLoopFragmentId(MUSDCombinedFragment loopFragment) {
        // A fragment without an entry, such as a non-loop combined fragment, yields -1.
        Integer i = loopFragmentsMap.get(loopFragment);
        if(i != null)
            return i.intValue();
        
        return -1;
    }
    
    public HashMap<MUSDCombinedFragment, Integer> getLoopFragmentsMap() {
        return this.loopFragmentsMap;
    }
}
