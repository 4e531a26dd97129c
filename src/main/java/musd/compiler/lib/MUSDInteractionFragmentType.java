package musd.compiler.lib;

/**
 * This is enumeration that represents the various kinds
 * of un=derlying interaction fragments.
 */
public class MUSDInteractionFragmentType {
    // Represents a message sent between two lifelines
    public static final int MESSAGE = 0;
    // Represents an invariant specified at one or more lifelines
    public static final int CONSTRAINT = 1;
    // A combined fragment is literally a compicate structure inneide the diagram 
    public static final int COMBINED = 2;
    // Relvant only for internal usage. 
    public static final int GUARD = 3;
    // Relvant only for internal usage. 
    public static final int OPERAND = 4;
    // An alternative combined fragment (if-else) is a special kind of combined fragment
    public static final int ALT = 5;
    // Loop combined fragment is a special kind of combined fragment 
    public static final int LOOP = 6;
    // Represents the entier interaction
    public static final int INTERACTION = 7;

}
