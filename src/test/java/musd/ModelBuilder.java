/*
 * Builds small UML interactions in memory so tests can feed them to the compiler without a model
 * file. The static block registers the UML resource factory and pathmaps, builds the modal profile
 * once and looks up its two stereotypes. Each builder holds a model in its own resource with that
 * profile applied, a collaboration that owns the interactions and the attributes lifelines
 * represent, and a current interaction. Lines must be created before the messages that join them,
 * and newInteraction redirects every later element. Each element this class creates gets its
 * stereotype values through mode.
 */
package musd;

import musd.uml.ProfileModalImp;
import musd.uml.UML2AdvancedOperations;
import musd.uml.UML2ProfileOperations;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.CombinedFragment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Expression;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionConstraint;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.InteractionOperand;
import org.eclipse.uml2.uml.InteractionOperatorKind;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ReceiveOperationEvent;
import org.eclipse.uml2.uml.SendOperationEvent;
import org.eclipse.uml2.uml.StateInvariant;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Builds small models in memory for the tests: interactions owned by a collaboration, with the
 * modal profile from ProfileModalImp applied to every lifeline and fragment.
 */
public class ModelBuilder {

	/**
	 * Shared by every builder and applied to each new model, so all stereotype lookups below refer
	 * to this one profile instance.
	 */
	public static final Profile PROFILE;
	private static final Stereotype MODES;
	private static final Stereotype LIFELINE_MODES;

	static {
		// Registration comes first so that loads of the pathmap URIs, as importPrimitiveType and
		// referenceMetaclass do, can resolve against the resources jar.
		UML2AdvancedOperations.registerResourceFactories();
		UML2ProfileOperations.registerPathmaps(URI.createURI(ProgramRunner.RESOURCES_JAR_URI));
		PROFILE = ProfileModalImp.createMUSDProfile();
		// getOwnedStereotype yields null for an unknown name, so these two names must match the
		// stereotypes ProfileModalImp creates.
		MODES = PROFILE.getOwnedStereotype("Modes");
		LIFELINE_MODES = PROFILE.getOwnedStereotype("LifeLineModes");
	}

	/**
	 * A new model per builder, so tests do not see each other's types or interactions.
	 */
	public final Model model = UML2AdvancedOperations.createModel("test");
	private final Collaboration owner;
	public Interaction interaction;

	public ModelBuilder(String interactionName) {
		// UML2 keeps stereotype applications as roots of the element's resource, so the model
		// needs a resource before any stereotype is applied; this resource is made from the
		// factory directly and so is outside the shared resource set.
		UMLResource.Factory.INSTANCE.createResource(URI.createURI("test.uml")).getContents().add(model);
		model.applyProfile(PROFILE);
		// The collaboration owns every interaction built here and one attribute per lifeline,
		// which the lifeline represents.
		owner = (Collaboration) model.createPackagedElement("Owner", UMLPackage.Literals.COLLABORATION);
		newInteraction(interactionName);
	}

	/** Starts another interaction of the same owner; the next elements go into it. */
	public Interaction newInteraction(String name) {
		interaction = (Interaction) owner.createOwnedBehavior(name, UMLPackage.Literals.INTERACTION);
		return interaction;
	}

	/**
	 * Returns the model's type of that name or creates a non-abstract class, so repeated names
	 * share one type; "int", for example, becomes a class named int, not a primitive type.
	 */
	public Type type(String name) {
		Type type = model.getOwnedType(name);
		return type != null ? type : model.createOwnedClass(name, false);
	}

	/**
	 * Each lifeline represents a new owner attribute typed by a class from type(), which call
	 * later relies on to find the receiver's operations; the LifeLineModes environment and system
	 * flags are then set.
	 */
	public Lifeline line(String name, String type, boolean isEnvironment, boolean isSystem) {
		Lifeline line = interaction.createLifeline(name);
		line.setRepresents(owner.createOwnedAttribute(name, type(type)));
		// The stereotype may already be on the lifeline, and applying it twice is avoided by this
		// check.
		if (!line.isStereotypeApplied(LIFELINE_MODES))
			line.applyStereotype(LIFELINE_MODES);
		line.setValue(LIFELINE_MODES, ProfileModalImp.ENVIRONMENT_PROPERTY_NAME, isEnvironment);
		line.setValue(LIFELINE_MODES, ProfileModalImp.SYSTEM_PROPERTY_NAME, isSystem);
		return line;
	}

	/**
	 * Applies the Modes stereotype with the given values; in a model that applies the profile,
	 * UML2 has already applied it to a new element, since the extension is required.
	 */
	public static <T extends Element> T mode(T element, boolean hot, boolean execute) {
		// Same guard as in line: apply Modes only when it is not on the element yet.
		if (!element.isStereotypeApplied(MODES))
			element.applyStereotype(MODES);
		// The literal is looked up by name on every call: hot picks "Hot" and otherwise "Cold";
		// execute picks "Execute" and otherwise "Monitored".
		element.setValue(MODES, ProfileModalImp.TEMPERATURE_PROPERTY_NAME,
				((Enumeration) PROFILE.getOwnedType("TemperatureKind")).getOwnedLiteral(hot ? "Hot" : "Cold"));
		element.setValue(MODES, ProfileModalImp.EXECUTION_PROPERTY_NAME,
				((Enumeration) PROFILE.getOwnedType("ExecutionKind")).getOwnedLiteral(execute ? "Execute" : "Monitored"));
		return element;
	}

	/** An operation of the class, with parameters of the named types (created as classes). */
	public Operation operation(String className, String name, String returnType, String... parameterTypes) {
		// Parameters are named by position, so types {"int", "int"} give p0:int and p1:int.
		EList<String> names = new BasicEList<String>();
		EList<Type> types = new BasicEList<Type>();
		for (int i = 0; i < parameterTypes.length; i++) {
			names.add("p" + i);
			types.add(type(parameterTypes[i]));
		}
		// The named class must be a Class; a name already used for another kind of type fails this
		// cast. A null return type leaves the operation without a result.
		return ((org.eclipse.uml2.uml.Class) type(className)).createOwnedOperation(name, names, types,
				returnType == null ? null : type(returnType));
	}

	/**
	 * A synchronous call of the receiver's operation, made with int parameters on first use.
	 * An argument that is a number is exact, any other is a symbolic expression of that name.
	 */
	public Message call(Element container, String name, Lifeline from, Lifeline to, boolean hot, boolean execute,
			String... args) {
		// The receiver is the class of the attribute the target lifeline represents, as line() set
		// up.
		org.eclipse.uml2.uml.Class receiver = (org.eclipse.uml2.uml.Class) to.getRepresents().getType();
		// With null parameter lists the lookup matches by name only, so a later call of the same
		// name reuses the first operation whatever its argument count.
		Operation operation = receiver.getOwnedOperation(name, null, null);
		if (operation == null) {
			String[] types = new String[args.length];
			// Each parameter gets the class named "int"; call(..., "s", c, d, ..., "x") thus
			// creates s(p0:int) on D.
			java.util.Arrays.fill(types, "int");
			operation = operation(receiver.getName(), name, null, types);
		}
		return message(container, name, MessageSort.SYNCH_CALL_LITERAL, operation, from, to, hot, execute, args);
	}

	public Message message(Element container, String name, MessageSort sort, Operation operation, Lifeline from,
			Lifeline to, boolean hot, boolean execute, String... args) {
		// The message belongs to the current interaction even when its occurrences go into an
		// operand.
		Message message = mode(interaction.createMessage(name), hot, execute);
		message.setMessageSort(sort);
		// Send is created before receive, so within the container's fragments the send occurrence
		// comes first; each covers only its own lifeline.
		MessageOccurrenceSpecification send = (MessageOccurrenceSpecification) fragment(container, name + "Send",
				UMLPackage.Literals.MESSAGE_OCCURRENCE_SPECIFICATION, hot, execute, from);
		MessageOccurrenceSpecification receive = (MessageOccurrenceSpecification) fragment(container, name + "Receive",
				UMLPackage.Literals.MESSAGE_OCCURRENCE_SPECIFICATION, hot, execute, to);
		// With a null operation the occurrences get no events.
		if (operation != null) {
			// The events are unnamed packaged elements of the model, one pair per message.
			SendOperationEvent sendEvent = (SendOperationEvent) model.createPackagedElement(null,
					UMLPackage.Literals.SEND_OPERATION_EVENT);
			sendEvent.setOperation(operation);
			send.setEvent(sendEvent);
			ReceiveOperationEvent receiveEvent = (ReceiveOperationEvent) model.createPackagedElement(null,
					UMLPackage.Literals.RECEIVE_OPERATION_EVENT);
			receiveEvent.setOperation(operation);
			receive.setEvent(receiveEvent);
		}
		// Occurrences and message refer to each other in both directions.
		send.setMessage(message);
		receive.setMessage(message);
		message.setSendEvent(send);
		message.setReceiveEvent(receive);
		for (int i = 0; i < args.length; i++) {
			// An optional minus and digits make a LiteralInteger named "a" plus the index ("-5" as
			// first argument gives a0 = -5); anything else, such as "x", becomes an Expression
			// named and symbolised "x". Digits beyond int range make parseInt throw.
			if (args[i].matches("-?\\d+"))
				((LiteralInteger) message.createArgument("a" + i, type("int"), UMLPackage.Literals.LITERAL_INTEGER))
						.setValue(Integer.parseInt(args[i]));
			else
				((Expression) message.createArgument(args[i], type("int"), UMLPackage.Literals.EXPRESSION)).setSymbol(args[i]);
		}
		return message;
	}

	/**
	 * The invariant is a cold, monitored fragment named "invariant" covering one lifeline; its
	 * constraint holds an OpaqueExpression with the bodies in the order given.
	 */
	public StateInvariant invariant(Element container, Lifeline line, boolean hot, String... bodies) {
		StateInvariant invariant = (StateInvariant) fragment(container, "invariant",
				UMLPackage.Literals.STATE_INVARIANT, hot, false, line);
		OpaqueExpression expression = (OpaqueExpression) invariant.createInvariant(null).createSpecification(null,
				null, UMLPackage.Literals.OPAQUE_EXPRESSION);
		for (int i = 0; i < bodies.length; i++)
			expression.getBodies().add(bodies[i]);
		return invariant;
	}

	/**
	 * The fragment is named after the operator, for example "alt", is cold and monitored, and
	 * covers the given lifelines.
	 */
	public CombinedFragment combined(Element container, InteractionOperatorKind kind, Lifeline... lines) {
		CombinedFragment combined = (CombinedFragment) fragment(container, kind.getName(),
				UMLPackage.Literals.COMBINED_FRAGMENT, false, false, lines);
		combined.setInteractionOperator(kind);
		return combined;
	}

	/**
	 * An operand whose guard holds the body as an expression, or, with a null body, the minint
	 * value (none when negative).
	 */
	public InteractionOperand operand(CombinedFragment combined, String guardName, String body, int minint) {
		// Covereds are copied at creation, so lifelines added to the combined fragment later are
		// not on this operand.
		InteractionOperand operand = mode(combined.createOperand(null), false, false);
		operand.getCovereds().addAll(combined.getCovereds());
		InteractionConstraint guard = operand.createGuard(guardName);
		// A body gives an Expression whose operand is an OpaqueExpression holding the text;
		// without a body, minint -1 leaves the guard with no specification at all.
		if (body != null)
			((OpaqueExpression) ((Expression) guard.createSpecification(null, null, UMLPackage.Literals.EXPRESSION))
					.createOperand(null, null, UMLPackage.Literals.OPAQUE_EXPRESSION)).getBodies().add(body);
		else if (minint >= 0)
			((LiteralInteger) guard.createMinint(null, null, UMLPackage.Literals.LITERAL_INTEGER)).setValue(minint);
		return operand;
	}

	/**
	 * The container must be an Interaction or an InteractionOperand; anything else fails the cast
	 * in the second branch.
	 */
	private static InteractionFragment fragment(Element container, String name, EClass type, boolean hot,
			boolean execute, Lifeline... lines) {
		InteractionFragment fragment = container instanceof Interaction
				? ((Interaction) container).createFragment(name, type)
				: ((InteractionOperand) container).createFragment(name, type);
		fragment.getCovereds().addAll(java.util.Arrays.asList(lines));
		return mode(fragment, hot, execute);
	}
}
