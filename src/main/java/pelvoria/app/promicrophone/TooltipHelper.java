package pelvoria.app.promicrophone;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import app.ui.PopupBuilder;
import app.ui.Tooltip;
import app.ui.TooltipListener;
import app.ui.TooltipSequence;
import app.ui.TooltipStyle;

/**
 * Builds and shows the first run tooltip tour over the main screen's controls as soon as it is
 * constructed.
 */
public class TooltipHelper {
    private Activity activity = null;
    private Resources resources;
    TooltipSequence tooltipSequence;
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
        TooltipSequence sequenceStartUp = TooltipSequence.create(activity);
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.setTitle(resources.getString(R.string.tool_tip_welcome_title));
        popupBuilder.setMessage(resources.getString(R.string.tool_tip_welcome_des));
        popupBuilder.setGravity(Gravity.BOTTOM);
        sequenceStartUp = sequenceStartUp.setPopupBuilder(popupBuilder).setListener(new TooltipListener());
        TooltipStyle styleTooltip = new TooltipStyle();
        styleTooltip.setColor(toTranslucentColor("#3949AB"));
        sequenceStartUp = sequenceStartUp.setStyle(styleTooltip);
        // The microphone icon is the target of both the first step and the last one.
        sequenceStartUp.attachTo(microIconView);


        TooltipSequence sequenceEffect = TooltipSequence.create(activity);
        PopupBuilder popupBuilder1 = new PopupBuilder();
        popupBuilder1.setTitle(resources.getString(R.string.tool_tip_effect_title));
        popupBuilder1.setMessage(resources.getString(R.string.tool_tip_effect_des));
        // This is the only step shown above its target; every other step is shown below.
        popupBuilder1.setGravity(Gravity.TOP);
        sequenceEffect = sequenceEffect.setPopupBuilder(popupBuilder1).setListener(new TooltipListener());
        TooltipStyle styleTooltip1 = new TooltipStyle();
        styleTooltip1.setColor(toTranslucentColor("#3949AB"));
        sequenceEffect = sequenceEffect.setStyle(styleTooltip1);
        sequenceEffect.attachTo(effectChooserView);

        TooltipSequence sequenceSampleRate = TooltipSequence.create(activity);
        PopupBuilder popupBuilder2 = new PopupBuilder();
        popupBuilder2.setTitle(resources.getString(R.string.tool_tip_samplerate_title));
        popupBuilder2.setMessage(resources.getString(R.string.tool_tip_samplerate_des));
        popupBuilder2.setGravity(Gravity.BOTTOM);
        sequenceSampleRate = sequenceSampleRate.setPopupBuilder(popupBuilder2).setListener(new TooltipListener());
        TooltipStyle styleTooltip2 = new TooltipStyle();
        styleTooltip2.setColor(toTranslucentColor("#3949AB"));
        sequenceSampleRate = sequenceSampleRate.setStyle(styleTooltip2);
        sequenceSampleRate.attachTo(sampleRateChooserView);

        TooltipSequence sequenceFrame = TooltipSequence.create(activity);
        PopupBuilder popupBuilder3 = new PopupBuilder();
        popupBuilder3.setTitle(resources.getString(R.string.tool_tip_frame_per_buffer_title));
        popupBuilder3.setMessage(resources.getString(R.string.tool_tip_frame_per_buffer_des));
        popupBuilder3.setGravity(Gravity.BOTTOM);
        sequenceFrame = sequenceFrame.setPopupBuilder(popupBuilder3).setListener(new TooltipListener());
        TooltipStyle styleTooltip3 = new TooltipStyle();
        styleTooltip3.setColor(toTranslucentColor("#3949AB"));
        sequenceFrame = sequenceFrame.setStyle(styleTooltip3);
        sequenceFrame.attachTo(frameChooserView);

        TooltipSequence sequenceWireless = TooltipSequence.create(activity);
        PopupBuilder popupBuilder4 = new PopupBuilder();
        popupBuilder4.setTitle(resources.getString(R.string.tool_tip_bluetooth_title));
        popupBuilder4.setMessage(resources.getString(R.string.tool_tip_bluetooth_des));
        popupBuilder4.setGravity(Gravity.BOTTOM);
        sequenceWireless = sequenceWireless.setPopupBuilder(popupBuilder4).setListener(new TooltipListener());
        TooltipStyle styleTooltip4 = new TooltipStyle();
        styleTooltip4.setColor(toTranslucentColor("#3949AB"));
        sequenceWireless = sequenceWireless.setStyle(styleTooltip4);
        sequenceWireless.attachTo(wirelessCheckBox);

        TooltipSequence sequenceMenuOption = TooltipSequence.create(activity);
        PopupBuilder popupBuilder5 = new PopupBuilder();
        popupBuilder5.setTitle(resources.getString(R.string.tool_tip_menu_more_title));
        popupBuilder5.setMessage(resources.getString(R.string.tool_tip_menu_more_des));
        popupBuilder5.setGravity(Gravity.BOTTOM);
        sequenceMenuOption = sequenceMenuOption.setPopupBuilder(popupBuilder5).setListener(new TooltipListener());
        TooltipStyle styleTooltip5 = new TooltipStyle();
        styleTooltip5.setColor(toTranslucentColor("#3949AB"));
        sequenceMenuOption = sequenceMenuOption.setStyle(styleTooltip5);
        sequenceMenuOption.attachTo(menuMoreButton);

        TooltipSequence sequenceGratitude = TooltipSequence.create(activity);
        PopupBuilder popupBuilder6 = new PopupBuilder();
        popupBuilder6.setTitle(resources.getString(R.string.tool_tip_happy_title));
        popupBuilder6.setMessage(resources.getString(R.string.tool_tip_happy_des));
        popupBuilder6.setGravity(Gravity.BOTTOM);
        sequenceGratitude = sequenceGratitude.setPopupBuilder(popupBuilder6).setListener(new TooltipListener());
        TooltipStyle styleTooltip6 = new TooltipStyle();
        styleTooltip6.setColor(toTranslucentColor("#3949AB"));
        sequenceGratitude = sequenceGratitude.setStyle(styleTooltip6);
        sequenceGratitude.attachTo(microIconView);

        // Each step gets its own builder and style object instead of sharing one.
        Tooltip.Builder builder = new Tooltip.Builder();
        builder.addSequences(sequenceStartUp, sequenceEffect, sequenceSampleRate, sequenceFrame, sequenceWireless, sequenceMenuOption, sequenceGratitude);
        builder.setMode(Tooltip.Mode.OVERLAY);
        Tooltip chain = builder.build();
        // The sequence that shows the chain is created separately from the per step sequences, and
        // setTooltipCallback applies only to it.
        tooltipSequence = TooltipSequence.create(activity);
        tooltipSequence.showTooltips(chain);
    }

    public void setTooltipCallback(TooltipSequence.Callback tooltipCallback) {
        // Set in the constructor, so the check only matters if tooltipSequence is later
        // reassigned.
        if(tooltipSequence != null){
            tooltipSequence.setCallback(tooltipCallback);
        }
    }
}
