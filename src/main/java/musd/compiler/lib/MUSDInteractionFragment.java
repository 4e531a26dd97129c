package musd.compiler.lib;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;

/**
 * This is the base model-element that represents an
 * UML interaction fragment (i.e. constraint, message,
 * combined fragment, gurad, etc..).
 */
public class MUSDInteractionFragment {
    /* The name of the fragment */
    protected String name;
    
    /* The kind of the fragment */
    protected int type;
    
    /* Whenther the fragment is immediate */
    protected boolean isImmediate;
    
    /* The lifelines that the fragment covers */
    protected ArrayList<MUSDLifeLine> coveredLifeLines;
    
    /**
     * Constructor
     * 
     * @param fragment
     */
    public MUSDInteractionFragment(InteractionFragment fragment) {
        /* Initiate cosidnering the name for the object */
        name = (fragment.getName() != null) ? fragment.getName() : "";
        /* Initiate the "converd" array with a standard array list object */
        coveredLifeLines = new ArrayList<MUSDLifeLine>();
        /* Append all the covered relations to the */
        Iterator it = fragment.getCovereds().iterator();
        // Covered lifelines keep the order of getCovereds(); each gets a new MUSDLifeLine, matched
        // to others by equals.
        while(it.hasNext()) {
            coveredLifeLines.add(new MUSDLifeLine((Lifeline)it.next()));
        }
    }
    
    /**
     * Constructor
     * 
     * @param name
     * 
     * This constructor is used to initialize 
     * interaction fragments object ONLY when
     * their corresponding fragment doesn't
     * exists (strange!)
     */
    public MUSDInteractionFragment(String name, EList lifeLines) {
        // A null name is stored as an empty string, so getName never returns null from this
        // constructor.
        this.name = (name != null) ? name: "";
        coveredLifeLines = new ArrayList<MUSDLifeLine>();
        Iterator it = lifeLines.iterator();
        while(it.hasNext()) {
            coveredLifeLines.add(new MUSDLifeLine((Lifeline)it.next()));
        }
    }
    
    /**
     * Constructor
     */
    public MUSDInteractionFragment() {
        
    }
    
    /**
     * Returns the covered lifelines at the interaction fragment
     */
    public ArrayList<MUSDLifeLine> getCoveredLines() {
        return coveredLifeLines;
    }
    
    /**
     * Returns the name of the interaction fragment
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Returns the type of the interaction fragment
     */
    public int getType() {
        return this.type;
    }
    
    /**
     * Returns the number of the covered lifelines
     */
    public int getNumberOfLifeLines() {
        // Counts entries in the covered list, which may hold equal lifelines more than once if the
        // model covers them twice.
        return coveredLifeLines.size();
    }
    
    /* 
     * Returns true if the interaction fragment can be executed
     * immediatly, otherwise false
     */
    public boolean isImmediate() {
        return isImmediate;
    }

}
