/*
 * Static factories, each returning a new android.view.animation.Animation: four horizontal slides
 * and a fade-out. The class name hides the platform type, which is why that type is written fully
 * qualified. The slides use RELATIVE_TO_PARENT, so 1.0 means one full parent width. Each slide
 * runs 400 ms with an AccelerateInterpolator, starting slowly and speeding up, and has no vertical
 * movement.
 */
package galnofen.android.core.ui.anim;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

public class Animation {

    public static android.view.animation.Animation inFromRightAnimation() {

        // Starts one parent width to the right (X delta +1.0) and ends at 0, its normal position.
        // With a 1080 px wide parent, the view travels 1080 px leftward.
        android.view.animation.Animation inFromRight = new TranslateAnimation(android.view.animation.Animation.RELATIVE_TO_PARENT,
                +1.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
                0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(400);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static android.view.animation.Animation outToLeftAnimation() {
        // Moves from 0 to -1.0, ending one parent width to the left, past the parent's left edge.
        android.view.animation.Animation outtoLeft = new TranslateAnimation(android.view.animation.Animation.RELATIVE_TO_PARENT,
                0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, -1.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
                0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(400);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    public static android.view.animation.Animation inFromLeftAnimation() {
        // Starts at -1.0, one parent width to the left, and slides right into place.
        android.view.animation.Animation inFromLeft = new TranslateAnimation(android.view.animation.Animation.RELATIVE_TO_PARENT,
                -1.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
                0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(400);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    public static android.view.animation.Animation outToRightAnimation() {
        // Ends at +1.0, fully past the parent's right edge.
        android.view.animation.Animation outtoRight = new TranslateAnimation(android.view.animation.Animation.RELATIVE_TO_PARENT,
                0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, +1.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
                0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(400);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    public static android.view.animation.Animation fadeOut() {
        // Opacity goes from fully opaque to fully transparent over 1000 ms with no start delay.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setStartOffset(0);
        return fadeOut;
    }
}
