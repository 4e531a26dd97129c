package musd.uml;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Static helpers for building a profile and reading stereotype values, on top of the model
 * operations.
 */
public class UML2ProfileOperations extends UML2AdvancedOperations {

	/**
	 * Maps the UML2 libraries, metamodels and profiles pathmaps to the folders "libraries/",
	 * "metamodels/" and "profiles/" under resourcesUri, the root of the UML2 resources jar
	 * (for example "jar:file:target/lib/org.eclipse.uml2.uml.resources-3.1.0.v201005031530.jar!/").
	 */
	public static void registerPathmaps(URI resourcesUri) {
		// The appended empty segment gives a trailing "/", so the whole pathmap folder maps onto
		// the jar folder as a prefix. URI_MAP is static, so this affects every resource set in the
		// JVM.
		URIConverter.URI_MAP.put(URI.createURI(UMLResource.LIBRARIES_PATHMAP),
				resourcesUri.appendSegment("libraries").appendSegment(""));
		URIConverter.URI_MAP.put(URI.createURI(UMLResource.METAMODELS_PATHMAP),
				resourcesUri.appendSegment("metamodels").appendSegment(""));
		URIConverter.URI_MAP.put(URI.createURI(UMLResource.PROFILES_PATHMAP),
				resourcesUri.appendSegment("profiles").appendSegment(""));
	}

	public static Profile createProfile(String name) {
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName(name);
		return profile;
	}

	/**
	 * Imports the named type of the UML primitive types library into pack.
	 */
	public static PrimitiveType importPrimitiveType(Package pack, String name) {
		// The library is loaded into the shared set on the first call only; later calls reuse it.
		// The name must match a type the library owns.
		Model library = (Model) load(URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI));
		PrimitiveType primitiveType = (PrimitiveType) library.getOwnedType(name);
		pack.createElementImport(primitiveType);
		return primitiveType;
	}

	public static Stereotype createStereotype(Profile profile, String name, boolean isAbstract) {
		return profile.createOwnedStereotype(name, isAbstract);
	}

	/**
	 * Makes the profile reference the named metaclass of the UML metamodel.
	 * @return the referenced metaclass
	 */
	public static org.eclipse.uml2.uml.Class referenceMetaclass(Profile profile, String name) {
		// The metamodel is also loaded once. The name must match a class it owns.
		Model metamodel = (Model) load(URI.createURI(UMLResource.UML_METAMODEL_URI));
		org.eclipse.uml2.uml.Class metaclass = (org.eclipse.uml2.uml.Class) metamodel.getOwnedType(name);
		// Extensions made later with createExtension extend this referenced metaclass.
		profile.createMetaclassReference(metaclass);
		return metaclass;
	}

	public static Extension createExtension(org.eclipse.uml2.uml.Class metaclass, Stereotype stereotype,
			boolean isRequired) {
		return stereotype.createExtension(metaclass, isRequired);
	}

	public static void defineProfile(Profile profile) {
		// Call this after every stereotype and extension is created and before the profile is
		// applied; changes made afterwards are not part of the definition until it is defined
		// again.
		profile.define();
	}

	/**
	 * @return the value of the stereotype's property on the element: an EnumerationLiteral for an
	 * enumeration typed property, a Boolean or String for a primitive one.
	 */
	public static Object getStereotypePropertyValue(Element element, Stereotype stereotype, Property property) {
		return element.getValue(stereotype, property.getName());
	}
}
