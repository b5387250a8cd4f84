/*
 * Shows the envar-configured "baseUrl" as a takeover, either in an external browser or in a
 * GalnofenActivity that hosts a WebView layout, and reports progress to the caller's
 * TakeoverListener. loadTakeover reads the "openInExternalBrowser" setting, which may be a Boolean
 * or an object. In the external path it starts an ACTION_VIEW intent and reports finished and
 * dismissed at once. In the in-app path it builds ActivityMetadata whose single
 * GalnofenWebviewActivityHandler is handed to the activity and to every WebViewLayout it creates,
 * so page events reach the same listener. Both paths build the final URL the same way,
 * interpolating it and then appending the rewards extra params. Links that do not start with
 * "http" are sent out of the WebView and end the takeover.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.ui.ActivityMetadata;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.core.ui.GalnofenActivityHandler;
import galnofen.android.core.ui.GalnofenWebviewActivityHandler;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONObject;

@Plugin(version = "1.0")
public class WebviewPlugin extends BasePlugin implements TakeoverPlugin,
        galnofen.android.core.plugin.interfaces.Plugin {

    private Logger logger = new Logger(WebviewPlugin.class);
    protected final static String BASEURL_KEY = "baseUrl";
    private final static String TITLE_KEY = "title";

    private final static String STYLE_KEY = "style";
    private final static String MARGIN_KEY = "margin";
    private final static String BORDERWIDTH_KEY = "borderWidth";
    /**
     * The same radius is given for x and y on all four corners of the grey background, since
     * setCornerRadii takes eight values.
     */
    private final static float BORDER_RADII = 15.0f;

    protected HashMap<String, String> contextMap = new HashMap<String, String>();

    private static final String TIMEOUT_KEY = "timeout";

    private static final String KEY_OPEN_IN_EXTERNAL_BROWSER = "openInExternalBrowser";
    private static final String KEY_OPEN_IN_EXTERNAL_BROWSER_ENABLED = "enabled";
    private static final String KEY_OPEN_IN_EXTERNAL_ACTIVITY_HISTORY = "activityHistory";

    private static final String KEY_EXTRAPARAMS = "extraParams";
    private static final String KEY_REWARDS = "rewards";

    @Override
    public void init() {

    }

    @Override
    public void loadTakeover(String zone, String feature, TakeoverListener takeoverListener,
            Activity activity) {
        // The feature argument is ignored, so both overloads behave the same.
        loadTakeover(zone, takeoverListener, activity);
    }

    @Override
    public void loadTakeover(String zone, final TakeoverListener takeoverListener,
            final Activity activity) {

        try {

            // A missing baseUrl gives null here, which leads to didFailedToLoadTakeover.
            String url = getEnvars().optString(BASEURL_KEY, null);

            // Being offline or having no URL fails the load, and so does any exception thrown in
            // this block.
            if (getGalnofenContext().isOnline() && url != null) {

                // backward compatable for "openInExternalBrowser" type change.
                // Note: older envars will be type of Boolean and activity history is
                // default as true.
                boolean openInExternalBrowser = false;
                boolean activityHistory = true;

                // Example values: {"enabled":true,"activityHistory":false} opens externally
                // without history; plain true opens externally and keeps history; any other type,
                // or no key, uses the in-app WebView.
                Object obj = getEnvars().opt(KEY_OPEN_IN_EXTERNAL_BROWSER);
                if (obj instanceof JSONObject) { // newer version of env setting
                    openInExternalBrowser = ((JSONObject) obj).optBoolean(
                            KEY_OPEN_IN_EXTERNAL_BROWSER_ENABLED, false);
                    activityHistory = ((JSONObject) obj).optBoolean(
                            KEY_OPEN_IN_EXTERNAL_ACTIVITY_HISTORY, true);
                } else {
                    if (obj instanceof Boolean) {// current env settings
                        openInExternalBrowser = getEnvars().optBoolean(KEY_OPEN_IN_EXTERNAL_BROWSER);
                    }
                }

                if (openInExternalBrowser) {
                    // When the listener declines, nothing further is reported on either path.
                    if (takeoverListener.shouldShowTakeover()) {

                        // The plugin cannot follow the browser, so finished and dismissed are
                        // reported right after it is launched.
                        loadUrlByExternalBrowser(activity, url, activityHistory);
                        takeoverListener.didFinishedLoadingTakeover();
                        takeoverListener.onDismissTakeover();
                    }
                } else {
                    // A fresh id per load, handed to the handler together with this metadata.
                    final String requestId = UUIDGenerator.generateSecureUUID();
                    ActivityMetadata activityMetadata = new ActivityMetadata() {
                        // One handler per metadata instance, returned both to the layout in
                        // getView and to GalnofenActivity, so both report to the same listener.
                        final GalnofenWebviewActivityHandler galnofenWebviewActivityHandler = new GalnofenWebviewActivityHandler(
                                this, requestId);

                        // The activity reaches the caller's listener through this method.
                        @Override
                        public TakeoverListener getListener() {
                            return takeoverListener;
                        }

                        @Override
                        public ViewGroup.LayoutParams getLayoutParams() {

                            // The hosting content fills the whole activity window.
                            return new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT);

                        }

                        @Override
                        public View getView() {

                            try {
                                // Each call builds a new layout; when the activity or envars are
                                // null, the GalnofenException is logged and no view is returned.
                                return new WebViewLayout(activity, getEnvars(),
                                        galnofenWebviewActivityHandler);
                            } catch (GalnofenException e) {
                                logger.w(e);
                                return null;
                            }
                        }

                        @Override
                        public void modifyIntent(Intent intent) {
                            // NO_HISTORY keeps the takeover activity off the back stack once it is
                            // left, and SINGLE_TOP reuses an instance already on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        }

                        @Override
                        public int getTheme() {
                            // A translucent, title-less theme lets the caller show through the
                            // margins around the rounded panel.
                            return android.R.style.Theme_Translucent_NoTitleBar;
                        }

                        @Override
                        public int getAnimation() {
                            return android.R.style.Animation_Translucent;
                        }

                        @Override
                        public GalnofenActivityHandler getGalnofenActivityHandler() {
                            return galnofenWebviewActivityHandler;
                        }
                    };
                    // Only the handler is passed; it was built with this metadata and can reach
                    // the listener, view and intent settings from it.
                    GalnofenActivity.startActivity(activity,
                            activityMetadata.getGalnofenActivityHandler());
                }
            } else
                takeoverListener.didFailedToLoadTakeover();
        } catch (Exception e) {
            takeoverListener.didFailedToLoadTakeover();
        }

    }

    class WebViewLayout extends RelativeLayout {
        private JSONObject envars;

        private ProgressBar progressBar;
        private GalnofenWebView galnofenWebView;
        private TextView titleView;
        private String title;

        private GalnofenWebviewActivityHandler galnofenWebviewActivityHandler;

        public WebViewLayout(Context context, JSONObject envars,
                GalnofenWebviewActivityHandler galnofenWebviewActivityHandler) throws GalnofenException {
            super(context);
            // Both arguments are required before any view is built.
            if (context == null || envars == null)
                throw new GalnofenException("Error in starting Galnofen WebView, argument empty");
            this.envars = envars;
            this.galnofenWebviewActivityHandler = galnofenWebviewActivityHandler;

            // When the handler says the takeover should not show, onClose is called on it, and the
            // rest of the constructor still runs.
            if (!galnofenWebviewActivityHandler.shouldShowTakeover())
                galnofenWebviewActivityHandler.onClose();

            // configurable variable declaration
            JSONObject styleObj = getEnvars().optJSONObject(STYLE_KEY);
            // Both values default to 0; for example, style {"margin":20,"borderWidth":4} insets
            // the panel by 20 px and the WebView by 4 px inside it, leaving a 4 px grey band as a
            // border.
            int margin = 0, borderWidth = 0;
            if (styleObj != null) {
                margin = styleObj.optInt(MARGIN_KEY, 0);
                borderWidth = styleObj.optInt(BORDERWIDTH_KEY, 0);
            }

            // createLoading progress bar
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
            // The spinner stays visible until the chrome client sees progress above 95.
            progressBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(progressBarLayoutParams);
            this.addView(progressBar);

            // createLoading layout
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // The margin goes on both this layout and the background panel, so the panel stays
            // inset inside the window.
            if (margin > 0) {
                layoutParams.setMargins(margin, margin, margin, margin);
            }
            this.setLayoutParams(layoutParams);

            // createLoading bg Layout
            LinearLayout bgLinearLayout = new LinearLayout(this.getContext());
            bgLinearLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams bgLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            if (margin > 0) {
                bgLayoutParams.setMargins(margin, margin, margin, margin);
            }
            // Two equal colours make the gradient a solid light grey.
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] { Color.LTGRAY, Color.LTGRAY });
            gradientDrawable.setCornerRadii(new float[] { BORDER_RADII, BORDER_RADII, BORDER_RADII,
                    BORDER_RADII, BORDER_RADII, BORDER_RADII, BORDER_RADII, BORDER_RADII });
            bgLinearLayout.setBackgroundDrawable(gradientDrawable);
            bgLinearLayout.setLayoutParams(bgLayoutParams);
            this.addView(bgLinearLayout);

            titleView = new TextView(this.getContext());
            titleView.setTextAppearance(this.getContext(), android.R.style.TextAppearance_Medium);
            titleView.setPadding(16, 12, 4, 4);
            // Zero lines keeps the title collapsed until text is set.
            titleView.setLines(0);
            // if no title is configured, the page title is used once loaded
            title = getEnvars().optString(TITLE_KEY, null);
            // An empty configured title leaves the view collapsed, and since title is not null,
            // the page title never replaces it either.
            if (title != null && !title.equals("")) {
                titleView.setText(title);
                titleView.setLines(1);
            }
            bgLinearLayout.addView(titleView);

            // addView GalnofenWeView
            galnofenWebView = new GalnofenWebView(context, this.envars.optString(BASEURL_KEY));
            LinearLayout.LayoutParams webviewLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // The border width insets the WebView inside the grey panel so that the panel shows
            // around it.
            if (borderWidth > 0) {
                webviewLayoutParams.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
            }
            galnofenWebView.setLayoutParams(webviewLayoutParams);
            bgLinearLayout.addView(galnofenWebView);

            // The spinner was added before the panel, so it is raised to draw above the later
            // children.
            progressBar.bringToFront();
        }

        public GalnofenWebView getGalnofenWebView() {
            return galnofenWebView;
        }

        public class GalnofenWebView extends WebView {

            private String url;

            public GalnofenWebView(Context context, String url) {
                super(context);

                // this.url keeps the interpolated URL with its extra params, as loaded;
                // onPageFinished reports loading finished only when the finished URL equals it.
                url = stringInterpolation(url);
                url = setUrlExtraParams(url);
                this.url = url;

                // JavaScript is enabled for every page loaded in this view.
                getSettings().setJavaScriptEnabled(true);

                setWebViewClient(new GalnofenWebViewClient());
                setWebChromeClient(new GalnofenWebChromeClient());

                loadUrl(url);
                logger.i("webview loadUrl: %s", url);

            }

            @Override
            public void stopLoading() {
                super.stopLoading();
            }

            private class GalnofenWebViewClient extends WebViewClient {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // The check ignores case, so http and https links of any case stay in the
                    // WebView (false lets it load them); any other scheme, such as "tel:", is
                    // handed to the system.
                    if (url.toLowerCase().startsWith("http")) {
                        return false;
                    } else {

                        // NO_HISTORY keeps the app that opens this link off the back stack once it
                        // is left.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setData(Uri.parse(url));

                        // check whether any activity can handle the url
                        List<ResolveInfo> infos = getContext().getPackageManager().queryIntentActivities(
                                intent, 0);

                        // if one is found, open the url
                        if (infos.size() >= 1)
                            view.getContext().startActivity(intent);
                        // The takeover is dismissed even when no app could open the link.
                        galnofenWebviewActivityHandler.onDismissTakeover();
                    }

                    // Returning true stops the WebView from trying to load the non-http URL
                    // itself.
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // Only a page whose URL equals the one loaded in the constructor reports
                    // loading finished; a redirect to any other URL never does.
                    if (GalnofenWebView.this.url.equals(url)) {
                        galnofenWebviewActivityHandler.didFinishedLoadingTakeover();
                    }
                    // set default title
                    if (titleView != null && title == null) {
                        // The page title is used only when no title was configured at all.
                        titleView.setLines(1);
                        titleView.setText(view.getTitle());
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            class GalnofenWebChromeClient extends WebChromeClient {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (progressBar != null) {
                        // The spinner is hidden from 96 to 100 percent and shown again if a later
                        // load reports lower progress, such as 10.
                        if (newProgress > 95) {
                            if (progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                        } else if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isAvailable(String zone, String feature) {
        // Only connectivity is checked; a missing baseUrl is found later, in loadTakeover.
        return getGalnofenContext().isOnline();
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);

    }

    /**
     * The URL is built exactly as in the WebView; when activityHistory is false, the browser gets
     * the same SINGLE_TOP and NO_HISTORY flags as the in-app activity.
     */
    private void loadUrlByExternalBrowser(Context context, String url, boolean activityHistory) {
        url = stringInterpolation(url);
        url = setUrlExtraParams(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!activityHistory) {
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        context.startActivity(browserIntent);
    }

    private String setUrlExtraParams(String url) {
        // Each string extra param under rewards.extraParams is appended as "&key=value", as it
        // stands, in the order given by the keys iterator, whatever the URL already holds.
        String urlWithExtra = new String(url);
        JSONObject rewardsObj = getEnvars().optJSONObject(KEY_REWARDS);
        if (rewardsObj != null) {
            JSONObject extraParamsObj = rewardsObj.optJSONObject(KEY_EXTRAPARAMS);
            if (extraParamsObj != null) {
                Iterator<String> itr = extraParamsObj.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    String value = extraParamsObj.optString(key, null);
                    if (value != null)
                        urlWithExtra += "&" + key + "=" + value;
                }
            }
        }
        return urlWithExtra;
    }

}
