/*
 * Pins an activity's requested orientation to whatever the screen currently shows, and later puts
 * back the requested orientation saved just before pinning. lockOrientation combines the display
 * rotation with whether the height exceeds the width to choose portrait, landscape or a reverse
 * form. Below API 9 the reverse forms fall back to the plain ones. unlockOrientation restores
 * whatever getOriginalOrientation last saved, so lockOrientation should run first. The nested
 * listener wraps another TakeoverListener, locks when it is built, and unlocks on dismissal, load
 * failure, an explicit unlock or finalization.
 */
package galnofen.android.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

/**
 * Utilities to lock orientation based on current screen orientation or display device 
 *
 */
public class OrientationLocker {
	
	/**
	 * This is overwritten on every lockOrientation call. Locking twice therefore saves the
	 * already-pinned value, and unlock then leaves the pin in place.
	 */
	private int originalOrientation;
	private Activity activity;
	
	public OrientationLocker(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Find back current screen orientation
	 */
	public void getOriginalOrientation() {
		// This saves the orientation the activity requested, which can be unspecified, not the
		// physical one.
		originalOrientation = activity.getRequestedOrientation();
	}
	
	/**
	 * Lock screen orientation based on the current orientation of the device
	 */
	public void lockOrientation() {
		getOriginalOrientation();
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Rotation is measured from the device's natural orientation, so it alone cannot tell
		// portrait from landscape. The height/width test decides that. For example, ROTATION_90 on
		// a display reporting 800 high by 480 wide selects reverse portrait.
		switch(activity.getWindowManager().getDefaultDisplay().getOrientation()) {
		case Surface.ROTATION_0:
			if(display.getHeight() > display.getWidth()) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		case Surface.ROTATION_90:
			if(display.getHeight() > display.getWidth()) {
				activity.setRequestedOrientation(getReversePortrait());
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		case Surface.ROTATION_180:
			if(display.getHeight() > display.getWidth()) {
				activity.setRequestedOrientation(getReversePortrait());
			} else {
				activity.setRequestedOrientation(getReverseLandscape());
			}
			break;
		case Surface.ROTATION_270:
			if(display.getHeight() > display.getWidth()) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(getReverseLandscape());
			}
			break;
		// For any other value the requested orientation is left alone, although
		// originalOrientation has already been saved.
		default:
			break;
		}

	}
	
	/**
	 * Get reverse landscape screen orientation
	 * return API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
	 */
	public int getReverseLandscape() {
		// GINGERBREAD is API level 9, the first level that offers the reverse constants.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Get reverse portrait screen orientation
	 * return API >= 9 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	 */
	public int getReversePortrait(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Revert back to original orientation
	 */
	public void unlockOrientation() {
		activity.setRequestedOrientation(originalOrientation);
	}
	
	
	/**
	 * TakeoverListener which locks orientation while the takeover is shown and unlocks it afterwards
	 *
	 */
	public static class OrientationLockerTakeoverListener implements TakeoverListener {
		/**
		 * Each TakeoverListener callback is forwarded to this wrapped listener.
		 */
		private TakeoverListener takeoverListener;
		private Activity activity;
		private OrientationLocker orientationLocker;

		public OrientationLockerTakeoverListener(TakeoverListener takeoverListener, Activity activity) {
			this.takeoverListener = takeoverListener;
			this.activity = activity;
			orientationLocker = new OrientationLocker(activity);
			// Locking here pins the orientation as soon as the wrapper is created, before any
			// takeover callback arrives.
			orientationLocker.lockOrientation();
		}
		
		public void lockOrientation() {
			// Calling this again re-saves the pinned orientation as the original; see the note on
			// originalOrientation.
			orientationLocker.lockOrientation();
		}
		
		@Override
		public void didFinishedLoadingTakeover() {
			takeoverListener.didFinishedLoadingTakeover();
		}
		
		@Override
		public boolean shouldShowTakeover() {
			return takeoverListener.shouldShowTakeover();
		}

		@Override
		public void onDismissTakeover() {
			takeoverListener.onDismissTakeover();
			// The wrapped listener runs first, so its dismissal handling still sees the locked
			// orientation.
			orientationLocker.unlockOrientation();
		}

		@Override
		public void didFailedToLoadTakeover() {
			takeoverListener.didFailedToLoadTakeover();
			orientationLocker.unlockOrientation();
		}
		
		public void unlock() {
			orientationLocker.unlockOrientation();
		}
		@Override
		protected void finalize() throws Throwable {
			// This runs whenever the garbage collector finalizes the wrapper, possibly long after
			// dismissal. It sets the same saved value again.
			orientationLocker.unlockOrientation();
			super.finalize();
		}
	}

}
