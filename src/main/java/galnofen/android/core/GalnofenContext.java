/*
 * Read-only view of the host app and device that SDK services take when they are built:
 * configuration and API key, manifest metadata, package version, locale, OS build fields, device
 * identifiers, network state, and an authorisation flag that deauthorizeApp clears.
 */
package galnofen.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Locale;

import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.configuration.GalnofenMode;
import galnofen.android.core.services.DeviceId;

public interface GalnofenContext {
    
    /**
     * Holds the extra string passed to Galnofen.boot, or null when none was given.
     */
    public String getExtraApiParams();
    
    public Configuration getConfiguration();
    
    public Context getContext();
    
    /**
     * Returns the application's metadata bundle from the AndroidManifest.xml file
     */
    public Bundle getMetadata();
    
    public String getBundleConfiguration();
    
    public String getApiKey();
    
    public String getPackageName();
    
    public int getPackageVersionCode();
    
    
    public String getPackageVersionName();
    
    public Locale getLocale();
    
    public Locale[] getAvaLocale();
    
    public String getOSCodename();
    
    public String getOSRelease();
    
    public String getOSIncremental();
    
    public int getOsApiVersion();
    
    public String getDeviceManufacturer();
    
    public String getDeviceModel();

    public String getDeviceScreenSize();
    
    public String getProduct();
    
    public String getBuildId();
    
    public String getFingerprint();
    
    public GalnofenMode getRunMode();
    
    public NetworkInfo getNetworkInfo();
    
    /** returns the telephony device id, requires permission */
    public String getTeleponyId();
    
    public String getAndroidId();
    
    public DeviceId getDeviceId();
    
    public String getOdin1();
    
    public String getOpenUdid();
    
    public String getMacAddress();
    
    public boolean isDebuggable();
    
    /**
     * The flags are passed through to the package manager lookup for this app's own package.
     */
    public PackageInfo getPackageInfo(int packageFlags);
    
    public ApplicationInfo getApplicationInfo();
    
    public void deauthorizeApp();
    
    /**
     * False once deauthorizeApp has been called on the same instance.
     */
    public boolean isApplicationAuthoirized();
    
    /**
     * True when the active network is connected or connecting.
     */
    public boolean isOnline();
    
}
