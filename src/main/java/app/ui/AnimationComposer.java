/*
 * Shows a chain of popups over views one step at a time, driven by a shared Sequence whose index
 * moves forward after each shown step. queue stores the sequence, attaches this composer to it and
 * checks that every composer in it has a target view. Each start call first applies any pending
 * builder. It then shows the current step with that step's popup, placement and effect, or runs
 * the finish listener once the index reaches the sequence length.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

public class AnimationComposer extends BaseComposer {

    private Sequence sequence;

    public AnimationComposer(Activity context) {
        super(context);
    }

    public static AnimationComposer from(Activity context) {
        return new AnimationComposer(context);
    }

    public AnimationComposer placement(Placement placement) {
        super.setPlacement(placement);
        return this;
    }


    public AnimationComposer withListener(PopupBuilder listener) {
        super.setPopupBuilder(listener);
        return this;
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    FinishListener finishListener = null;

    /**
     * Needs queue to have run first, since sequence is read without a null check. With three
     * composers, calls one to three show steps 0, 1 and 2 and leave the index at 3. A fourth call
     * runs the finish listener, and so does each later call, because that branch does not advance
     * the index.
     */
    public AnimationComposer start() {

        if (pendingBuilder != null) {
            apply();
        }

        int size = sequence.composers.length;
        int index = sequence.index;
        if (index < size) {
            this.withListener(sequence.nextPopup())
                    .placement(sequence.nextPlacement())
                    .withEffect(sequence.nextEffect())
                    .target(sequence.current().view).show();
            // Advanced only after show, so the next start call moves on to the following step.
            sequence.index++;
        } else if (index == size) {
            if (finishListener != null)
                finishListener.onFinish();
        }

        return this;
    }

    /**
     * The sequence is attached before the view check, so it stays attached even when the check
     * throws.
     */
    public AnimationComposer queue(Sequence sequence) {
        this.sequence = sequence;
        sequence.attach(this);
        for (AnimationComposer item : sequence.composers) {
            if (item.view == null) {
                throw new NullPointerException("Please specify the view using 'playLater' method");
            }
        }
        return this;
    }

    public AnimationComposer playSequence(Sequence sequence) {
        this.queue(sequence).start();
        return this;
    }

    public AnimationComposer target(View view) {
        this.view = view;
        return this;
    }

    public AnimationComposer withEffect(Effect effect) {
        super.setEffect(effect);
        return this;
    }

    public interface FinishListener {
        public void onFinish();
    }
}
