package galnofen.android.core.exception;

/**
 * <p>
 * <code>GalnofenException</code> is the custom Exception for Galnofen to throw.
 * It could contain encapsulatedException
 * 
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @hide
 */
public class GalnofenException extends Exception  {

	
	
	/** The encapsulated exception. */
	public Throwable encapsulatedException;
	
	
	/**
	 * Instantiates a new galnofen exception.
	 *
	 * @param message the message
	 */
	public GalnofenException(String message){
		super(message);
	}
	
	
	
	
	/**
	 * Instantiates a new galnofen exception.
	 *
	 * @param message the message
	 * @param encapsulatedException the encapsulated exception
	 */
	public GalnofenException(String message,Throwable encapsulatedException){
		// Throwable's own cause keeps the argument as passed, while the field may hold the
		// argument's inner exception after flattening.
		super(message,encapsulatedException);
		setEncapsulatedException(encapsulatedException);
		
	}


	/**
	 * Instantiates a new galnofen exception.
	 *
	 * @param encapsulatedException the encapsulated exception
	 */
	public GalnofenException(Throwable encapsulatedException){
		super(encapsulatedException);
		setEncapsulatedException(encapsulatedException);
		
		
	}
		
	
	
	/**
	 * Sets the encapsulated exception. 
	 */
	private void setEncapsulatedException(Throwable encapsulatedException){
		// Flattens one level of wrapping. When it wraps a GalnofenException that already holds an
		// inner exception, it stores that inner one, so nested wrappers report the original
		// exception.
		if(encapsulatedException instanceof GalnofenException){
			GalnofenException e = (GalnofenException)encapsulatedException;
			if(e.hasEncapsulatedException()){
				this.encapsulatedException = e.getEncapsulatedException();
			}else{
				this.encapsulatedException = e;
			}
		}
		else{
			this.encapsulatedException = encapsulatedException;
		}	
	}


	
	/**
	 * Checks for encapsulated exception.
	 *
	 * @return true, if successful
	 */
	public boolean hasEncapsulatedException(){
		return getEncapsulatedException() != null ;
	}


	/**
	 * Gets the encapsulated exception.
	 *
	 * @return the encapsulated exception
	 */
	public Throwable getEncapsulatedException() {
		return encapsulatedException;
	}



	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString() {
		// When wrapping, the wrapped exception's text replaces this exception's message.
		if(hasEncapsulatedException()){
			return this.encapsulatedException.toString();
		
		}else{
			return super.toString();
		}
	
	}
	
	@Override
	public Throwable getCause() {
		// The encapsulated exception is the cause.
		if(hasEncapsulatedException()){
			return this.encapsulatedException;
		
		}else{
			return super.getCause();
		}
	}
	
	

}
