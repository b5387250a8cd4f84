/*
 * Implements GalnofenContext over an Android Context and a required Configuration, reading most
 * values from Build, PackageManager or system services on each call. Only the context,
 * configuration and device id are fixed at construction. The metadata bundle is fetched on first
 * use and cached, the extra API params sit in an AtomicReference, and the authorisation flag
 * starts true until deauthorizeApp clears it. Most lookup failures fall back to 0, null or the
 * string "null" instead of throwing.
 */
package galnofen.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.configuration.GalnofenConfiguration;
import galnofen.android.core.configuration.GalnofenMode;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.services.DeviceId;
import galnofen.android.core.services.Store;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.Logger;

import org.odinmobile.android.ODIN;

/**
 * The configuration is never null in a constructed instance, because the constructor throws
 * otherwise. Galnofen.isBoot relies on this.
 */
public class GalnofenContextImpl implements GalnofenContext {
    
    private static final Logger log = new Logger(GalnofenContextImpl.class);
    
    private final Context context;
    
    private final Configuration configuration;
    
    private final DeviceId deviceId;
    
    private Bundle metadata;
    
    /**
     * AtomicReference makes a value set by setExtraApiParams visible to other threads without
     * locking.
     */
    private AtomicReference<String> extraApiParams = new AtomicReference<String>();
    
    /**
     * Set to true in the constructor. deauthorizeApp clears it, and nothing in this class sets it
     * back.
     */
    private boolean isApplicationAuthorized;
    
    /**
     * Loads the configuration from the application through GalnofenConfiguration and throws if none
     * is found.
     */
    public GalnofenContextImpl(Context context) throws GalnofenException {
        this(context, new GalnofenConfiguration(context).getConfiguration());
    }
    
    
    public GalnofenContextImpl(Context context, Configuration configuration) throws GalnofenException {
        this.context = context;
        this.configuration = configuration;
        
        if(configuration==null)
            throw new GalnofenException("Failed to initiailized Context with empty Configuration");
            
        // Runs after the null check and after both fields are assigned, so the Store and DeviceId
        // built around this half-constructed object already see a non-null configuration.
        this.deviceId = new DeviceId(new Store(this), this);
        isApplicationAuthorized=true;
    }

   
    
    @Override
    public String getExtraApiParams() {
        return extraApiParams.get();
    }

    public void setExtraApiParams(String extraApiParams) {
        this.extraApiParams.set(extraApiParams);
    }


    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Context getContext() {
        return context;
    }
    
    @Override
    public Bundle getMetadata() {
        // The first call fetches the bundle and caches it. If the helper returns null, the next
        // call fetches again.
        if(metadata==null) {
            metadata = ApplicationMetadataHelper.getMetadata(getContext());
        }
        
        return metadata;
    }

    @Override
    public String getBundleConfiguration() {
        // Safe to call without a check, because configuration cannot be null in a constructed
        // instance.
        return getConfiguration().getBundleConfiguration();
    }

    @Override
    public String getApiKey() {
        if(configuration!=null && configuration.getApiKey()!=null){
            return configuration.getApiKey();
        }
        return null;
    }


    @Override
    public String getPackageName() {
        return getContext().getPackageName();
    }

    @Override
    public int getPackageVersionCode() {
        try {
            // Reads this app's own package. NameNotFoundException yields 0 here and null from
            // getPackageVersionName.
            return getContext().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
            return 0;
        }
    }
    
    @Override
    public String getPackageVersionName() {
        try {
            return getContext().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
            return null;
        }
    }


       @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }


    @Override
    public Locale[] getAvaLocale() {
        return Locale.getAvailableLocales();
    }

    @Override
    public String getOSCodename() {
        return Build.VERSION.CODENAME;
    }
    
    @Override
    public int getOsApiVersion() {
        return Build.VERSION.SDK_INT;
    }


    @Override
    public String getOSRelease() {
        return Build.VERSION.RELEASE;
    }


    @Override
    public String getOSIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceScreenSize() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Width then height of the default display, for example 1080 by 1920 becomes "1080x1920".
        return String.format("%dx%d", display.getWidth(), display.getHeight());
    }

    @Override
    public String getProduct() {
        return Build.PRODUCT;
    }

    @Override
    public String getBuildId() {
        return Build.ID;
    }

    @Override
    public String getFingerprint() {
        return Build.FINGERPRINT;
    }
    
    @Override
    public DeviceId getDeviceId() {
        return deviceId;
    }
    
    @Override
    public String getOdin1() {
        return ODIN.getODIN1(getContext());
    }
    
    @Override
    public String getOpenUdid() {
        return getDeviceId().getOpenUdid();
    }
    
    @Override
    public String getMacAddress() {
        WifiManager wimanager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        return wimanager.getConnectionInfo().getMacAddress();
    }
    
    @Override
    public boolean isDebuggable() {
        // True when the FLAG_DEBUGGABLE bit is set in the application flags, because the masked
        // value is then non-zero.
        return !(0 == (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
    
    @Override
    public ApplicationInfo getApplicationInfo() {
        return getContext().getApplicationInfo();
    }


    @Override
    public void deauthorizeApp() {
        isApplicationAuthorized=false;
    }


    @Override
    public boolean isApplicationAuthoirized() {
        return isApplicationAuthorized;
    }


    @Override
    public PackageInfo getPackageInfo(int packageFlags) {
        try {
            // If the lookup fails, the stack trace is printed and null is returned.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), packageFlags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public String getTeleponyId() {
        String id = null;
        
        try {
            TelephonyManager tp = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a SecurityException when the phone-state permission is
            // missing, is logged at debug. A null id becomes the literal string "null", so callers
            // always get a non-null value.
            id = tp.getDeviceId();
        } catch (ClassCastException e) {
            log.d(e);
        } catch (Exception e) {
            log.d(e);
        }
        
        if(id==null) id="null";
        return id;
    }
    
    
    @Override
    public String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
    }


    @Override
    public GalnofenMode getRunMode() {
        String mode = "";
        // If the mode key is absent, mode stays an empty string, matches neither branch, and the
        // result is PRODUCTION.
        if(getMetadata().containsKey(Constants.METADATA.KEY_MODE)) {
            mode = getMetadata().getString(Constants.METADATA.KEY_MODE);
        }
        if(mode.equals("testing")) {
            return GalnofenMode.TEST;
        } else if (mode.equals("debug")) {
            return GalnofenMode.DEBUG;
        }
        return GalnofenMode.PRODUCTION;
    }


    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the result is null, which isOnline treats as offline.
        if(cm!=null){
            return cm.getActiveNetworkInfo();
        }
        return null;
    }


    @Override
    public boolean isOnline() {
        final NetworkInfo info = getNetworkInfo();
        return info!=null && info.isConnectedOrConnecting();
    }
}
