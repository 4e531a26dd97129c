package musd.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import musd.compiler.lib.MUSDInteraction;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PackageableElement;

/** 
 * This class is responsible for compiling a whole UML model. i.e all the interactions in a model.
 * this class will compile the model to:
 * - interactions aspects
 * - MUSDMetohds Class
 * - MUSD Coordinator Aspect
 *
 */

public class MUSDModelCompiler 
{
	// interactionList - This list will hold all interactions (MUSDInteraction) of the given UML model.
	ArrayList<MUSDInteraction> interactionList;
	
	// interactionsAspects - a map from aspect name to aspect code.
	HashMap<String, String> interactionsAspects;
	
	// the model
	Model model;
	
	// The string that hold the MUSDMethods class code
	String MUSDMethodsConstants;
	
	//coordinator - the code of the coordinator aspect
	String coordinator;	
	
	/**
	 * Constructor:
	 * 
	 * generates the interactionsList that holds the MUSDInteraction list of the given UML model.
	 * @param model - the model
	 */
	public MUSDModelCompiler(Model model)
	{
		this.interactionsAspects = null;
		this.model = model; 
		this.interactionList = new ArrayList<MUSDInteraction>();
		// Only top-level packaged elements are scanned, and only their BehavioredClassifier owners
		// are searched for interactions.
		EList ElementsList = model.getPackagedElements();
		Iterator it = ElementsList.iterator();
		PackageableElement pe;
		while(it.hasNext())
		{
			pe = (PackageableElement) it.next();
			if(pe instanceof BehavioredClassifier)
				handleCollaboration((BehavioredClassifier)pe);
		}		
	}	
	
	/**
	 * This method will compile the entire model
	 * Preconditions: implClass is a valid full path to a Java implementation class that extends NextState and is on the
	 * compilation path
	 * 
	 *  importsArray - !=null an array of full path to imported methods/classes.
	 *  targetPackage - != null the package of all generated classes and interaction aspects.
	 *  
	 * <p>
	 * Postconditions:
	 *  all value getters (MUSDMethodsConstants, getCoordinator, getInteractionsAspects) should
	 *  return valid string/maps
	 * 
	 * @param implClass  -the implementation class for the coordinator.
	 * @param importsArray - imports for the coordinator class.
	 * @param targetPackage - target package.
	 */
	public void compileModel(String implClass, String[] importsArray, String targetPackage)
	{
		compileList(implClass,importsArray,targetPackage,interactionList);
	}
	
	/**
	 * This method will compile part of the model - considering only the selectedInteractions
	 * the resulting MUSDMethods class will hold all the constants
	 * from the selected interactions and NOT all interactions in the model.
	 * 
	 * Preconditions:
	 * 	selectedInteractions - an array of Strings with full interaction names
	 * @param selectedInteractions - an array of full interaction names
	 * @param implClass  - the implementation class for the coordinator.
	 * @param importsArray - imports for the coordinator class.
	 * @param targetPackage - target package.
	 */
	public void compileModel(String[] selectedInteractions, String implClass, String[] importsArray, String targetPackage )
	{		
		//Create imports
		ArrayList<String> imports = new ArrayList<String>();
		int i;
		for(i = 0 ; i < importsArray.length;i++)
			imports.add(importsArray[i]);
		
		ArrayList<String> selectedInteractionsArray = new ArrayList<String>();
		// Names are trimmed so that "a; b" matches both a and b; names that match no interaction
		// are ignored.
		for( i = 0; i< selectedInteractions.length; i++)
			selectedInteractionsArray.add(selectedInteractions[i].trim());
		
	    ArrayList<MUSDInteraction> toCompileList = new ArrayList<MUSDInteraction>();
	    
	    //copy only selectedInteractionsArray to toCompileList.
	    for(int j = 0; j< interactionList.size();j++)
	    	if(selectedInteractionsArray.contains(interactionList.get(j).getName()))
	    		toCompileList.add(interactionList.get(j));
	    
	    //creating an actual compiler.
	    MUSDInteractionsCompiler compiler = new MUSDInteractionsCompiler(toCompileList);
		
	    interactionsAspects = compiler.compileAspects(imports,targetPackage);
	    MUSDMethodsConstants =  compiler.compileMethodConstants(targetPackage);
	    coordinator = compiler.compileCoordinator(implClass,imports,targetPackage);
		
	}
	
	/**
	 * Helper method, takes a list of interactions to compile.
	 * this code has been factored out, to make ease of compiling toCompileList interactions.
	 * 
	 * @param implClass  implementation class for the coordinator
	 * @param importsArray - imports for all classes and aspects
	 * @param targetPackage - package of all classes and aspects
	 * @param toCompileList - the ArrayList<MUSDInteraction> objects to compile. 
	 */
	private void compileList( String implClass,String[] importsArray, String targetPackage, ArrayList<MUSDInteraction> toCompileList)
	{
		//Create imports
		ArrayList<String> imports = new ArrayList<String>();
		int i;
		for(i = 0 ; i < importsArray.length;i++)
			imports.add(importsArray[i]);		
	
	    //creating an actual compiler.
	    MUSDInteractionsCompiler compiler = new MUSDInteractionsCompiler(toCompileList);
		
	    // The order matters: compileAspects fills the state that compileCoordinator reads.
	    interactionsAspects = compiler.compileAspects(imports,targetPackage);
	    MUSDMethodsConstants =  compiler.compileMethodConstants(targetPackage);
	    coordinator = compiler.compileCoordinator(implClass,imports,targetPackage);
	 }

	/**
	 * Returns the compiled MUSDMethods Class
	 * @return the compiled MUSDMethods Class
	 */
	public String getMUSDMethodsConstants()
	{
		// This is null until one of the compileModel methods has run.
		return MUSDMethodsConstants;
	}
	
	/**
	 * Returns the compiled MUSDCoordinatorAspect Class
	 * @return the compiled MUSDCoordinatorAspect Class
	 */
	public String getCoordinator()
	{
		return coordinator;
	}
	
	
	public HashMap<String, String> getInteractionsAspects() 
	{
		return interactionsAspects;
	}
		
	/**
	 * iterates the owned behaviors of col and calls handleInteraction(interaction) for each interaction
	 * @param col - BehavioredClassifier instance
	 */
	private void handleCollaboration( BehavioredClassifier col)
	{
		EList list = col.getOwnedBehaviors();
		Iterator it = list.iterator();
		Object obj ;
		while(it.hasNext())
		{
			obj = it.next();
			if(obj instanceof Interaction)
				handleInteraction((Interaction) obj);
		}		
	}
	
	/**
	 * handles an interaction, creates a MUSDInteraction object, and adds it
	 * to interactionList
	 * @param inter
	 */
	private void handleInteraction( Interaction inter)
	{
		MUSDInteraction musdInter = new MUSDInteraction(inter);
		this.interactionList.add(musdInter);
	}
}
