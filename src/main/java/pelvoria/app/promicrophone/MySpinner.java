/*
 * Extends Spinner to record whether it has been clicked and whether its drop-down is open, and
 * reports openings and closings to one optional SpinnerEventsListener. Opening is detected in
 * performClick, but closing is recorded only when outside code calls dismissDropdown, so the open
 * flag stays true until then.
 */
package pelvoria.app.promicrophone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

@SuppressLint("NewApi")
public class MySpinner extends Spinner {

    SpinnerEventsListener eventsListener = null;
    boolean dropdownOpen = false;
    boolean hasBeenClicked = false;
    /**
     * Stored for callers only; nothing in this class reads it.
     */
    boolean suppressed = false;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHasBeenClicked() {
        return hasBeenClicked;
    }

    public boolean isDropdownOpen() {
        return dropdownOpen;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    // Marks the drop down as closed and notifies the listener
    public void dismissDropdown() {
        dropdownOpen = false;
        if (eventsListener != null) {
            eventsListener.onSpinnerClosed();
        }
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    // Open drop down programmatically
    @Override
    public boolean performClick() {
        // The flags are set and the listener is told before the superclass shows the drop-down;
        // hasBeenClicked stays true until it is reset through its setter.
        hasBeenClicked = true;
        dropdownOpen = true;
        if (eventsListener != null) {
            eventsListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    public void setHasBeenClicked(boolean hasBeenClicked) {
        this.hasBeenClicked = hasBeenClicked;
    }

    public void setSpinnerEventsListener(SpinnerEventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }
}
