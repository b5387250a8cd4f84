package galnofen.android.plugins;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.core.ui.version.VersionDialog;
import galnofen.android.core.ui.version.VersionDialogClickListener;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Plugin to integrate galnofen.android and check for application
 * updates.
 * 
 */
@Plugin(preload = true, version = "1.0")
public class VersionPlugin extends BasePlugin implements ApiListener, EnvarsListener,
        VersionDialogClickListener, galnofen.android.core.plugin.interfaces.Plugin {

    private static final Logger log = new Logger(VersionPlugin.class);

    private VersionDialog versionDialog;

    /**
     * Read from envars in seconds; shouldVersionCheck multiplies it by 1000 before comparing
     * against millisecond timestamps.
     */
    private static final String KEY_CHECKINTERVAL = "checkIntervalSecs";

    /**
     * Stored in the runtime configuration, not in envars, as System.currentTimeMillis() of the
     * last shown dialog or button press.
     */
    private static final String KEY_CONF_LASTCHECKTS = "lastCheckedTS";

    /**
     * 86400 seconds is 24 hours, used when envars has no checkIntervalSecs.
     */
    private static final long DEFAULT_VERSIONCHECK_PERIOD_SECONDS = 86400; // onceADay

    private long envarsTsCheck = 0;

    @Override
    public void init() {

    }

    @Override
    public void onDestroy(Activity activity) {
        if (versionDialog != null) {
            versionDialog.dismissDialog();
        }
        super.onDestroy(activity);
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // A missing "autoCheck" key reads as false, so automatic checks only run when it is
        // explicitly true.
        if (getEnvars().optBoolean("autoCheck")) {
            checkVersion(activity);
        }
    }

    @Override
    public void onEnvarsChange() {
    }

    /**
     * Call to check version manually
     * 
     * @param activity
     */
    public void checkVersion(Activity activity) {
        try {
            if (shouldVersionCheck()) {
                // The dialog must exist before onVersionInfo runs, which shows nothing while
                // versionDialog is null. With a null activity no dialog is created, yet the server
                // call below still goes out.
                getVersionDialog(activity);
                JSONObject versionInfoLocal = getVersionInfo();
                // Stored info is kept only for critical updates, keyed by the installed version
                // name, so a critical update is shown again from storage on every check without a
                // server call.
                if (versionInfoLocal != null) {
                    onVersionInfo(versionInfoLocal, activity);
                } else {
                    // The activity travels as the "act" tag so apiSuccess can show the dialog on
                    // it.
                    Api().withMethod("checkAppVersion").withListeners(this)
                            .withTag("act", activity)
                            .execute();
                }
            }
        } catch (Exception e) {
            log.d(e);
        }
    }

    /**
     * Retrieve Version Dialog Instance, dialog only should be created if needed.
     * 
     * @param activity
     * @return the version dialog, or null if none could be created
     */
    private VersionDialog getVersionDialog(Activity activity) {
        if (versionDialog == null && activity != null) {
            versionDialog = new VersionDialog(getEnvars(), this);
        }
        return versionDialog;
    }

    /** Callback from server for updates check */

    @Override
    public void apiSuccess(Api apiRequest) {
        try {
            JSONObject params = apiRequest.getApiResponse().getParams();
            Activity act = (Activity) apiRequest.getTag("act");
            // Only critical responses are persisted; a non-critical one is shown once and then the
            // normal interval applies.
            if (isCritical(params)) {
                saveVersionInfo(params);
            }
            onVersionInfo(params, act);
        } catch (Exception e) {
            log.d(e);
        }
    }

    @Override
    public void apiFailed(Api apiRequest, List<GalnofenException> exceptions) {

    }

    //
    // Utils

    /**
     * Shows the version dialog with the given version info
     * 
     * @param params - version info, either stored locally or given by server
     */
    public void onVersionInfo(JSONObject params, Activity activity) {
        if (versionDialog != null) {
            // Showing the dialog restarts the check interval from now.
            timestamp();
            versionDialog.setEnvars(getEnvars());
            versionDialog.setParams(params);
            versionDialog.showDialog(activity);
        }
    }

    /**
     * updates the timestamp value locally
     */
    private void timestamp() {
        try {
            JSONObject conf = getConfiguration()
                    .put(KEY_CONF_LASTCHECKTS, System.currentTimeMillis());
            saveConfiguration(conf);
        } catch (Exception e) {
            log.w("Unable to store last check timestamp");
        }
    }

    /**
     * Get last time a check was made
     * 
     * @return timestamp in milliseconds, 0 if none stored
     */
    private Long getLastCheckTimestamp() {
        // The default of 0 lets the first check pass, since any current time exceeds 0 plus the
        // interval.
        return getConfiguration().optLong(KEY_CONF_LASTCHECKTS, 0);
    }

    /**
     * Retrieve JSONObject with version info stored locally
     * 
     * @return the stored version info, or null if none
     */
    private JSONObject getVersionInfo() {
        try {
            // Version info is stored under the bare version name; missing or malformed data yields
            // null.
            String vFull = (String) get(getGalnofenContext().getPackageVersionName());
            if (vFull == null)
                return null;
            return new JSONObject(vFull);
        } catch (Exception e) {
            log.d(e);
            return null;
        }
    }

    /**
     * save version info on storage
     * 
     * @param param
     */
    private void saveVersionInfo(JSONObject param) {
        save(getGalnofenContext().getPackageVersionName(), param.toString());
    }

    /**
     * stores the local runtime configuration
     * 
     * @param conf
     */
    private void saveConfiguration(JSONObject conf) {
        // The "-runtimeConf" suffix keeps this entry apart from the version info stored under the
        // bare version name.
        save(getGalnofenContext().getPackageVersionName() + "-runtimeConf", conf.toString());
    }

    /**
     * retrieves the local runtime configuration
     * 
     * @return the stored configuration, or an empty one
     */
    private JSONObject getConfiguration() {
        try {
            String storedConf = (String) get(getGalnofenContext().getPackageVersionName() + "-runtimeConf");
            if (storedConf != null) {
                return new JSONObject(storedConf);
            }
        } catch (Exception e) {
            log.d(e);
        }
        // Always returns an object, so timestamp() can add to it even when nothing was stored or
        // parsing failed.
        return new JSONObject();
    }

    /**
     * Verifies if internally a call should be made to retrieve version info
     * 
     * @return true if it should
     */
    private boolean shouldVersionCheck() {
        // A stored critical update bypasses the interval entirely.
        if (isCritical(getVersionInfo())) {
            return true;
        } else {
            long currentTs = System.currentTimeMillis();
            long lastCheckMillis = getLastCheckTimestamp();

            // Example: checkIntervalSecs 3600 gives 3,600,000 ms; with a last check at T the next
            // check runs only once now is strictly greater than T + 3,600,000.
            long interval = getEnvars().optLong(KEY_CHECKINTERVAL,
                    DEFAULT_VERSIONCHECK_PERIOD_SECONDS)
                    * 1000;

            return currentTs > (lastCheckMillis + interval);
        }
    }

    /**
     * Checks whether the version info marks a critical update
     * 
     * @param params
     * @return true if critical
     */
    private boolean isCritical(JSONObject params) {
        if (params != null)
            return params.optBoolean("critical", false);
        else
            return false;
    }

    @Override
    public void onNewUpdateDetected(JSONObject infoNewVersion) {
    }

    @Override
    public void onCriticalUpdateDetected(JSONObject infoCriticalUpdate) {

    }

    @Override
    public void onUpdateClick(Uri uri, JSONObject envars, Activity activity) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(uri);
        activity.startActivity(it);
    }

    @Override
    public void onCancel(JSONObject envars, Activity activity) {

    }

    @Override
    public void onClose(JSONObject envars, Activity activity) {
        // Closing the dialog also finishes the host activity.
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any dialog button press restarts the check interval.
        timestamp();
    }

}
