package musd.uml;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Static helpers over the UML2 API for creating, loading and saving models outside Eclipse.
 * All resources live in one resource set, so a loaded model, the profile it applies and the UML
 * libraries resolve against each other.
 */
public class UML2AdvancedOperations {

	/**
	 * The resource set shared by every load and save.
	 */
	protected static final ResourceSet RESOURCE_SET = new ResourceSetImpl();

	/**
	 * Registers the UML package and the factory for ".uml" files, which a stand alone
	 * application has to do before loading or saving any model.
	 */
	public static void registerResourceFactories() {
		// Registering the package under its namespace URI lets the shared set read ".uml" content
		// without the Eclipse plugin registry; loads before this call cannot resolve UML objects.
		RESOURCE_SET.getPackageRegistry().put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
		RESOURCE_SET.getResourceFactoryRegistry().getExtensionToFactoryMap().put(
				UMLResource.FILE_EXTENSION, UMLResource.Factory.INSTANCE);
	}

	public static Model createModel(String name) {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName(name);
		return model;
	}

	/**
	 * Loads the resource at uri into the shared resource set.
	 * @return the package at the root of the resource, or null if it holds none.
	 */
	public static Package load(URI uri) {
		// With loadOnDemand set, a second call with the same URI returns the resource already in
		// the set instead of reading the file again.
		Resource resource = RESOURCE_SET.getResource(uri, true);
		// Any subtype of Package matches, so a Model or Profile root is returned too; the first
		// match in content order wins.
		return (Package) EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.PACKAGE);
	}

	/**
	 * Saves the package as the only root of a new resource at uri.
	 */
	public static void save(Package pack, URI uri) {
		Resource resource = RESOURCE_SET.createResource(uri);
		// Adding to the contents moves pack out of any resource or container that held it before.
		resource.getContents().add(pack);
		try {
			resource.save(null);
		} catch (IOException e) {
			// The IOException is wrapped unchecked, keeping it as the cause, so callers need no
			// throws clause.
			throw new RuntimeException("Could not save " + uri + ": " + e.getMessage(), e);
		}
	}

	public static void out(String message) {
		System.out.println(message);
	}

	public static Enumeration createEnumeration(Package pack, String name) {
		return pack.createOwnedEnumeration(name);
	}

	public static EnumerationLiteral createEnumerationLiteral(Enumeration enumeration, String name) {
		return enumeration.createOwnedLiteral(name);
	}

	/**
	 * Adds an attribute with the multiplicity lower..upper to the class.
	 */
	public static Property createAttribute(org.eclipse.uml2.uml.Class clazz, String name, Type type,
			int lower, int upper) {
		return clazz.createOwnedAttribute(name, type, lower, upper);
	}
}
