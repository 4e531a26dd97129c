package musd.compiler.lib;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * This is the model element that represent an UML message.
 */
public class MUSDMessage extends MUSDInteractionFragment {
    private boolean isConstructor;
    
    private MUSDLifeLine sender;
    private MUSDLifeLine receiver;
    
    private MessageOccurrenceSpecification sendPoint;
    private MessageOccurrenceSpecification receivePoint;
  
    private String returnType;
    
    private ArrayList<MUSDArgument> arguments;
    private ArrayList<String> argumentTypes;
    
    
    public MUSDMessage(Message mes) {
        isImmediate = false;
        sendPoint = ((MessageOccurrenceSpecification)mes.getSendEvent());
        receivePoint = ((MessageOccurrenceSpecification)mes.getReceiveEvent());
        // Only the first covered lifeline of each occurrence is used as sender or receiver.
        sender = new MUSDLifeLine(sendPoint.getCovereds().get(0));
        receiver = new MUSDLifeLine(receivePoint.getCovereds().get(0));
        arguments = initArguments(mes.getArguments());
        type = MUSDInteractionFragmentType.MESSAGE;
        // Must run after sender and receiver are set, since it reads both.
        initCoverdsLifeLines();
        
        // Create messages take the receiver's type as return type and derive argument types from
        // the message's own elements.
        if(mes.getMessageSort().getValue() == MessageSort.CREATE_MESSAGE) {
            name = mes.getName();
            isConstructor = true;
            returnType = receiver.getRepresentsType();
            argumentTypes = initArgumentsTypes(mes.getOwnedElements());
            
        } else {
            isConstructor = false;
            // Non-create messages must have an Operation as signature.
            Operation operation = (Operation)mes.getSignature();
            name = operation.getName();
            if(operation.getReturnResult() != null && 
                    operation.getReturnResult().getType() != null)
                returnType = operation.getReturnResult().getType().getName();
            argumentTypes = initArgumentsTypes(operation);
        }
    }
    
    /**
     * Initialize the arguments types of a construtor message
     * 
     * @param list
     * @return
     */
    private ArrayList<String> initArgumentsTypes(EList list) {
        ArrayList<String> arr = new ArrayList<String>();
        Iterator it = list.iterator();
        
        while(it.hasNext()) {
            ValueSpecification val = (ValueSpecification)it.next();
            
            if(val.getType() != null) {
               arr.add(val.getType().getName());
            } else {
                arr.add(MUSDArgument.getValueSpecificationType(val));
            }
        }
        
        return arr;
    }
    
    /**
     * Initialize the arguments types of a normal message
     * 
     * @param operation
     * @return
     */
    private ArrayList<String> initArgumentsTypes(Operation operation) {
        ArrayList<String> arr = new ArrayList<String>();
        Parameter par;
        
        Iterator it = operation.getOwnedParameters().iterator();
        
        while(it.hasNext()) {
            par = (Parameter)it.next();
            // Return parameters are excluded, so the list holds only the operation's input types
            // in order.
            if(par.getDirection() != ParameterDirectionKind.RETURN_LITERAL) {
                arr.add(par.getType().getName());
            }
        }
        
        return arr;
    }
    
    /**
     * Initialize the arguments of the message 
     * 
     * @param args
     * @return
     */
    private ArrayList<MUSDArgument> initArguments(EList args) {
        Iterator it = args.iterator();
        ArrayList<MUSDArgument> arr = new ArrayList<MUSDArgument>();
        
        while(it.hasNext()) {
            arr.add(new MUSDArgument((ValueSpecification)it.next()));
        }

        return arr;
    }
    
    /**
     * Returns true if the given return types a equal,
     * otherwise false
     * 
     * @param res1
     * @param res2
     * @return
     */
    private boolean returnTypeEqual(String res1, String res2) {
        
        // Two missing return types are equal, e.g. two void operations.
        if(res1 == null && res2 == null) {
            return true;
        }  else if(res1 == null && res2 != null) {
            return false;
        } else if(res2 == null && res1 != null) {
            return false;
        } else {
            return res1.equals(res2);
        }
    }
    
    /**
     * Returns true if the given types of the parameters
     * are equal, otherwise false
     * 
     * @param parametersType1
     * @param parametersType2
     * @return
     */
    private boolean paramsTypeEqual(ArrayList<String> parametersType1, ArrayList<String> parametersType2) {
        // If parameters size are not equal -> not equal
        if(parametersType1.size() != parametersType2.size()) {
            return false;
        }
        
        Iterator<String> it1 = parametersType1.iterator();
        Iterator<String> it2 = parametersType2.iterator();
        
        while(it1.hasNext()) {
            if(!it1.next().equals(it2.next())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Return true if if the given parameters values are 'exact'
     * and also equal, otherwise false. 
     * An exact paramter simply means that this parameter can be
     * acctually determained while compiling.
     * 
     * @param args1
     * @param args2
     * @return
     */
    private boolean exactParamsValueEqual(ArrayList<MUSDArgument> args1, ArrayList<MUSDArgument> args2) {
        if(args1.size() != args2.size()) {
            return false;
        }
        
        Iterator<MUSDArgument> it1 = args1.iterator();
        Iterator<MUSDArgument> it2 = args2.iterator();
        
        while(it1.hasNext()) {
            MUSDArgument arg1 = it1.next();
            MUSDArgument arg2 = it2.next();
            
            // Voacacus case
            if(arg1.isExact() == false && arg2.isExact() == false) {
                continue;
            }
            
            if(arg1.isExact() && !arg2.isExact()) {
                return false;
            }
            
            if(arg2.isExact() && !arg1.isExact()) {
                return false;
            }
            
            if(!arg1.equals(arg2)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Initializes the messages cover lifelines.
     * It should be called ONLY WHEN send point and receive
     * point has been initialized.
     */
    private void initCoverdsLifeLines() {
        coveredLifeLines = new ArrayList<MUSDLifeLine>();
        coveredLifeLines.add(sender);
        // A self message covers one lifeline, not the same line twice.
        if(!sender.equals(receiver)) {
            coveredLifeLines.add(receiver);
        }
    }
    
    /**
     * Compares two messages by their names,
     * parama type, arguments etc... but NOT by their 
     * location in the model ;) 
     * 
     * @param o
     * @return
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof MUSDMessage))
            return false;
        
        MUSDMessage mes = (MUSDMessage)o;
        
        // Equals if and only if:
        // 1) Same name
        // 2) Send is equal by represents type
        // 3) Receive is equal  by represents type
        // 4) Same kind (i.e. either constructor or non-constructor)
        // 5) same return type
        // 6) Send same param types (size and corresponding types)
        // 7) Exact same arguments
        
        if(name.equals(mes.name) && 
           sender.getRepresentsType().equals(mes.sender.getRepresentsType()) &&
           receiver.getRepresentsType().equals(mes.receiver.getRepresentsType()) &&
           this.isConstructor == mes.isConstructor &&
           returnTypeEqual(returnType, mes.returnType) &&
           paramsTypeEqual(argumentTypes, mes.getArgumentsTypes()) &&
           exactParamsValueEqual(arguments, mes.getArguments())) {
            
            return true;
        }
       
        return false;
    }
    
    public ArrayList<MUSDArgument> getArguments() {
        return arguments;
    }
    
    /** Return the types of the arguments */
    public ArrayList<String> getArgumentsTypes() {
        return argumentTypes;
    }
    
    public MessageOccurrenceSpecification getSendPoint() {
        return sendPoint;
    }
    
    public MessageOccurrenceSpecification getReceivePoint() {
        return receivePoint;
    }
    
    public MUSDLifeLine getSender() {
        return sender;
    }
    
    public MUSDLifeLine getReciever() {
        return receiver;
    }
    
    public String getReturnType() {
        return returnType;
    }
    
    public boolean hasArguments() {
        // True when at least one argument is present.
        return !arguments.isEmpty();
    }
    
    public boolean isConstructor() {
        return isConstructor;
    }
    
    public int hashCode() {
        // Hashes by name only, so messages equal by equals share a hash, as equals needs equal
        // names.
        return name.hashCode();
    }
    
    public static boolean isRelevantMessage(Message mes) {
        int sort = mes.getMessageSort().getValue();
        
        // Any sort except reply and asynchronous signal is relevant, including create and
        // synchronous calls.
        if(sort != MessageSort.REPLY && sort != MessageSort.ASYNCH_SIGNAL) {
            return true;
        }
        
        return false;
    }
}
