package galnofen.android.core.mediation;

/**
 * <p>
 * <b>Inject:none</b> <b>Config:none</b> <b>Lifecycle:none</b> 
 * 
 * @hide
 */
public enum Lifecycle {

	
	/** The on start. */
	onStart,
	
	/** The on stop. */
	onStop,
	
	/** The on create. */
	onCreate,
	
	/** The on pause. */
	onPause,
	
	/** The on resume. */
	onResume,
	
	/** The on destroy. */
	onDestroy,
	

	/** The on restart. */
	onRestart,
	
	/** The on activity result. */
	onActivityResult
}
