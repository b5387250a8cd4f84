/*
 * Plugin contract for logging named events with string parameters and for marking session start
 * and end.
 */
package galnofen.android.core.plugin.interfaces;

import android.content.Context;

import java.util.Map;

public interface AnalyticsPlugin extends Plugin
{

    void logEvent(String id, Map<String,String> parameter);

    void logStartSession(Context context);

    void logEndSession(Context context);
}
