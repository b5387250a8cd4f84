package galnofen.android.core.services;

/**
 * Told by Envars after a server refresh has been stored.
 */
public interface EnvarsListener {

    void onEnvarsChange();
}
