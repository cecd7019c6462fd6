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

/**
 * Builds and shows the first run tooltip tour over the main screen's controls as soon as it is
 * constructed.
 */
public class TooltipHelper {
    private Activity activity = null;
    private Resources resources;
    AnimationComposer tooltipSequence;
    private View effectChooserView;
    private View sampleRateChooserView;
    private View frameChooserView;
    private View wirelessCheckBox;
    private View menuMoreButton;
    private View microIconView;

    /**
     * The activity's layout must already be set, because every target view is looked up here and
     * used directly.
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
     * Keeps the color's channels and scales its alpha to 75 percent, e.g. alpha 255 becomes 191.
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
     * The tour steps run in the order passed to addSequences: welcome, effect, sample rate, frame,
     * wireless, menu, and a closing message.
     */
    private void buildTooltips() {
        AnimationComposer sequenceStartUp = AnimationComposer.from(activity);
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.setTitle(resources.getString(R.string.tool_tip_welcome_title));
        popupBuilder.setMessage(resources.getString(R.string.tool_tip_welcome_des));
        popupBuilder.setGravity(Gravity.BOTTOM);
        sequenceStartUp = sequenceStartUp.withListener(popupBuilder).placement(new Placement());
        Effect styleTooltip = new Effect();
        styleTooltip.setColor(toTranslucentColor("#3949AB"));
        sequenceStartUp = sequenceStartUp.withEffect(styleTooltip);
        // The microphone icon is the target of both the first step and the last one.
        sequenceStartUp.target(microIconView);


        AnimationComposer sequenceEffect = AnimationComposer.from(activity);
        PopupBuilder popupBuilder1 = new PopupBuilder();
        popupBuilder1.setTitle(resources.getString(R.string.tool_tip_effect_title));
        popupBuilder1.setMessage(resources.getString(R.string.tool_tip_effect_des));
        // This is the only step shown above its target; every other step is shown below.
        popupBuilder1.setGravity(Gravity.TOP);
        sequenceEffect = sequenceEffect.withListener(popupBuilder1).placement(new Placement());
        Effect styleTooltip1 = new Effect();
        styleTooltip1.setColor(toTranslucentColor("#3949AB"));
        sequenceEffect = sequenceEffect.withEffect(styleTooltip1);
        sequenceEffect.target(effectChooserView);

        AnimationComposer sequenceSampleRate = AnimationComposer.from(activity);
        PopupBuilder popupBuilder2 = new PopupBuilder();
        popupBuilder2.setTitle(resources.getString(R.string.tool_tip_samplerate_title));
        popupBuilder2.setMessage(resources.getString(R.string.tool_tip_samplerate_des));
        popupBuilder2.setGravity(Gravity.BOTTOM);
        sequenceSampleRate = sequenceSampleRate.withListener(popupBuilder2).placement(new Placement());
        Effect styleTooltip2 = new Effect();
        styleTooltip2.setColor(toTranslucentColor("#3949AB"));
        sequenceSampleRate = sequenceSampleRate.withEffect(styleTooltip2);
        sequenceSampleRate.target(sampleRateChooserView);

        AnimationComposer sequenceFrame = AnimationComposer.from(activity);
        PopupBuilder popupBuilder3 = new PopupBuilder();
        popupBuilder3.setTitle(resources.getString(R.string.tool_tip_frame_per_buffer_title));
        popupBuilder3.setMessage(resources.getString(R.string.tool_tip_frame_per_buffer_des));
        popupBuilder3.setGravity(Gravity.BOTTOM);
        sequenceFrame = sequenceFrame.withListener(popupBuilder3).placement(new Placement());
        Effect styleTooltip3 = new Effect();
        styleTooltip3.setColor(toTranslucentColor("#3949AB"));
        sequenceFrame = sequenceFrame.withEffect(styleTooltip3);
        sequenceFrame.target(frameChooserView);

        AnimationComposer sequenceWireless = AnimationComposer.from(activity);
        PopupBuilder popupBuilder4 = new PopupBuilder();
        popupBuilder4.setTitle(resources.getString(R.string.tool_tip_bluetooth_title));
        popupBuilder4.setMessage(resources.getString(R.string.tool_tip_bluetooth_des));
        popupBuilder4.setGravity(Gravity.BOTTOM);
        sequenceWireless = sequenceWireless.withListener(popupBuilder4).placement(new Placement());
        Effect styleTooltip4 = new Effect();
        styleTooltip4.setColor(toTranslucentColor("#3949AB"));
        sequenceWireless = sequenceWireless.withEffect(styleTooltip4);
        sequenceWireless.target(wirelessCheckBox);

        AnimationComposer sequenceMenuOption = AnimationComposer.from(activity);
        PopupBuilder popupBuilder5 = new PopupBuilder();
        popupBuilder5.setTitle(resources.getString(R.string.tool_tip_menu_more_title));
        popupBuilder5.setMessage(resources.getString(R.string.tool_tip_menu_more_des));
        popupBuilder5.setGravity(Gravity.BOTTOM);
        sequenceMenuOption = sequenceMenuOption.withListener(popupBuilder5).placement(new Placement());
        Effect styleTooltip5 = new Effect();
        styleTooltip5.setColor(toTranslucentColor("#3949AB"));
        sequenceMenuOption = sequenceMenuOption.withEffect(styleTooltip5);
        sequenceMenuOption.target(menuMoreButton);

        AnimationComposer sequenceGratitude = AnimationComposer.from(activity);
        PopupBuilder popupBuilder6 = new PopupBuilder();
        popupBuilder6.setTitle(resources.getString(R.string.tool_tip_happy_title));
        popupBuilder6.setMessage(resources.getString(R.string.tool_tip_happy_des));
        popupBuilder6.setGravity(Gravity.BOTTOM);
        sequenceGratitude = sequenceGratitude.withListener(popupBuilder6).placement(new Placement());
        Effect styleTooltip6 = new Effect();
        styleTooltip6.setColor(toTranslucentColor("#3949AB"));
        sequenceGratitude = sequenceGratitude.withEffect(styleTooltip6);
        sequenceGratitude.target(microIconView);

        // Each step gets its own builder and style object instead of sharing one.
        Sequence.Builder builder = new Sequence.Builder();
        builder.addSequences(sequenceStartUp, sequenceEffect, sequenceSampleRate, sequenceFrame, sequenceWireless, sequenceMenuOption, sequenceGratitude);
        builder.setMode(Sequence.Mode.OVERLAY);
        Sequence chain = builder.build();
        // The sequence that shows the chain is created separately from the per step sequences, and
        // setTooltipCallback applies only to it.
        tooltipSequence = AnimationComposer.from(activity);
        tooltipSequence.playSequence(chain);
    }

    public void setTooltipCallback(AnimationComposer.FinishListener tooltipCallback) {
        // Set in the constructor, so the check only matters if tooltipSequence is later
        // reassigned.
        if(tooltipSequence != null){
            tooltipSequence.setFinishListener(tooltipCallback);
        }
    }
}
