/*
 * Holds the settings for one popup as public fields with defaults set in the constructor. Title,
 * message and gravity can also be changed through setters that return the same instance, so calls
 * can be chained.
 */
package app.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;

public class PopupBuilder {
    public View.OnClickListener clickListener;
    public ViewGroup container;
    public String title = "";
    public String message = "";
    public int textColor;
    public Animation animation;
    public boolean persistent;
    public int priority;
    public int gravity;

    public PopupBuilder() {
        textColor = Color.WHITE;
        // The default animation fades from fully transparent to opaque over 1000 ms with a
        // bouncing interpolator, and setFillAfter keeps the final opaque state after it ends
        // instead of reverting.
        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        animation.setInterpolator(new BounceInterpolator());
        persistent = false;
        priority = -1;
        gravity = Gravity.CENTER;
    }

    /**
     * Returns the container field as assigned; nothing in this class sets it, so it is null until
     * a caller writes the public field.
     */
    public ViewGroup getContainer() {
        return container;
    }


    /**
     * Set popup message
     *
     * @param message text
     */
    public PopupBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Set popup anchor location
     *
     * @param gravity location constant, e.g. {@link Gravity#TOP}
     */
    public PopupBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * Set popup title
     *
     * @param title text
     */
    public PopupBuilder setTitle(String title) {
        this.title = title;
        return this;
    }
}
