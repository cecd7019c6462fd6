package app.ui;

/**
 * The steps of a tour, one composer each, played in order by the composer it is attached to.
 * index is the step that the next start() shows.
 */
public class Sequence {

    AnimationComposer[] composers;
    int index;
    private final Mode mode;
    private AnimationComposer composer;

    private Sequence(Builder builder) {
        this.composers = builder.composers;
        this.mode = builder.mode;
    }

    void attach(AnimationComposer composer) {
        this.composer = composer;
    }

    AnimationComposer current() {
        return composers[index];
    }

    PopupBuilder nextPopup() {
        return current().popupBuilder;
    }

    Placement nextPlacement() {
        return current().placement;
    }

    /**
     * In OVERLAY mode a tap on the step's overlay moves the tour on to the next step.
     */
    Effect nextEffect() {
        Effect effect = current().effect;
        if (mode == Mode.OVERLAY) {
            effect.clickListener = v -> composer.start();
        }
        return effect;
    }

    public static class Builder {
        private AnimationComposer[] composers = new AnimationComposer[0];
        private Mode mode;

        public Builder addSequences(AnimationComposer... composers) {
            this.composers = composers;
            return this;
        }

        public Builder setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }

    public enum Mode {
        OVERLAY
    }
}
