package galnofen.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Helper for loading of application metadata.
 */
public class ApplicationMetadataHelper {
	private final static Logger log = new Logger(ApplicationMetadataHelper.class);

	/**
	 * Obtain the application-specific metadata/Application configuration.
	 * 
	 * @param ctx
	 *            The Application context, should be the application context
	 *            <code>Context.getApplicationContext()</code>.
	 * @return Application bundle/metadata/Application Configuration, or an empty bundle if
	 *         one could not be retrieved.
	 */
	public static final Bundle getMetadata(Context ctx) {
		// Never returns null. A null context becomes an exception, is caught below, and falls
		// through to a fresh empty bundle.
		try {
			if (ctx == null)
				throw new Exception("Application Context not found");
			ApplicationInfo appInfo;
			appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			// The metaData bundle is returned as is, so changes the caller makes go into that
			// ApplicationInfo's bundle.
			if (appInfo.metaData != null)
				return appInfo.metaData;
			else
				log.d("AppConfiguration - failed to getApplication metadata");

		} catch (PackageManager.NameNotFoundException e) {
			log.d("AppConfiguration - fail to get application bundle ", e);
		} catch (Exception e) {
			log.d("AppConfiguration - fail to get application context ", e);
		}

		return new Bundle();
	}
}
