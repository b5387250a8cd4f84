/*
 * Integrates Flurry analytics and the AppCircle offer feed. Sessions follow activity start and
 * stop, and events go straight to FlurryAgent. init reads apiKey through onEnvarsChange, then
 * enables AppCircle and sets user cookies when envars holds rewards.appCircle. loadTakeover builds
 * a FeedDialog with a message and one AppCircleOfferView per offer. Tapping a row animates it out,
 * refreshes the cookies, accepts the offer, hides the row and re-stripes the rest through
 * updateColor. Orientation is locked while the dialog shows and unlocked on dismiss, through the
 * shared orientationLocker field.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.AdImage;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.flurry.android.Offer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.core.ui.feed.FeedDialog;
import galnofen.android.util.Logger;
import galnofen.android.util.OrientationLocker;

import org.json.JSONObject;

@Plugin(version = "1.1", preload = true)
public class FlurryPlugin extends BasePlugin implements TakeoverPlugin,
        galnofen.android.core.plugin.interfaces.AnalyticsPlugin, EnvarsListener,
        galnofen.android.core.plugin.interfaces.Plugin {

    /**
     * Set by onEnvarsChange and sent with every session start.
     */
    private String apiKey;

    private static final Logger log = new Logger(FlurryPlugin.class);

    /**
     * Created each time a dialog is shown in loadTakeover; the dismiss listener unlocks whichever
     * locker the field holds at that moment.
     */
    OrientationLocker orientationLocker;

    /**
     * Envars path rewards.appCircle.extraParams holds extra cookie key/value pairs.
     */
    private static final String KEY_EXTRAPARAMS = "extraParams";

    private static final String KEY_REWARDS = "rewards";

    private static final String KEY_APPCIRCLE = "appCircle";

    @Override
    public void init() {
        // init reuses onEnvarsChange to read apiKey and then validates it; a missing key becomes
        // an empty string and throws.
        onEnvarsChange();
        if (apiKey.equals("")) {
            throw new RuntimeException("[FlurryPlugin]Json Parse Error");
        }
        // AppCircle is enabled only when envars defines rewards.appCircle, and the install id
        // becomes the Flurry user id.
        if (getAppcircle() != null) {
            FlurryAgent.enableAppCircle();
            FlurryAgent.setUserId(getGalnofenContext().getDeviceId().getInstallId());
            setFlurryCookies(FlurryAgent.getAppCircle());
        }
    }

    @Override
    public void onEnvarsChange() {
        // Only apiKey is refreshed here; AppCircle cookies are set in init and again before each
        // accepted offer.
        apiKey = getEnvars().optString("apiKey");
    }

    @Override
    public void loadTakeover(String zone, String feature, final TakeoverListener takeoverListener,
            final Activity activity) {
        try {
            final AppCircle ac = FlurryAgent.getAppCircle();
            // Missing config and an empty offer list are raised as exceptions, so every failure
            // path ends in the catch that reports didFailedToLoadTakeover.
            final JSONObject json = getAppcircle();
            if (json == null) {
                throw new GalnofenException("Empty appCircle rewards");
            }
            final String message = formatString("message", json);
            List<Offer> offers = ac.getAllOffers();
            // The dialog is built only with at least one offer and a points value present. Here
            // points is checked only for presence, while isAvailable requires it to be above 0.
            if (offers != null && offers.size() > 0 && json.optString("points", null) != null) {
                final FeedDialog dialog = new FeedDialog(activity, json.optString("title",
                        "Offers"));
                // The message header is a white TextView styled in an instance initializer.
                TextView textView = new TextView(activity) {
                    {
                        this.setBackgroundColor(Color.WHITE);
                        this.setTextAppearance(activity, android.R.style.TextAppearance_Theme);
                        this.setTextColor(Color.rgb(0x12, 0xa5, 0xf4));
                        this.setText(message);
                        this.setPadding(8, 8, 20, 8);
                    }
                };
                dialog.addView(textView);
                // Each row click slides the row out over 500 ms and acts only when the animation
                // ends.
                AppCircleOfferViewOnClickListener offerViewOnClickListener = new AppCircleOfferViewOnClickListener() {

                    @Override
                    public void onClick(final View view, final Offer offer) {

                        Animation anim = AnimationUtils.loadAnimation(activity,
                                android.R.anim.slide_out_right);
                        anim.setDuration(500);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                // Cookies are set again just before acceptOffer.
                                setFlurryCookies(FlurryAgent.getAppCircle());
                                ac.acceptOffer(activity, offer.getId());

                                // The row is hidden, not removed, and updateColor skips it because
                                // it is GONE.
                                view.setVisibility(View.GONE);
                                FlurryPlugin.this.updateColor(dialog);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        view.startAnimation(anim);
                    }
                };

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog) {
                        try {
                            // Dismissal is reported to the listener and the orientation is
                            // unlocked; any exception here is logged, not rethrown.
                            takeoverListener.onDismissTakeover();
                            orientationLocker.unlockOrientation();
                        } catch (Exception ex) {
                            log.d(ex);
                        }

                    }
                });

                if (offers != null && !offers.isEmpty()) {
                    for (Offer offer : offers) {
                        dialog.addView(new AppCircleOfferView(activity, offer, offerViewOnClickListener));
                    }
                }

                // Striping runs once all rows are added.
                updateColor(dialog);
                // The listener hears that loading finished before it is asked whether to show, and
                // the orientation lock is taken only when the dialog is actually shown.
                takeoverListener.didFinishedLoadingTakeover();
                if (takeoverListener.shouldShowTakeover()) {
                    orientationLocker = new OrientationLocker(activity);
                    orientationLocker.lockOrientation();
                    dialog.show();
                }
            } else {
                throw new GalnofenException("Empty Offers");
            }

        } catch (Exception ex) {
            // Any exception, including one from building the views, reports a failed load.
            takeoverListener.didFailedToLoadTakeover();
        }
    }

    /**
     * device_id is the install id, and credits is the appCircle points value, defaulting to "0".
     * Each extraParams key becomes its own cookie with its string value. An exception is logged as
     * a warning and skips the remaining cookies.
     */
    private void setFlurryCookies(AppCircle appCircle) {
        try {
            appCircle.addUserCookie("device_id", getGalnofenContext().getDeviceId().getInstallId());
            appCircle.addUserCookie("credits", getAppcircle().optString("points", "0"));
            JSONObject rewardsObj = getEnvars().optJSONObject(KEY_REWARDS);
            if (rewardsObj != null) {
                final JSONObject appCircleObj = rewardsObj.optJSONObject(KEY_APPCIRCLE);
                if (appCircleObj != null) {
                    JSONObject extraParamsObj = appCircleObj.optJSONObject(KEY_EXTRAPARAMS);
                    if (extraParamsObj != null) {
                        Iterator<String> itr = extraParamsObj.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            appCircle.addUserCookie(key, extraParamsObj.optString(key));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.w(ex);
        }
    }

    @Override
    public void loadTakeover(String zone, TakeoverListener takeoverListener, Activity activity) {
        // The feature is passed as an empty string.
        loadTakeover(zone, "", takeoverListener, activity);
    }

    @Override
    public boolean isAvailable(String zone, String feature) {
        // Requires rewards.appCircle, points above 0, at least one offer and a connection; the
        // offer list is fetched again on every call.
        return getAppcircle() != null
                && getAppcircle().optInt("points") > 0
                && FlurryAgent.getAppCircle().getAllOffers().size() > 0
                && getGalnofenContext().isOnline();
    }

    @Override
    public void logEvent(String eventName, Map<String, String> parameter) {
        // A null map uses the name-only overload.
        if (parameter == null) {
            FlurryAgent.logEvent(eventName);
        } else {
            FlurryAgent.logEvent(eventName, parameter);
        }
    }

    @Override
    public void onStart(Activity activity) {
        // Each start opens a Flurry session. The catalog intent name is the package name plus a
        // dot plus the plugin name, e.g. com.foo and Flurry give com.foo.Flurry.
        logStartSession(activity);
        FlurryAgent.setCatalogIntentName(getGalnofenContext().getPackageName() + "." + getName());
        FlurryAgent.setLogEnabled(true);
    }

    @Override
    public void onStop(Activity activity) {
        logEndSession(activity);
    }

    @Override
    public void logStartSession(Context context) {
        // The context argument is not used; Flurry always gets the framework's context.
        FlurryAgent.onStartSession(getGalnofenContext().getContext(), apiKey);
    }

    @Override
    public void logEndSession(Context context) {
        FlurryAgent.onEndSession(getGalnofenContext().getContext());
    }

    private JSONObject getAppcircle() {
        // Returns rewards.appCircle, or null when either level is missing; callers treat null as
        // AppCircle being off.
        JSONObject rewardJson = getEnvars().optJSONObject("rewards");
        if (rewardJson != null) {
            return rewardJson.optJSONObject("appCircle");
        }
        return null;
    }

    /**
     * Row click callback that also receives the row's Offer, so the handler needs no lookup.
     */
    abstract class AppCircleOfferViewOnClickListener {
        public abstract void onClick(View view, Offer offer);
    }

    public void updateColor(FeedDialog dialog) {
        // Visible offer rows alternate light and dark gray, starting light. Other children, such
        // as the message view, and hidden rows do not flip the state; for example, rows A, B
        // (gone) and C come out light, unchanged and dark.
        boolean colorstate = true;

        // Alternate the background of the visible offer rows
        for (int i = 0; i < dialog.getContainer().getChildCount(); i++) {
            if (dialog.getContainer().getChildAt(i) instanceof AppCircleOfferView) {
                if (dialog.getContainer().getChildAt(i).getVisibility() != View.GONE) {
                    dialog.getContainer().getChildAt(i)
                            .setBackgroundColor(colorstate ? 0xFFCCCCCC : 0xFF888888);
                    colorstate = !colorstate;
                }
            }
        }
    }

    /**
     * One offer row: the image is centered vertically on the left, the name sits to its right, and
     * the price sits below the name, aligned to its left edge. The whole row is clickable.
     */
    public class AppCircleOfferView extends RelativeLayout implements View.OnClickListener {
        private Offer offer;

        private FrameLayout adImageFrame, rightendFrameLayout;

        private ImageView adImageView;

        private TextView nameTextView;

        private TextView descrptionTextView;

        private TextView priceTextView;

        private AppCircleOfferViewOnClickListener appCircleOfferViewOnClickListener;

        /**
         * View ids used only as anchors for the RelativeLayout rules between the three children.
         */
        private static final int IMAGEVIEWID = 1, NAME_TEXTVIEWID = 2, PRICE_TEXTVIEWID = 3;

        public AppCircleOfferView(Context context, Offer offer,
                AppCircleOfferViewOnClickListener listener) {
            super(context);
            this.offer = offer;
            this.appCircleOfferViewOnClickListener = listener;
            this.setPadding(16, 16, 16, 16);
            RelativeLayout.LayoutParams packParam = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(packParam);
            // The offer image bytes are decoded with BitmapFactory, and undecodable data yields a
            // null bitmap and an empty image.
            View imageView = getImageView(getOfferImage().getImageData(), IMAGEVIEWID);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
                {
                    this.addRule(CENTER_VERTICAL);
                }
            };
            this.addView(imageView, params);

            TextView nameTextView = getTextView(getOfferName(), android.R.style.TextAppearance_Large,
                    Color.BLACK, NAME_TEXTVIEWID);
            nameTextView.setPadding(8, 2, 2, 2);
            // Long names stay on one line instead of wrapping.
            nameTextView.setSingleLine(true);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
                {
                    this.addRule(RelativeLayout.RIGHT_OF, IMAGEVIEWID);
                }
            };
            this.addView(nameTextView, params1);

            TextView priceTextView = getTextView(getOfferPrice(), android.R.style.TextAppearance_Medium,
                    Color.BLACK, PRICE_TEXTVIEWID);
            priceTextView.setPadding(8, 2, 2, 2);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
                {
                    this.addRule(RelativeLayout.BELOW, NAME_TEXTVIEWID);
                    this.addRule(RelativeLayout.ALIGN_LEFT, NAME_TEXTVIEWID);
                }
            };
            this.addView(priceTextView, params2);

            this.setOnClickListener(this);
        }

        public TextView getTextView(String text, int textApperence, int color, int ID) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setId(ID);
            textView.setTextAppearance(this.getContext(), textApperence);
            textView.setTextColor(color);
            return textView;
        }

        public ImageView getImageView(byte[] imageByte, int ID) {
            ImageView imageView = new ImageView(getContext());
            imageView.setId(ID);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(this.getOfferImage().getImageData(), 0,
                    this.getOfferImage().getImageData().length));
            return imageView;
        }

        /**
         * Builds a view whose background is a left-to-right gradient rectangle of the given
         * colors.
         */
        public View getGradientLine(int[] colorList) {
            View gradientline = new View(getContext());
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    colorList);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientline.setBackgroundDrawable(gradientDrawable);
            return gradientline;
        }

        public void onClick(View view) {
            // Passes this row with its offer, so the handler animates and hides the whole row.
            appCircleOfferViewOnClickListener.onClick(this, this.getOffer());
        }

        public long getOfferId() {
            return offer.getId();
        }

        public String getOfferName() {
            return offer.getName();
        }

        public String getOfferDescription() {
            return offer.getDescription();
        }

        // Price is given in cents
        public String getOfferPrice() {
            // Zero or negative prices show Free; otherwise the cents are divided by 100 and
            // printed with Float.toString, so 199 becomes 1.99 and 100 becomes 1.0.
            return offer.getPrice() <= 0 ? "Free" : Float.toString(((float) offer.getPrice()) / 100);
        }

        public String getOfferUrl() {
            return offer.getUrl();
        }

        public AdImage getOfferImage() {
            return offer.getImage();
        }

        public Offer getOffer() {
            return offer;
        }

    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
    }

}
