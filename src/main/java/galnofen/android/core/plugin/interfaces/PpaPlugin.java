/*
 * A Plugin that is told, by key, when an action is complete.
 */
package galnofen.android.core.plugin.interfaces;

public interface PpaPlugin extends Plugin
{

    void actionComplete(String key);
}
