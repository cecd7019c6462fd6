/*
 * Pairs a gravity with a background colour, which default to centred and white.
 */
package app.ui;

import android.graphics.Color;
import android.view.Gravity;

public class Placement {

    public int gravity = Gravity.CENTER;
    public int color = Color.WHITE;

    public Placement() {
        this(Gravity.CENTER, Color.WHITE);
    }

    public Placement(int gravity, int bgColor) {
        this.gravity = gravity;
        this.color = bgColor;
    }
}
