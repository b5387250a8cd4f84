/*
 * Base contract for every plugin. PluginLoader calls setPluginContext, then setMetadata, then
 * init() once after construction. The other methods mirror Activity lifecycle callbacks and
 * onActivityResult, and each is given the Activity involved.
 */
package galnofen.android.core.plugin.interfaces;

import android.app.Activity;
import android.content.Intent;

import galnofen.android.core.plugin.PluginContext;
import galnofen.android.core.plugin.PluginMetadata;

public interface Plugin
{
    void setPluginContext(PluginContext mPluginContext);

    boolean isEnabled();

    String getName();

    String getEnvarsNamespace();

    String getVersion();

    void setMetadata(PluginMetadata pluginMetadata);

    PluginMetadata getMetadata();

    void init();


    void onCreate(Activity activity);

    void onResume(Activity activity);


    void onPause(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);


}
