package galnofen.android.core.mediation;

/**
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @hide
 */
public interface Selector {

	/**
	 * Next.
	 *
	 * @return the string
	 */
	public String next();
	
	
	
}
