package musd.compiler.lib;

import musd.uml.ModalProfileUtils;

import org.eclipse.uml2.uml.Lifeline;

/**
 * This is the representation, the lifeline objects inside
 * an UML interaction.
 */
public class MUSDLifeLine {
    /* 'env' is the represents name used to represents */
    public static final String ENV = "env";
    
    /* The name of the lifelines */
    private String name;
    
    /* The name itself of what is being represented */
    private String represents;
    
    /* The type of what is being represented */
    private String representsType;
    
    /* Is lifeline represents environment, if so the represents is 'env' */
    private boolean isEnv;
    
    /* Whether the lifeline represents the system */
    private boolean isStatic;
    
    /**
     * Constructor
     * 
     * @param line
     */
    public MUSDLifeLine(Lifeline line) {
        // Falls back to the represented element's name when the lifeline has no name.
        name = (line.getName() != null) ? line.getName() : line.getRepresents().getName();
        isStatic = ModalProfileUtils.isSystem(line);
        isEnv = ModalProfileUtils.isEnvironment(line);
        represents = line.getRepresents().getType().getName();
        // Environment lifelines report "env" as their type, so all environment lines compare equal
        // by type in message equality.
        representsType = (isEnv) ? ENV : line.getRepresents().getType().getName();
    }
    
    /**
     * Returns true is the represents is static
     */
    public boolean isStatic() {
        return (isStatic);
    }
    
    /**
     * Returns true if it represents the environment
     */
    public boolean isEnv() {
        return(isEnv);
    }
    
    /**
     * Returns the name of the element
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns what it represents
     */
    public String getRepresents() {
        return represents;
    }
    
    /**
     * Returns the type of <b>represents</b> .
     * Note that in many cases the name of the type
     * actually override the name field :P
     */
    public String getRepresentsType() {
        return representsType;
    }
    
    @Override
    public int hashCode() {
        // The hash uses the name only, consistent with equals, which also needs the name to match.
        return this.name.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        // Casts without a type check; comparing with a non-lifeline throws ClassCastException, and
        // null throws NullPointerException.
        MUSDLifeLine line = (MUSDLifeLine)o;
        if(this.isStatic == line.isStatic && this.isEnv == line.isEnv && this.name.equals(line.getName())) {
            return true;
        }
        return false;
    }
}
