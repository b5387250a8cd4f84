/*
 * Temporarily replaces an activity window's Window.Callback with a wrapper. The wrapper keeps key,
 * touch and trackball events from the activity and forwards most other callbacks to it. When a
 * trigger fires, it calls the listener's onDismissTakeover and puts the activity back as the
 * window callback. The triggers are the first focus regain, the Nth focus regain, or a content
 * change. interceptByTaskStack does not use a wrapper; it polls the top running task from a
 * background thread instead. ForwardingCallback supplies the pass-through methods that all the
 * wrappers share. The count-based variant keeps its countdown in an instance field, so overlapping
 * count-based interceptions on one WindowsInterceptor share it.
 */
package galnofen.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

public class WindowsInterceptor {
    /**
     * Sending notification when WindowFocusChange is called the next time
     * @param activity
     * @param takeoverListener
     */
	public void interceptCallback(Activity activity,TakeoverListener takeoverListener) {
		final Activity originalCallbackActivity = activity;
		Window.Callback interceptedCallback = new ForwardingCallback(activity) {
			// These input events are answered as unhandled and never passed to the activity while
			// the wrapper is installed.
			@Override
			public boolean dispatchKeyEvent(KeyEvent keyEvent) { return false; }
			@Override
			public boolean dispatchTouchEvent(MotionEvent motionEvent) { return false; }
			@Override
			public boolean dispatchTrackballEvent(MotionEvent motionEvent) { return false; }
			@Override
			public boolean dispatchPopulateAccessibilityEvent(
					AccessibilityEvent accessibilityEvent) {
				// Accessibility, panels and menus are forwarded so they keep working while input
				// is blocked.
				return originalCallbackActivity.dispatchPopulateAccessibilityEvent(accessibilityEvent);
			}
			@Override
			public View onCreatePanelView(int featureId) {
				return originalCallbackActivity.onCreatePanelView(featureId);
			}
			@Override
			public boolean onCreatePanelMenu(int featureId, Menu menu) {
				return originalCallbackActivity.onCreatePanelMenu(featureId, menu);
			}
			@Override
			public boolean onPreparePanel(int featureId, View view, Menu menu) {
				return originalCallbackActivity.onPreparePanel(featureId, view, menu);
			}
			@Override
			public boolean onMenuOpened(int featureId, Menu menu) {
				return originalCallbackActivity.onMenuOpened(featureId, menu);
			}
			@Override
			public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
				return originalCallbackActivity.onMenuItemSelected(featureId, menuItem);
			}
			@Override
			public void onWindowAttributesChanged(
					WindowManager.LayoutParams layoutParams) {
				originalCallbackActivity.onWindowAttributesChanged(layoutParams);
			}
			@Override
			public void onContentChanged() {
				originalCallbackActivity.onContentChanged();
			}
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				// The activity sees every focus change first. Only a gain of focus ends the
				// interception; a loss of focus is just forwarded.
				originalCallbackActivity.onWindowFocusChanged(hasFocus);
				if(hasFocus) {
					takeoverListener.onDismissTakeover();
					// Restoring sets the activity itself as the callback, not any other callback
					// the window held before.
					originalCallbackActivity.getWindow().setCallback(originalCallbackActivity);
				}
			}
			@Override
			public void onAttachedToWindow() {
				originalCallbackActivity.onAttachedToWindow();
			}
			@Override
			public void onDetachedFromWindow() {
				originalCallbackActivity.onDetachedFromWindow();
			}
			@Override
			public void onPanelClosed(int featureId, Menu menu) {
				originalCallbackActivity.onPanelClosed(featureId, menu);
			}
			@Override
			public boolean onSearchRequested() {
				return originalCallbackActivity.onSearchRequested();
			}
		};
		// From here on, the window routes every Window.Callback call through the wrapper until a
		// trigger restores the activity.
		originalCallbackActivity.getWindow().setCallback(interceptedCallback);
	}
	
	
	/**
	 * This countdown is shared by every count-based interception started on this instance, and
	 * each call resets it.
	 */
	private int onbackcount=1;
	/**
	 * Sending notification when onWindowFocusChange has been called with focus the given number of times
	 * @param activity
	 * @param takeoverListener
	 * @param count - onbackcount
	 */
    public void interceptCallback(Activity activity,TakeoverListener takeoverListener, int count) {
        final Activity originalCallbackActivity = activity;
        onbackcount = count;
        Window.Callback interceptedCallback = new ForwardingCallback(activity) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent keyEvent) { return false; }
                @Override
                public boolean dispatchTouchEvent(MotionEvent motionEvent) { return false; }
                @Override
                public boolean dispatchTrackballEvent(MotionEvent motionEvent) { return false; }
                @Override
                public boolean dispatchPopulateAccessibilityEvent(
                        AccessibilityEvent accessibilityEvent) {
                return originalCallbackActivity.dispatchPopulateAccessibilityEvent(accessibilityEvent);
                }
                @Override
                public View onCreatePanelView(int featureId) {
                return originalCallbackActivity.onCreatePanelView(featureId);
                }
                @Override
                public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return originalCallbackActivity.onCreatePanelMenu(featureId, menu);
                }
                @Override
                public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return originalCallbackActivity.onPreparePanel(featureId, view, menu);
                }
                @Override
                public boolean onMenuOpened(int featureId, Menu menu) {
                return originalCallbackActivity.onMenuOpened(featureId, menu);
                }
                @Override
                public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
                return originalCallbackActivity.onMenuItemSelected(featureId, menuItem);
                }
                @Override
                public void onWindowAttributesChanged(
                        WindowManager.LayoutParams layoutParams) {
                originalCallbackActivity.onWindowAttributesChanged(layoutParams);
                }
                @Override
                public void onContentChanged() {
                originalCallbackActivity.onContentChanged();
                }
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                originalCallbackActivity.onWindowFocusChanged(hasFocus);
                        if(hasFocus) {
                        // Only focus gains count. With count 2, the first gain leaves 1 and does
                        // nothing, and the second reaches 0, notifies and restores. A starting
                        // count of 0 or less steps past 0 and never triggers.
                        onbackcount--;
                        if (onbackcount == 0) {
                        takeoverListener.onDismissTakeover();
                        originalCallbackActivity.getWindow().setCallback(originalCallbackActivity);
                        }}
                }
                @Override
                public void onAttachedToWindow() {
                originalCallbackActivity.onAttachedToWindow();
                }
                @Override
                public void onDetachedFromWindow() {
                originalCallbackActivity.onDetachedFromWindow();
                }
                @Override
                public void onPanelClosed(int featureId, Menu menu) {
                originalCallbackActivity.onPanelClosed(featureId, menu);
                }
                @Override
                public boolean onSearchRequested() {
                return originalCallbackActivity.onSearchRequested();
                }
        };
        originalCallbackActivity.getWindow().setCallback(interceptedCallback);
    }
    public void interceptCallbackOnActivityNoFocus(Activity activity,TakeoverListener takeoverListener) {
    // With a count of 2, the first regain of focus is skipped and the second ends the
    // interception.
    interceptCallback(activity,takeoverListener,2);

    }
    
    /**
     * Sending notification when onContentChanged is Called 
     * @param activity
     * @param takeoverListener
     */
	public void interceptCallbackOnContectChange(Activity activity,TakeoverListener takeoverListener) {
		final Activity originalCallbackActivity = activity;
		Window.Callback interceptedCallback = new ForwardingCallback(activity) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent keyEvent) { return false; }
			@Override
			public boolean dispatchTouchEvent(MotionEvent motionEvent) { return false; }
			@Override
			public boolean dispatchTrackballEvent(MotionEvent motionEvent) { return false; }
			@Override
			public boolean dispatchPopulateAccessibilityEvent(
					AccessibilityEvent accessibilityEvent) {
				return originalCallbackActivity.dispatchPopulateAccessibilityEvent(accessibilityEvent);
			}
			@Override
			public View onCreatePanelView(int featureId) {
				return originalCallbackActivity.onCreatePanelView(featureId);
			}
			@Override
			public boolean onCreatePanelMenu(int featureId, Menu menu) {
				return originalCallbackActivity.onCreatePanelMenu(featureId, menu);
			}
			@Override
			public boolean onPreparePanel(int featureId, View view, Menu menu) {
				return originalCallbackActivity.onPreparePanel(featureId, view, menu);
			}
			@Override
			public boolean onMenuOpened(int featureId, Menu menu) {
				return originalCallbackActivity.onMenuOpened(featureId, menu);
			}
			@Override
			public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
				return originalCallbackActivity.onMenuItemSelected(featureId, menuItem);
			}
			@Override
			public void onWindowAttributesChanged(
					WindowManager.LayoutParams layoutParams) {
				originalCallbackActivity.onWindowAttributesChanged(layoutParams);
			}
			@Override
			public void onContentChanged() {
				// This content change is not forwarded to the activity; it only notifies the
				// listener and reinstalls the activity as callback.
				takeoverListener.onDismissTakeover();
				originalCallbackActivity.getWindow().setCallback(originalCallbackActivity);
			}
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
			}
			@Override
			public void onAttachedToWindow() {
				originalCallbackActivity.onAttachedToWindow();
			}
			@Override
			public void onDetachedFromWindow() {
				originalCallbackActivity.onDetachedFromWindow();
			}
			@Override
			public void onPanelClosed(int featureId, Menu menu) {
				originalCallbackActivity.onPanelClosed(featureId, menu);
			}
			@Override
			public boolean onSearchRequested() {
				return originalCallbackActivity.onSearchRequested();
			}
		};
		originalCallbackActivity.getWindow().setCallback(interceptedCallback);
	}
	
	/**
	 * Polls the top running activity once a second, up to timeout seconds, and notifies the
	 * listener once the original activity is on top again or the timeout runs out.
	 * @param activity
	 * @param takeoverListener
	 * @param timeout
	 */
    public void interceptByTaskStack(final Activity activity,final TakeoverListener takeoverListener,final int timeout) {
        final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // This reads the task that is on top at call time as the baseline. get(0) throws if the
        // running-task list is empty.
        String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
        // Package and class are joined without a separator; the result is used only as an equality
        // key.
        final String activityname = packageName.concat(className);
        // onDismissTakeover is called on this background thread, not the main thread, so the
        // listener must switch threads itself before touching views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean dismissed=false;
                // Each pass sleeps one second and then checks. With timeout 5 the listener is
                // notified after at most about five seconds; with timeout 0 there is no check and
                // it is notified at once.
                for(int i=0;i<timeout;i++) {
                    // An interrupt is printed and polling continues; it does not stop the loop.
                    try { Thread.sleep(1000); } catch (InterruptedException e) {
                        e.printStackTrace(); }
                    
                    String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
                    String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
                    String currentactivityname = packageName.concat(className);
                    // A match happens whenever the baseline activity is on top at a check,
                    // including a check made before any other activity has appeared.
                    if(currentactivityname.equals(activityname)) {
                        takeoverListener.onDismissTakeover();
                        dismissed=true;
                        break;
                    }
                }
                // Timing out also notifies, so the listener is called exactly once on either path.
                if(dismissed==false) {
                    takeoverListener.onDismissTakeover();
                }
            }}).start();
    }

	/**
	 * Forwards to the activity the Window.Callback methods that the wrappers above pass on
	 * unchanged and that later SDKs added.
	 */
	private abstract static class ForwardingCallback implements Window.Callback {
		private final Activity activity;

		ForwardingCallback(Activity activity) {
			this.activity = activity;
		}
		/**
		 * Key shortcuts and generic motion events are forwarded here, so, unlike key, touch and
		 * trackball events, they still reach the activity.
		 */
		@Override
		public boolean onSearchRequested(SearchEvent searchEvent) {
			return activity.onSearchRequested(searchEvent);
		}
		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
			return activity.dispatchKeyShortcutEvent(keyEvent);
		}
		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
			return activity.dispatchGenericMotionEvent(motionEvent);
		}
		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
			return activity.onWindowStartingActionMode(callback);
		}
		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
			return activity.onWindowStartingActionMode(callback, type);
		}
		@Override
		public void onActionModeStarted(ActionMode mode) {
			activity.onActionModeStarted(mode);
		}
		@Override
		public void onActionModeFinished(ActionMode mode) {
			activity.onActionModeFinished(mode);
		}
	}
}
