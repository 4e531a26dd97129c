/*
 * Reads the values of the modal profile's stereotypes from UML elements and reduces them to
 * booleans. Each method looks up the applied stereotype by its qualified name and throws
 * IllegalArgumentException if the stereotype is absent. It then finds the attribute by name, where
 * the null type argument means any type, and reads the stored value through UML2ProfileOperations.
 */
package musd.uml;

import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

public class ModalProfileUtils {

	/**
	 * Returns true only when the execution literal is named Execute. Monitored, which is the
	 * profile's default, or any other name gives false. The stored value is cast to
	 * EnumerationLiteral, so a value of another type throws ClassCastException.
	 */
	public static boolean getExecutionBooleanValue(NamedElement element){
		Stereotype stereo = element.getAppliedStereotype(ProfileModalImp.MODAL_STEREOTYPE_FULLNAME);
		if ( stereo == null ) throw new IllegalArgumentException("Element Does Not Contain the "+ProfileModalImp.MODAL_STEREOTYPE_FULLNAME+" Stereotype.");
		Property executionPropery = stereo.getAttribute(ProfileModalImp.EXECUTION_PROPERTY_NAME, null);
		EnumerationLiteral el = (EnumerationLiteral)UML2ProfileOperations.getStereotypePropertyValue(element, stereo, executionPropery); 
		if ( el.getName().equals(ProfileModalImp.EXECUTE_LITERAL_NAME)) return true; 
		return false;
	}
	
	/**
	 * Uses the same lookup as the execution reader, but here true means the temperature literal is
	 * Hot. Cold gives false.
	 */
	public static boolean getTemperatureBooleanValue(NamedElement element){
		Stereotype stereo = element.getAppliedStereotype(ProfileModalImp.MODAL_STEREOTYPE_FULLNAME);
		if ( stereo == null ) throw new IllegalArgumentException("Element:"+element.getName()+"Does Not Contain the "+ProfileModalImp.MODAL_STEREOTYPE_FULLNAME+" Stereotype.");
		Property temperatureProperty = stereo.getAttribute(ProfileModalImp.TEMPERATURE_PROPERTY_NAME, null);
		EnumerationLiteral el = (EnumerationLiteral)UML2ProfileOperations.getStereotypePropertyValue(element, stereo, temperatureProperty); 
		if ( el.getName().equals(ProfileModalImp.HOT_LITERAL_NAME)) return true; 
		return false;
	}
	
	/**
	 * The Boolean read from isSystem is unboxed on return. The error message names both the
	 * lifeline and its enclosing interaction.
	 */
	public static boolean isSystem(Lifeline line){
		Stereotype stereo = line.getAppliedStereotype(ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME);
		if ( stereo == null ) throw new IllegalArgumentException("Element "+line.getName()+" in interaction: "+line.getInteraction().getName()+" Does Not Contain the "+ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME+" Stereotype.");
		Property systemProperty = stereo.getAttribute(ProfileModalImp.SYSTEM_PROPERTY_NAME, null);
		return (Boolean)UML2ProfileOperations.getStereotypePropertyValue(line, stereo, systemProperty);
	}
	
	/**
	 * Mirrors isSystem but reads isEnvironment. The two flags are separate attributes, so a
	 * lifeline can have both set to true or both set to false.
	 */
	public static boolean isEnvironment(Lifeline line){
		Stereotype stereo = line.getAppliedStereotype(ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME);
		if ( stereo == null ) throw new IllegalArgumentException("Element Does Not Contain the "+ProfileModalImp.LIFELINE_MODAL_STEREOTYPE_FULLNAME+" Stereotype.");
		Property envProperty = stereo.getAttribute(ProfileModalImp.ENVIRONMENT_PROPERTY_NAME, null);
		return (Boolean)UML2ProfileOperations.getStereotypePropertyValue(line, stereo, envProperty);
	}

}
