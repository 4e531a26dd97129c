/*
 * Builds the modal UML profile in memory and, when run as a program, saves it to a file.
 * createMUSDProfile creates two enumerations and two stereotypes with their attributes and
 * defaults. It then references three metaclasses, links the stereotypes to them through extensions
 * and defines the profile last. The string constants are shared with ModalProfileUtils, which
 * looks up stereotypes, attributes and literals by these same names when reading applied values.
 */
package musd.uml;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

@SuppressWarnings("restriction")
public class ProfileModalImp extends UML2ProfileOperations {
	
	public final static String    PROFILE_NAME = "modal";

	public final static String    MODAL_STEREOTYPE_NAME = "Modes";
	public final static String    LIFELINE_MODAL_STEREOTYPE_NAME = "LifeLineModes";
	/**
	 * Each qualified name is the profile name, two colons and the stereotype name; for example,
	 * modal plus Modes gives modal::Modes. Renaming either part means updating these to match.
	 */
	public final static String    MODAL_STEREOTYPE_FULLNAME = "modal::Modes";
	public static final String    LIFELINE_MODAL_STEREOTYPE_FULLNAME = "modal::LifeLineModes";
	public final static String    TEMERATURE_ENUMERATION_NAME = "TemperatureKind";
	public final static String    EXECUTION_ENUMERATION_NAME = "ExecutionKind";
	public final static String    COLD_LITERAL_NAME = "Cold";
	public final static String    HOT_LITERAL_NAME    = "Hot";
	public final static String    MONITORED_LITERAL_NAME = "Monitored";
	public final static String    EXECUTE_LITERAL_NAME    = "Execute";
	public final static String    TEMPERATURE_PROPERTY_NAME    = "temperature";
	public final static String    EXECUTION_PROPERTY_NAME = "execution";
	public final static String    ENVIRONMENT_PROPERTY_NAME = "isEnvironment";
	public final static String    SYSTEM_PROPERTY_NAME = "isSystem";
	
	/**
	 * Base name of the saved file; main appends the UML profile extension to it.
	 */
	public final static String    PROFILE_FILE_NAME = "musdprofileV3.0"; 
	
	public static Profile createMUSDProfile() {
		org.eclipse.uml2.uml.Class  interactionMetaclass ;
		
		Profile musdProfile = createProfile(PROFILE_NAME);
			
		//Import the Boolean primitive type used by the lifeline stereotype attributes
		PrimitiveType booleanPrimitiveType = importPrimitiveType(musdProfile,"Boolean");
		
		
			
		//Create the temperature and execution enumerations
		Enumeration temperatureEnumeration = UML2AdvancedOperations.createEnumeration(musdProfile, TEMERATURE_ENUMERATION_NAME);
		// Holds the execution enumeration, whose literals are Monitored and Execute; the
		// temperature enumeration holds Cold and Hot.
		Enumeration monitorEnumeration = UML2AdvancedOperations.createEnumeration(musdProfile, EXECUTION_ENUMERATION_NAME);
		EnumerationLiteral cold = UML2AdvancedOperations.createEnumerationLiteral(temperatureEnumeration, COLD_LITERAL_NAME);
		UML2AdvancedOperations.createEnumerationLiteral(temperatureEnumeration, HOT_LITERAL_NAME);
		EnumerationLiteral monitor = UML2AdvancedOperations.createEnumerationLiteral(monitorEnumeration, MONITORED_LITERAL_NAME);
		UML2AdvancedOperations.createEnumerationLiteral(monitorEnumeration,	EXECUTE_LITERAL_NAME );
				
		Stereotype ModalStereoType    = createStereotype(musdProfile, MODAL_STEREOTYPE_NAME, false);
		Stereotype LifeLineStereoType = createStereotype(musdProfile, LIFELINE_MODAL_STEREOTYPE_NAME, false);
		
		//Add properties to the modal stereotype.
		Property temperatureProperty = UML2AdvancedOperations.createAttribute(ModalStereoType, TEMPERATURE_PROPERTY_NAME, 
				temperatureEnumeration, 1, 1);
		// Both Modes attributes are typed by the enumerations above and created with bounds 1 and
		// 1.
		Property monitoredProperty = UML2AdvancedOperations.createAttribute(ModalStereoType, EXECUTION_PROPERTY_NAME, 
				monitorEnumeration, 1, 1);
		// The defaults point at the specifications of the Cold and Monitored literals.
		// ModalProfileUtils maps both of these to false.
		temperatureProperty.setDefaultValue(cold.getSpecification());
		monitoredProperty.setDefaultValue(monitor.getSpecification());

		//Add the attributes for the LifelineModal Stereotype
		Property environmentProperty = UML2AdvancedOperations.createAttribute(LifeLineStereoType, ENVIRONMENT_PROPERTY_NAME,
				booleanPrimitiveType, 1, 1);
		Property systemProperty = UML2AdvancedOperations.createAttribute(LifeLineStereoType, SYSTEM_PROPERTY_NAME,
				booleanPrimitiveType, 1, 1);
		// Both lifeline flags default to false, matching the false that the enumeration defaults
		// yield in ModalProfileUtils.
		environmentProperty.setBooleanDefaultValue(false);
		systemProperty.setBooleanDefaultValue(false);
		

		//Interaction Fragment Metaclass
		 interactionMetaclass = referenceMetaclass(musdProfile, UMLPackage.Literals.INTERACTION_FRAGMENT.getName());					
								
		//Message Metaclass	
		org.eclipse.uml2.uml.Class  messageMetaClass = referenceMetaclass (musdProfile, UMLPackage.Literals.MESSAGE.getName());	
		
		//Life Line MetaClass
		org.eclipse.uml2.uml.Class  lifeLineMetaClass = referenceMetaclass (musdProfile, UMLPackage.Literals.LIFELINE.getName());	
		
		
		//Attach the stereotypes to their metaclasses
		createExtension(interactionMetaclass, ModalStereoType, true);
		// Modes extends both InteractionFragment and Message, so one stereotype with the same
		// temperature and execution attributes applies to either kind of element. LifeLineModes
		// applies only to lifelines.
		createExtension(messageMetaClass, ModalStereoType, true);
		createExtension(lifeLineMetaClass, LifeLineStereoType, true);

		// Runs after every stereotype, attribute and extension is in place, so the definition it
		// produces covers all of them.
		defineProfile(musdProfile);
		
		return musdProfile; 	
	}
	
	

	
	/**
	 * args[0] is the URI used to register path maps and must be supplied, or indexing throws
	 * ArrayIndexOutOfBoundsException. Both registrations happen before the profile is built.
	 */
	public static void main(String[] args){
		registerResourceFactories();
		registerPathmaps(URI.createURI(args[0]));
		
		out("Creating profile...");
		Profile modalProfile = createMUSDProfile();
		

		out("Saving profile...");
		// The target URI is relative: an empty URI plus the file name as a segment, with
		// UMLResource.PROFILE_FILE_EXTENSION appended to musdprofileV3.0.
		save(modalProfile,
				URI.createURI("").appendSegment(PROFILE_FILE_NAME).appendFileExtension(
						UMLResource.PROFILE_FILE_EXTENSION));
	}
}
