/*
 * Builds one step of a guided tour as a full-screen overlay on the activity's window. show()
 * creates a tinted overlay that takes all touches and a vertical popup holding the builder's title
 * and message, then defers to place() until the target view has been laid out. place() finds the
 * target's bounds relative to the decor view, puts a round marker inside them and the popup above
 * or below them, attaches the overlay and plays the builder's animation on the popup. The layer
 * field ties the two together: apply() removes the overlay and clears it, so a layout callback
 * still waiting for an old step places nothing. effect and popupBuilder must be set before show();
 * placement is read when placing.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one step over the activity: an overlay over the whole screen, a marker on the target view
 * and a popup with the title and message above or below it.
 */
public class BaseComposer {

    /**
     * Context for every view the step creates and owner of the window whose decor view receives
     * the overlay.
     */
    protected final Activity activity;
    /**
     * The view the step points at; show() calls isLaidOut() on it and reads its window position,
     * so it must be non-null by then.
     */
    protected View view;
    /**
     * Set by show() and cleared by apply(), so it holds the builder of the step now shown or
     * waiting for layout.
     */
    protected PopupBuilder pendingBuilder;
    PopupBuilder popupBuilder;
    Placement placement;
    Effect effect;
    /**
     * Overlay of the most recent show(); only its identity is compared, never its contents.
     */
    private FrameLayout layer;

    public BaseComposer(Activity activity) {
        this.activity = activity;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public void setPopupBuilder(PopupBuilder popupBuilder) {
        this.popupBuilder = popupBuilder;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    /**
     * Builds the step now and lays it over the screen once the target view has been laid out.
     */
    public void show() {
        // Copies are captured so that setter calls made while the step waits for layout do not
        // change this step.
        final View target = view;
        final PopupBuilder builder = popupBuilder;
        final Placement marker = placement;
        final FrameLayout step = new FrameLayout(activity);
        step.setBackgroundColor(effect.color);
        step.setOnClickListener(effect.clickListener);
        // Keeps the overlay clickable even when the effect's listener is null, so taps are
        // consumed by it rather than reaching the views beneath.
        step.setClickable(true);

        // Converts dp to pixels: at density 2.0 the 16 dp padding becomes 32 px and the 24 dp
        // marker 48 px.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout popup = new LinearLayout(activity);
        popup.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * density);
        popup.setPadding(pad, pad, pad, pad);
        // The ids let the popup, title and description be looked up by id after they are added.
        popup.setId(ViewIds.toolTip_container);
        TextView title = new TextView(activity);
        title.setId(ViewIds.title);
        title.setText(builder.title);
        title.setTextColor(builder.textColor);
        // The unit of setTextSize with one argument is sp, so the title scales with the user's
        // font setting.
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        popup.addView(title);
        TextView message = new TextView(activity);
        message.setId(ViewIds.description);
        message.setText(builder.message);
        message.setTextColor(builder.textColor);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        popup.addView(message);

        // place() adds and animates builder.container, so it must hold this popup before placing
        // can run.
        builder.container = popup;
        pendingBuilder = builder;
        layer = step;

        // Before layout, the target's width, height and window location are still zero, so placing
        // waits for the first global layout pass.
        if (target.isLaidOut()) {
            place(step, target, marker, builder, density);
        } else {
            target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it places the step at most once even
                    // though layout passes repeat.
                    target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Skipped when the step was taken off before the target was laid out.
                    if (layer == step) {
                        place(step, target, marker, builder, density);
                    }
                }
            });
        }
    }

    /**
     * Gets the target's bounds relative to the decor view by subtracting the decor's window
     * location from the target's. For example, decor at (0,0) and a 200x80 target at (100,300)
     * give bounds (100,300,300,380); both margins below are measured in this frame.
     */
    private void place(FrameLayout step, View target, Placement marker, PopupBuilder builder, float density) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] origin = new int[2];
        int[] at = new int[2];
        decor.getLocationInWindow(origin);
        target.getLocationInWindow(at);
        Rect bounds = new Rect(at[0] - origin[0], at[1] - origin[1],
                at[0] - origin[0] + target.getWidth(), at[1] - origin[1] + target.getHeight());

        // The marker is a dot placed inside the target after the placement's gravity.
        int size = Math.round(24 * density);
        Rect spot = new Rect();
        // Gravity.apply fits a size-by-size box inside bounds; with CENTER, a 48 px marker in
        // (100,300,300,380) gets spot (176,316,224,364).
        Gravity.apply(marker.gravity, size, size, bounds, spot);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(marker.color);
        View markerView = new View(activity);
        markerView.setBackground(dot);
        // TOP|LEFT with margins puts the marker at spot's top-left corner, because the overlay
        // fills the decor view from its origin.
        FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        markerParams.leftMargin = spot.left;
        markerParams.topMargin = spot.top;
        step.addView(markerView, markerParams);

        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With TOP, the popup is anchored to the overlay's bottom edge and the margin lifts it so
        // its lower edge meets the target's top: decor height 1920 and bounds.top 300 give a
        // bottomMargin of 1620. Any other vertical gravity starts the popup at the target's bottom
        // edge, 380 in the example.
        if ((builder.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            popupParams.gravity = Gravity.BOTTOM;
            popupParams.bottomMargin = decor.getHeight() - bounds.top;
        } else {
            popupParams.gravity = Gravity.TOP;
            popupParams.topMargin = bounds.bottom;
        }
        step.addView(builder.container, popupParams);

        // The overlay is attached only after the marker and popup are in it, and goes on top of
        // the decor's existing children.
        decor.addView(step, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The builder's animation is played by an animator, so that it runs on the clock rather
        // than on drawn frames.
        Animation animation = builder.animation;
        View popup = builder.container;
        Transformation frame = new Transformation();
        // Passing the decor size as both own and parent size lets the animation's relative values
        // resolve against the whole screen.
        animation.initialize(decor.getWidth(), decor.getHeight(), decor.getWidth(), decor.getHeight());
        // Start time 0 makes getTransformation read the animator's play time, in ms since start,
        // directly as the animation's clock.
        animation.setStartTime(0);
        // computeDurationHint covers start offset and repeats; the 0-to-1 values are unused, the
        // animator only serves as a timer.
        ValueAnimator player = ValueAnimator.ofFloat(0f, 1f).setDuration(animation.computeDurationHint());
        player.addUpdateListener(a -> {
            // The same Transformation is reused for every frame, so it is reset to full alpha and
            // the identity matrix before each one.
            frame.clear();
            animation.getTransformation(a.getCurrentPlayTime(), frame);
            popup.setAlpha(frame.getAlpha());
            // The animation matrix is applied when drawing, so the popup's layout position stays
            // where place() put it.
            popup.setAnimationMatrix(frame.getMatrix());
        });
        player.start();
    }

    /**
     * Takes the shown step off the screen.
     */
    public void apply() {
        // Removes the overlay only if it is still attached; calling apply() again, or with nothing
        // shown, only clears the fields.
        if (layer != null && layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        // Clearing layer makes a layout callback of the removed step skip placing it.
        layer = null;
        pendingBuilder = null;
    }
}
