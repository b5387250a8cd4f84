/*
 * Ties an ad-tracking SDK session to the activity lifecycle. init reads the required "appId" and a
 * "debug" flag from the envars and sets the SDK log level. onResume starts a session, while
 * onPause and onDestroy stop it, and custom events passed to logEvent are ignored.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;

import com.inmobi.adtracker.androidsdk.IMAdTracker;
import com.inmobi.adtracker.androidsdk.IMAdTrackerUtil;

import java.util.Map;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.util.Logger;

@Plugin(version = "1.0", preload=true)
public class InmobiPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.AnalyticsPlugin,galnofen.android.core.plugin.interfaces.Plugin
{
	private Logger logger = new Logger(InmobiPlugin.class);
	private static final String KEY_APPID = "appId";
	private static final String KEY_DEBUG = "debug";
	private String appId;

	@Override
	public void init()
	{
		// The null default makes a missing key detectable, and a missing appId makes init fail
		// with a RuntimeException.
		appId = getEnvars().optString(KEY_APPID, null);
		if (appId == null)
		{
			throw new RuntimeException("Envars: " + KEY_APPID + " error");
		}
		boolean debug = getEnvars().optBoolean(KEY_DEBUG, false);
		if (debug)
		{
			IMAdTrackerUtil.setLogLevel(IMAdTrackerUtil.LOG_LEVEL.DEBUG);
		}
		else
		{
			IMAdTrackerUtil.setLogLevel(IMAdTrackerUtil.LOG_LEVEL.NONE);
		}
	}

	@Override
	public void logEvent(String eventName, Map<String, String> parameter)
	{
	}

	@Override
	public void logStartSession(final Context context) 
	{
	    try
	    {
            // startSession is posted to the callback handler instead of running inline; an
            // exception while posting is only logged, so the lifecycle caller is not interrupted.
            getGalnofenServices().getCallbackHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    IMAdTracker.getInstance().startSession(context.getApplicationContext(), appId);
                }
            });
            logger.d("logStartSession");
        }
	    catch (Exception e)
        {
            logger.w(e);
        }
	}

	@Override
	public void logEndSession(Context context) 
	{
		IMAdTracker.getInstance().stopSession();
		logger.d("logEndSession");
	}

	@Override
	public void onResume(Activity activity)
	{
		super.onResume(activity);
		// The session starts after the superclass has handled resume, the mirror of onPause, which
		// stops it before.
		logStartSession(activity);
	}

	@Override
	public void onPause(Activity activity)
	{
		logEndSession(activity);
		super.onPause(activity);
	}

	@Override
	public void onDestroy(Activity activity)
	{
		// onDestroy also stops the session, so a stop can follow the one already issued by
		// onPause.
		logEndSession(activity);
		super.onDestroy(activity);
	}

	
}
