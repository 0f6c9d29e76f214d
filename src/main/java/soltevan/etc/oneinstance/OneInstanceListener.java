package soltevan.etc.oneinstance;

import java.io.File;

/**
 * Told by the running instance when a later launch of the same program hands over.
 */
public interface OneInstanceListener {

	/**
	 * Called in the running instance, on its server thread.
	 * 
	 * @param workingDir the working folder of the later launch
	 * @param args the command-line arguments of the later launch
	 * @return true if the later launch should keep running, false if it should exit
	 */
	boolean newInstanceCreated(File workingDir, String[] args);
}
