/*
 * Checked exception for failed update steps, carrying a user-facing message, an underlying cause,
 * or both.
 */
package valdator.core.update.common;

public class UpdaterException extends Exception{

	private static final long serialVersionUID = 1L;

	public UpdaterException(String msg){
		super(msg);
	}

	public UpdaterException(Throwable t){
		super(t);
	}
	
	public UpdaterException(String msg, Throwable t){
		super(msg, t);
	}
}
