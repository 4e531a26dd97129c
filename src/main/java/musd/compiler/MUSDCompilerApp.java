package musd.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import musd.uml.UML2AdvancedOperations;
import musd.uml.UML2ProfileOperations;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Model;

/**
 * A Stand alone compiler (java application).
 *  
 *
 */
public class MUSDCompilerApp {

	//property names to be read from the musdcompiler.properties file.
	//the path to the model
	private static final String MODEL_PATH = "model";
	//the path where aspects will be written to.
	private static final String OUTPUT_FOLDER = "output";
	//the output package.
	private static final String OUTPUT_PACKAGE="output.package";
	//list of imports in the aspects
	private static final String IMPORTS ="imports";
	//the name of the strategy class 
	private static final String STRATEGY ="strategy";
	//the resources JAR path that contains all profile resources.
	private static final String PROFILES_REASOURCE_JAR = "resourcesJar";	
	//the musdcompiler.properties filename
	private static final String PROPERTIES_FILE_NAME = "musdcompiler.properties";	
	//the musdmodel.properties filename, located next to the model.
	private static final String MODEL_PROPERTIES_FILE_NAME = "musdmodel.properties";	
		
	
	/**
	 * Property name for a ';'-separated list of interaction names, or "*" to compile every
	 * interaction.
	 */
	private static final String TO_COMPILE_INTERACTIONS="interactions";
	
	//value of toCompileInteractions meaning all interactions to be compiled.
	private static final String COMPILE_ALL = "*";
	// the clean name;
	private static final String CLEAN = "clean";
	// true string
	private static final String TRUE = "true";
	
	
	//values to read from the properties.
	private static String jar;
	private static String impl;
	private static String targetPackage;
	private static String outputPath;
	//modelPath - the path to the UML2 model
	private static String modelPath;
	// clean = true if the output folder should be deleted before writing.
	private static String clean;
	
	private static String[] imports = null;
	private static String[] toCompileInteractions = null;
	

	public static void main(String[] args) {
		
		// read app data
		readProperties();
		// The model is loaded before the output folder is cleaned, so a model that fails to load
		// leaves the old output in place.
		Model model = loadModel();
		
		//create the compiler
		MUSDModelCompiler comp = new MUSDModelCompiler(model);		
		
		//clean output folder if needed
		if(TRUE.equals(clean)) FilesWriter.cleanAll(outputPath);
		
		//compile
		if(toCompileInteractions[0].equals(COMPILE_ALL))
			comp.compileModel(impl,imports,targetPackage);
		else
			comp.compileModel(toCompileInteractions, impl,imports,targetPackage);
		
		//write to disk
		FilesWriter.writeAll(comp, outputPath);
		
		System.out.println("Done");
	}
	
	private static Model loadModel()
	{
		UML2AdvancedOperations.registerResourceFactories();
        UML2ProfileOperations.registerPathmaps(URI.createURI(jar));
        // The model is registered after the pathmaps, because profile references are resolved
        // through the registered resources jar.
        UML2AdvancedOperations.createModel("epo2");
        
		
		
        // modelPath is given without an extension; ".uml" is added here. The URI is absolute, so
        // that the model's relative references to its profile resolve.
        URI uri = URI.createFileURI(new File(modelPath + ".uml").getAbsolutePath());
        org.eclipse.uml2.uml.Package p = UML2AdvancedOperations.load(uri);
		return p.getModel(); 
	}
	
	
	
	private static void readProperties() 
	{
		// Reset so that a value missing from the files stays null and is not kept from an earlier
		// call.
		modelPath = null;
		outputPath = null;
		clean = null;
		targetPackage = null;
		impl = null;
		jar = null;
		
		
		try {
			
			Properties properties = new Properties();
		    FileInputStream in = new FileInputStream(PROPERTIES_FILE_NAME);
		    properties.load(in);
		    
		    modelPath = properties.getProperty(MODEL_PATH);
		    jar = properties.getProperty(PROFILES_REASOURCE_JAR);
		    impl = properties.getProperty(STRATEGY);
		    
		    
		    //load model properties.
		    
		    String modelFile = URI.createFileURI(modelPath).trimSegments(1).appendSegment(MODEL_PROPERTIES_FILE_NAME).toFileString();
		    in.close();
		    in = new FileInputStream(modelFile);
			// Loads into the same Properties object, so keys in the model file take precedence
			// over keys with the same name in musdcompiler.properties.
			properties.load(in);
			
			targetPackage = properties.getProperty(OUTPUT_PACKAGE);
			outputPath = properties.getProperty(OUTPUT_FOLDER);
			clean = properties.getProperty(CLEAN);
			imports = properties.getProperty(IMPORTS).split(";");
			toCompileInteractions = properties.getProperty(TO_COMPILE_INTERACTIONS).split(";");
			
			// String.split always returns at least one element, so this check never fails; an
			// empty value produces a single "" entry.
			if(toCompileInteractions.length < 1 )
				throw new IllegalArgumentException("The should be at least one interaction to compile, (or *)");
			
			 in.close();
		} 
		catch (IOException e) {
			System.out.println("Could not read properties file. Make sure there is a proper properties" +
					"file in the working directory");
			System.exit(1);
		}
		
		
		
	}
	

}
