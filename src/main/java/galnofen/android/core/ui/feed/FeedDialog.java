/*
 * Wraps an AlertDialog whose content is a vertical LinearLayout held inside a ScrollView, so any
 * number of views added to that container can be scrolled within the dialog. The constructor
 * builds the whole dialog at once, so the container and dialog exist before addView, show, hide or
 * the listener setter can be called. Callers fill the container, then show, hide or check the
 * dialog.
 */
package galnofen.android.core.ui.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Custom dialog window for displaying feeds
 * 
 */
public class FeedDialog {

    private String title;
    private Window window;
    private Dialog dialog;
    private Context context;
    private LinearLayout container;

    public FeedDialog(Context context, String title) {
        this.context = context;
        this.title = title;

        // Must run in the constructor, because every other method uses container or dialog and
        // would fail on null without it.
        createDialog();
    }

    public void addView(View v) {
        container.addView(v);
    }

    public void show() {

        dialog.show();

    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * hide only hides the window without dismissing it, so a listener set through
     * setOnDismissListener is not called here.
     */
    public void hide() {
        dialog.hide();
    }

    private void createDialog() {

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setScrollContainer(true);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        ScrollView scollview = new ScrollView(context);
        scollview.setSmoothScrollingEnabled(true);
        scollview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The ScrollView takes the container as its single child, which is what makes a long feed
        // scrollable.
        scollview.addView(container);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(scollview);
        // A null title leaves the dialog without a title bar text instead of setting one.
        if (title != null) {
            builder.setTitle(title);
        }
        dialog = builder.create();

        window = dialog.getWindow();

        // These attributes are changed on the window's existing parameter object after create(),
        // before the dialog is first shown.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 100.0f;
        lp.windowAnimations = android.R.style.Animation_Translucent;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public LinearLayout getContainer() {
        return container;
    }

}
