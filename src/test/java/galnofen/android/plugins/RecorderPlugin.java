/*
 * Records, by name and in arrival order, each lifecycle callback the plugin receives, in one
 * static list that tests read after driving an activity.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;

/**
 * A test plugin that records the lifecycle calls it receives; loaded when the envars name
 * "recorder".
 */
@Plugin(version = "1", preload = true)
public class RecorderPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin {

    /**
     * Shared by all instances and emptied only by init, so a new load of the plugin drops the
     * entries recorded before it.
     */
    public static final List<String> calls = new ArrayList<String>();

    @Override
    public void init() {
        // Clearing on init makes each load of the plugin start from an empty record.
        calls.clear();
    }

    @Override
    public void onCreate(Activity activity) { calls.add("onCreate"); }

    @Override
    public void onResume(Activity activity) { calls.add("onResume"); }

    @Override
    public void onPause(Activity activity) { calls.add("onPause"); }

    @Override
    public void onStart(Activity activity) { calls.add("onStart"); }

    @Override
    public void onStop(Activity activity) { calls.add("onStop"); }

    @Override
    public void onRestart(Activity activity) { calls.add("onRestart"); }

    @Override
    public void onDestroy(Activity activity) { calls.add("onDestroy"); }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The request code goes into the entry, so request 7 records "onActivityResult:7";
        // resultCode and data are not recorded.
        calls.add("onActivityResult:" + requestCode);
    }
}
