/*
 * Turns a UML value specification into an argument with a type tag, a printable value and a
 * generated name. Literal strings, naturals, booleans and integers, and opaque expressions, are
 * exact; any other specification is symbolic and uses its own name as its value. Exact names take
 * a numeric suffix from one counter shared by every instance, which initIdentValue resets to zero.
 * Equality and hashing use the value and the original name, not the generated name.
 */
package musd.compiler.lib;

import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.ValueSpecification;

public class MUSDArgument {
	public static final String STRING = "String";
	public static final String INT = "int";
	public static final String BOOLEAN = "boolean";
	public static final String VAR = "var";
	private static String EXACT = "exact";
	private static String SYMBOLIC = "symbolic";
	private boolean isExact;
	private String type;
	String stringValue;
	private  String name;
	private String originalName;
	private static int identValue;
	
	/**
	 * A specification without a name is recorded under "noName", so the generated name and equals
	 * never see null.
	 */
	public MUSDArgument(ValueSpecification val) {
		originalName = val.getName() == null ? "noName" : val.getName();
		if(val instanceof LiteralString) {
			type = STRING;
			// The value is wrapped in double quotes, so a literal hello is stored as "hello" with
			// the quotes included.
			stringValue = "\"" + val.stringValue() + "\"";
			isExact = true;
			name = buildName(originalName, isExact);
			return;
		}
		if(val instanceof LiteralUnlimitedNatural) {
			type = INT;
			stringValue = String.valueOf(((LiteralUnlimitedNatural)val).getValue());
			isExact = true;
			name = buildName(originalName, isExact);
			return;
		}
		if(val instanceof LiteralBoolean) {
			type = BOOLEAN;
			stringValue = String.valueOf(((LiteralBoolean)val).booleanValue());
			isExact = true;
			name = buildName(originalName, isExact);
			return;
		}
		
		if(val instanceof LiteralInteger) {
			type = INT;
			stringValue = String.valueOf(((LiteralInteger)val).integerValue());
			isExact = true;
			name = buildName(originalName, isExact);
			return;
		}
		
		if(val instanceof OpaqueExpression) {
			type = VAR;
			OpaqueExpression exp = (OpaqueExpression)val;
			// Only the first body of the opaque expression is kept, and it is treated as an exact
			// var.
			stringValue = exp.getBodies().get(0);
			isExact = true;
			name = buildName(originalName, isExact);
			return;
		}
		isExact = false;
		name = buildName(originalName, isExact);
		type = VAR;
		stringValue = originalName;
		
		
		
	}
	/**
	 * For original name x with the counter at 3, an exact argument gets exact_x3 and the counter
	 * moves to 4. A symbolic one gets symbolic_x and leaves the counter alone.
	 */
	private String buildName(String name, boolean isExact) {
		String type = isExact? EXACT : SYMBOLIC;
		String str = type + "_"+ name;
		if(isExact) {
			str += identValue++;
		}
		return str;
	}
	
	/**
	 * Hashes on the value alone. Arguments that equals accepts share a value, so they hash alike.
	 */
	public int hashCode() {
		return stringValue.hashCode();
	}
	
	public String getType() {
		return type;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	public boolean isExact() {
		return isExact;
	}
	public String getOriginalName() {
		return originalName;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * The generated name and the exact flag are ignored, so two exact arguments that differ only
	 * in their counter suffix compare equal.
	 */
	public boolean equals(Object o) {
		MUSDArgument arg = (MUSDArgument) o;
		if(arg.originalName.equals(this.originalName) && arg.stringValue.equals(this.stringValue) && arg.type.equals(this.type)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gives the same type tag the constructor would choose, without building an argument or moving
	 * the counter.
	 */
	public static String getValueSpecificationType(ValueSpecification val) {
		if(val instanceof LiteralString) {
			return STRING;
		}
		if(val instanceof LiteralUnlimitedNatural) {

			return INT;
		}
		if(val instanceof LiteralBoolean) {

			return BOOLEAN;
		}
		
		if(val instanceof LiteralInteger) {

			return INT;
		}
		
		if(val instanceof OpaqueExpression) {

			return VAR;
		}
		return VAR;
	}
	public static void initIdentValue() {
		identValue = 0;
	}

	
}
