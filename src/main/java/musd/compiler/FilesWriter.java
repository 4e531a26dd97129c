package musd.compiler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * This class is responsible for writing all the code to files.
 * it can also delete (clean) the target directory
 *
 */
public class FilesWriter {

	public static final String ASPECT_EXTENSION = ".aj";    
    public static final String METHODS_FILE_NAME = "MUSDMethods" ;
    public static final String JAVA_EXTENSION = ".java";  
    public static final String COORDINATOR_NAME= "MUSDCoordinatorAspect" ;  
    
	/** writes all the files of compiledModel to "path"
	 * 
	 * preconditions: 
	 * compiledModel != null, path is a valid absolute or relative path to directory name that ends
	 * with\ (back slash).
	 * in addition to constructor precondition
	 * <p>
	 * postcondition: all names and files will be written to the selected directory
	 * @param compiledModel
	 * @param path 
	 */	
	public static void writeAll( MUSDModelCompiler compiledModel, String path)
	{
	
		try {
			Iterator<String> it = compiledModel.getInteractionsAspects().keySet().iterator();
			String aspectName;
			String aspectCode;
			PrintWriter out;
			
			// start by creating the missing directories
			File file = new File(path);
			if(!file.isDirectory())
			{
				boolean success =  (new File(path)).mkdirs(); 
				
				if (!success) {
					throw new IOException("Could Not Create the output directory , check privileges");
				}
			}
			
			
			while(it.hasNext())
			{
				aspectName = it.next();
				aspectCode = compiledModel.getInteractionsAspects().get(aspectName);
				
				// Each aspect goes to its own file, named path + aspect name + ".aj"; the path is
				// concatenated as-is, so it must already end in a separator.
				out = new PrintWriter( new FileWriter(path + aspectName + ASPECT_EXTENSION));
				out.println(aspectCode);
				out.flush();
				out.close();
			}
			
			// The methods class and the coordinator are written after every interaction aspect,
			// into fixed file names, so a model aspect with one of these names would be
			// overwritten.
			out = new PrintWriter( new FileWriter(path + METHODS_FILE_NAME + JAVA_EXTENSION));
			String methods = compiledModel.getMUSDMethodsConstants();
			out.println(methods);

			out.flush();
			out.close();
			
			out = new PrintWriter( new FileWriter(path + COORDINATOR_NAME + ASPECT_EXTENSION));
			String coordinator = compiledModel.getCoordinator();
			out.println(coordinator);
			out.flush();
			out.close();

		} 
		catch (IOException e)
		{
			// Any write failure ends the whole method and the program; files written before it stay
			// on disk and the rest are skipped.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Removes all files in "folder" and the folder itself
	 * 
	 * preconditions: 
	 * "folder" is a valid absolute or relative path to directory name.
	 * all files in "folder" should not be open (IDE), tailing background \ if exists will be handled. 
	 * <p>
	 * postcondition: Folder and it content is deleted.
	 * 
	 * @param folder
	 */
	public static void cleanAll( String folder)
	{
		// The folder to delete.
		File dir ;
		
		// Only a trailing backslash is removed before the path becomes a File; a trailing forward
		// slash is left unchanged.
		if ( folder.endsWith("\\"))
			dir = new File(folder.substring(0,folder.length()-1));
		else
			dir = new File(folder);
		
		deleteDir(dir);
	}
	
	/**
	 * 	Deletes all files and subdirectories under dir.  Returns true if all deletions were successful.
	 *  If a deletion fails, the method stops attempting to delete and returns false.
	 */
	private static boolean deleteDir(File dir) 
	{
		if (dir.isDirectory()) 
		{
			// The children are deleted first, because File.delete fails on a directory that is not
			// empty.
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) 
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
				{
					// Stops at the first failure, so the files and directories after it are left
					// in place.
					return false;
				}
			}
		}

		// Returns false when dir does not exist, so deleting a missing output folder is reported
		// as a failure.
		return dir.delete();
	}

}
