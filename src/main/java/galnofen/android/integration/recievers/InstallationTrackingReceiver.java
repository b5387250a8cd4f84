/*
 * Receives a broadcast, logs its intent and hands it to InstallationTracker to store the referral
 * it carries; any exception is logged at debug level, so onReceive never throws.
 */
package galnofen.android.integration.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galnofen.android.core.services.InstallationTracker;
import galnofen.android.util.Logger;

public class InstallationTrackingReceiver extends BroadcastReceiver {
	
	private static final Logger log = new Logger(InstallationTrackingReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		context.getApplicationInfo();
		try {
			log.i("Installation tracking receiver intent = %s", intent.toString());
			InstallationTracker tracker = new InstallationTracker(context);
			tracker.saveReferral(intent);
		} catch (Exception e) {
			log.d(e);
		} 
	}

}
