package app.ui;

import android.view.View;

/**
 * One step's overlay: the colour laid over the whole screen while the step shows, and what a tap
 * on it does (set by the Sequence's mode; null leaves the tap without effect).
 */
public class Effect {

    int color;
    View.OnClickListener clickListener;

    public void setColor(int color) {
        this.color = color;
    }
}
