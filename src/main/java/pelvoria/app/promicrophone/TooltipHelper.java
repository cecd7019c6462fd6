/*
 * Builds and starts a seven-step guided tour of the main screen, calling playSequence during
 * construction through the app.ui AnimationComposer library. The constructor looks up its target
 * views from the activity's layout, so it must run after the activity's content view has been set.
 * Each step pairs a PopupBuilder carrying a title, a description and a gravity with an Effect
 * tinted by toTranslucentColor, and aims them at one view. The steps are chained into one overlay
 * Sequence that is played on a separate composer kept in tooltipSequence, and setTooltipCallback
 * later attaches a finish listener to that composer.
 */
package pelvoria.app.promicrophone;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import app.ui.AnimationComposer;
import app.ui.Effect;
import app.ui.Placement;
import app.ui.PopupBuilder;
import app.ui.Sequence;

public class TooltipHelper {
    private Activity activity = null;
    private Resources resources;
    /**
     * Only this composer, the one that plays the chain, is kept in a field; the composers for the
     * single steps are local variables.
     */
    AnimationComposer tooltipSequence;
    private View effectChooserView;
    private View sampleRateChooserView;
    private View frameChooserView;
    private View wirelessCheckBox;
    private View menuMoreButton;
    private View microIconView;

    /**
     * The target views come from findViewById, which returns null for ids that are missing from
     * the current layout, and the tooltips are built before the constructor returns.
     */
    public TooltipHelper(Activity activity) {
        this.activity = activity;
        resources = this.activity.getResources();
        effectChooserView = activity.findViewById(R.id.spinner_effect_chooser);
        sampleRateChooserView = activity.findViewById(R.id.spinner_sample_rate_chooser);
        frameChooserView = activity.findViewById(R.id.spinner_frame_chooser);
        wirelessCheckBox = activity.findViewById(R.id.checkbox_wireless_option);
        menuMoreButton = activity.findViewById(R.id.btn_menu_more);
        microIconView = activity.findViewById(R.id.imageview_micro_icon);
        buildTooltips();
    }

    /**
     * Parses a color string and scales only its alpha by 0.75, rounded, keeping red, green and
     * blue as they are. A six-digit color is opaque, so alpha 255 becomes round(191.25) = 191.
     */
    private int toTranslucentColor(String hexColor) {
        int color = Color.parseColor(hexColor);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        int alpha = Color.alpha(color);
        alpha = Math.round(alpha * .75f);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Builds every step with the same pattern: a fresh composer from the activity, a popup
     * listener with a localized title and description, a new Placement, a translucent Effect, and
     * then the target view. The results of withListener, placement and withEffect are assigned
     * back, so whatever those calls return is what goes into the chain, while the value returned
     * by target is not kept.
     */
    private void buildTooltips() {
        AnimationComposer sequenceStartUp = AnimationComposer.from(activity);
        PopupBuilder startUpPopup = new PopupBuilder();
        startUpPopup.setTitle(resources.getString(R.string.tool_tip_welcome_title));
        startUpPopup.setMessage(resources.getString(R.string.tool_tip_welcome_des));
        startUpPopup.setGravity(Gravity.BOTTOM);
        sequenceStartUp = sequenceStartUp.withListener(startUpPopup).placement(new Placement());
        Effect startUpStyle = new Effect();
        startUpStyle.setColor(toTranslucentColor("#3949AB"));
        sequenceStartUp = sequenceStartUp.withEffect(startUpStyle);
        // The first step and the last step both target microIconView.
        sequenceStartUp.target(microIconView);


        AnimationComposer sequenceEffect = AnimationComposer.from(activity);
        PopupBuilder effectPopup = new PopupBuilder();
        effectPopup.setTitle(resources.getString(R.string.tool_tip_effect_title));
        effectPopup.setMessage(resources.getString(R.string.tool_tip_effect_des));
        // This step alone places its popup with TOP gravity; every other step uses BOTTOM.
        effectPopup.setGravity(Gravity.TOP);
        sequenceEffect = sequenceEffect.withListener(effectPopup).placement(new Placement());
        Effect effectStyle = new Effect();
        effectStyle.setColor(toTranslucentColor("#3949AB"));
        sequenceEffect = sequenceEffect.withEffect(effectStyle);
        sequenceEffect.target(effectChooserView);

        AnimationComposer sequenceSampleRate = AnimationComposer.from(activity);
        PopupBuilder sampleRatePopup = new PopupBuilder();
        sampleRatePopup.setTitle(resources.getString(R.string.tool_tip_samplerate_title));
        sampleRatePopup.setMessage(resources.getString(R.string.tool_tip_samplerate_des));
        sampleRatePopup.setGravity(Gravity.BOTTOM);
        sequenceSampleRate = sequenceSampleRate.withListener(sampleRatePopup).placement(new Placement());
        Effect sampleRateStyle = new Effect();
        sampleRateStyle.setColor(toTranslucentColor("#3949AB"));
        sequenceSampleRate = sequenceSampleRate.withEffect(sampleRateStyle);
        sequenceSampleRate.target(sampleRateChooserView);

        AnimationComposer sequenceFrame = AnimationComposer.from(activity);
        PopupBuilder framePopup = new PopupBuilder();
        framePopup.setTitle(resources.getString(R.string.tool_tip_frame_per_buffer_title));
        framePopup.setMessage(resources.getString(R.string.tool_tip_frame_per_buffer_des));
        framePopup.setGravity(Gravity.BOTTOM);
        sequenceFrame = sequenceFrame.withListener(framePopup).placement(new Placement());
        Effect frameStyle = new Effect();
        frameStyle.setColor(toTranslucentColor("#3949AB"));
        sequenceFrame = sequenceFrame.withEffect(frameStyle);
        sequenceFrame.target(frameChooserView);

        AnimationComposer sequenceWireless = AnimationComposer.from(activity);
        PopupBuilder wirelessPopup = new PopupBuilder();
        wirelessPopup.setTitle(resources.getString(R.string.tool_tip_bluetooth_title));
        wirelessPopup.setMessage(resources.getString(R.string.tool_tip_bluetooth_des));
        wirelessPopup.setGravity(Gravity.BOTTOM);
        sequenceWireless = sequenceWireless.withListener(wirelessPopup).placement(new Placement());
        Effect wirelessStyle = new Effect();
        wirelessStyle.setColor(toTranslucentColor("#3949AB"));
        sequenceWireless = sequenceWireless.withEffect(wirelessStyle);
        sequenceWireless.target(wirelessCheckBox);

        AnimationComposer sequenceMenuOption = AnimationComposer.from(activity);
        PopupBuilder menuOptionPopup = new PopupBuilder();
        menuOptionPopup.setTitle(resources.getString(R.string.tool_tip_menu_more_title));
        menuOptionPopup.setMessage(resources.getString(R.string.tool_tip_menu_more_des));
        menuOptionPopup.setGravity(Gravity.BOTTOM);
        sequenceMenuOption = sequenceMenuOption.withListener(menuOptionPopup).placement(new Placement());
        Effect menuOptionStyle = new Effect();
        menuOptionStyle.setColor(toTranslucentColor("#3949AB"));
        sequenceMenuOption = sequenceMenuOption.withEffect(menuOptionStyle);
        sequenceMenuOption.target(menuMoreButton);

        AnimationComposer sequenceGratitude = AnimationComposer.from(activity);
        PopupBuilder gratitudePopup = new PopupBuilder();
        gratitudePopup.setTitle(resources.getString(R.string.tool_tip_happy_title));
        gratitudePopup.setMessage(resources.getString(R.string.tool_tip_happy_des));
        gratitudePopup.setGravity(Gravity.BOTTOM);
        sequenceGratitude = sequenceGratitude.withListener(gratitudePopup).placement(new Placement());
        Effect gratitudeStyle = new Effect();
        gratitudeStyle.setColor(toTranslucentColor("#3949AB"));
        sequenceGratitude = sequenceGratitude.withEffect(gratitudeStyle);
        sequenceGratitude.target(microIconView);

        // All seven composers go into one builder in a fixed order that starts and ends with the
        // steps aimed at microIconView.
        Sequence.Builder builder = new Sequence.Builder();
        builder.addSequences(sequenceStartUp, sequenceEffect, sequenceSampleRate, sequenceFrame, sequenceWireless, sequenceMenuOption, sequenceGratitude);
        builder.setMode(Sequence.Mode.OVERLAY);
        Sequence chain = builder.build();
        // The chain is played on a new composer rather than on one of the step composers, and that
        // composer is stored so that a finish listener can be attached to it later.
        tooltipSequence = AnimationComposer.from(activity);
        tooltipSequence.playSequence(chain);
    }

    /**
     * The listener goes on the composer whose playSequence call already ran in the constructor, so
     * it is attached after playback has started; the null check skips it if no composer was
     * stored.
     */
    public void setTooltipCallback(AnimationComposer.FinishListener tooltipCallback) {
        if(tooltipSequence != null){
            tooltipSequence.setFinishListener(tooltipCallback);
        }
    }
}
