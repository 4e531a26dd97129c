/*
 * Builds lines of the MUSDMethods class: its opening header and integer constant declarations,
 * each made from a name part and a value part joined by the caller.
 */
package musd.compiler.stringutils;

/*
 * Generates strings for MUSDMethods.java
 */
public class MethodsConstantsStringGen {

	
	public static String generateMUSDMethodsClass() {
		
		return ("public class MUSDMethods\n{\n");
	}
	
	/**
	 * Returns the declaration without value or semicolon; generateMethodForMethodsClass completes
	 * it, so "A", "B", "m" and 5 give "A_B_m = 5;".
	 */
	public static String generateMethodConstForMethodsClass(String senderType,String recieverType,String methodName) {
		StringBuffer str = new StringBuffer(60);
		str.append("\tfinal static public int ").append(senderType).append("_").append(recieverType);
		str.append("_").append(methodName);
		return  str.toString();
	}
	
	public static String generateMethodForMethodsClass(String constantString,int constant) {
		StringBuffer str = new StringBuffer(60);
		
		str.append(constantString).append(" = ").append(constant).append(";\n");

		
		return str.toString();
		
	}
	
	

}
