package galnofen.android.core.banner;

/**
 * The banner sizes a plugin can be asked for.
 */
public enum BannerSize {
    Size320x50,
    Size720x120
}
