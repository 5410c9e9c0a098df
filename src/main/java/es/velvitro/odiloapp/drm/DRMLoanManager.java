/*
 * Singleton whose loan return is implemented in native code.
 */
package es.velvitro.odiloapp.drm;

public class DRMLoanManager {

	public static final DRMLoanManager INSTANCE = new DRMLoanManager();
	
	private DRMLoanManager(){
		
	}
	
	public native void returnLoan(String loanId);
}
