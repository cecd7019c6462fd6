/*
 * Maps view identifier names to fixed int values, read through the class name. Most fields are
 * compile-time constants, so javac copies their values into any class that reads them, and
 * changing a value here needs those classes recompiled. Three fields are instead blank finals set
 * in the static initializer: description, title and toolTip_container. They are read from this
 * class at run time and cannot serve as case labels in a switch.
 */
package app.ui;

/**
 * Declared final so it cannot be subclassed; it carries only static fields, so callers have no
 * need to create an instance.
 */
public final class ViewIds {
    /**
     * Fields are sorted by name as plain strings, and the values rise in that same order, so no
     * two fields share a value.
     */
    public static final int accessibility_action_clickable_span = 2131230726;
    /**
     * Because names sort by characters rather than by number, the numbered actions run 0, 1, 10 to
     * 19, then 2. For example, accessibility_custom_action_19 is 2131230738 and
     * accessibility_custom_action_2 is 2131230739, so a value cannot be worked out from the
     * suffix.
     */
    public static final int accessibility_custom_action_0 = 2131230727;
    public static final int accessibility_custom_action_1 = 2131230728;
    public static final int accessibility_custom_action_10 = 2131230729;
    public static final int accessibility_custom_action_11 = 2131230730;
    public static final int accessibility_custom_action_12 = 2131230731;
    public static final int accessibility_custom_action_13 = 2131230732;
    public static final int accessibility_custom_action_14 = 2131230733;
    public static final int accessibility_custom_action_15 = 2131230734;
    public static final int accessibility_custom_action_16 = 2131230735;
    public static final int accessibility_custom_action_17 = 2131230736;
    public static final int accessibility_custom_action_18 = 2131230737;
    public static final int accessibility_custom_action_19 = 2131230738;
    public static final int accessibility_custom_action_2 = 2131230739;
    public static final int accessibility_custom_action_20 = 2131230740;
    public static final int accessibility_custom_action_21 = 2131230741;
    public static final int accessibility_custom_action_22 = 2131230742;
    public static final int accessibility_custom_action_23 = 2131230743;
    public static final int accessibility_custom_action_24 = 2131230744;
    public static final int accessibility_custom_action_25 = 2131230745;
    public static final int accessibility_custom_action_26 = 2131230746;
    public static final int accessibility_custom_action_27 = 2131230747;
    public static final int accessibility_custom_action_28 = 2131230748;
    public static final int accessibility_custom_action_29 = 2131230749;
    public static final int accessibility_custom_action_3 = 2131230750;
    public static final int accessibility_custom_action_30 = 2131230751;
    public static final int accessibility_custom_action_31 = 2131230752;
    public static final int accessibility_custom_action_4 = 2131230753;
    public static final int accessibility_custom_action_5 = 2131230754;
    public static final int accessibility_custom_action_6 = 2131230755;
    public static final int accessibility_custom_action_7 = 2131230756;
    public static final int accessibility_custom_action_8 = 2131230757;
    public static final int accessibility_custom_action_9 = 2131230758;
    /**
     * From action_bar at 2131230759 through activity_chooser_view_content at 2131230777 the values
     * are consecutive, one apart per field.
     */
    public static final int action_bar = 2131230759;
    public static final int action_bar_activity_content = 2131230760;
    public static final int action_bar_container = 2131230761;
    public static final int action_bar_root = 2131230762;
    public static final int action_bar_spinner = 2131230763;
    public static final int action_bar_subtitle = 2131230764;
    public static final int action_bar_title = 2131230765;
    public static final int action_container = 2131230766;
    public static final int action_context_bar = 2131230767;
    public static final int action_divider = 2131230768;
    public static final int action_image = 2131230769;
    public static final int action_menu_divider = 2131230770;
    public static final int action_menu_presenter = 2131230771;
    public static final int action_mode_bar = 2131230772;
    public static final int action_mode_bar_stub = 2131230773;
    public static final int action_mode_close_button = 2131230774;
    public static final int action_text = 2131230775;
    public static final int actions = 2131230776;
    public static final int activity_chooser_view_content = 2131230777;
    /**
     * Values are not contiguous across the table: add is 2131230784, seven above the field before
     * it. Code must not derive one id from another by adding an offset.
     */
    public static final int add = 2131230784;
    public static final int alertTitle = 2131230785;
    public static final int async = 2131230788;
    public static final int blocking = 2131230790;
    public static final int buttonPanel = 2131230813;
    public static final int checkbox = 2131230820;
    public static final int checked = 2131230822;
    public static final int chronometer = 2131230823;
    public static final int content = 2131230827;
    public static final int contentPanel = 2131230828;
    public static final int custom = 2131230829;
    public static final int customPanel = 2131230830;
    public static final int decor_content_parent = 2131230831;
    public static final int default_activity_button = 2131230832;
    /**
     * Left blank here and given 2131230833 in the static block, between default_activity_button
     * (2131230832) and dialog_button (2131230834), which keeps the rising order intact.
     */
    public static final int description;
    public static final int dialog_button = 2131230834;
    public static final int down = 2131230836;
    public static final int edit_query = 2131230837;
    public static final int expand_activities_button = 2131230839;
    public static final int expanded_menu = 2131230840;
    public static final int fab_expand_menu_button = 2131230841;
    public static final int fab_label = 2131230842;
    public static final int forever = 2131230846;
    public static final int group_divider = 2131230847;
    public static final int home = 2131230848;
    public static final int icon = 2131230850;
    public static final int icon_group = 2131230852;
    public static final int image = 2131230854;
    public static final int info = 2131230865;
    public static final int italic = 2131230866;
    public static final int left = 2131230877;
    public static final int line1 = 2131230878;
    public static final int line3 = 2131230879;
    public static final int listMode = 2131230880;
    public static final int list_item = 2131230881;
    public static final int message = 2131230884;
    public static final int mini = 2131230886;
    public static final int multiply = 2131230887;
    public static final int none = 2131230889;
    public static final int normal = 2131230890;
    public static final int notification_background = 2131230891;
    public static final int notification_main_column = 2131230892;
    public static final int notification_main_column_container = 2131230893;
    public static final int off = 2131230894;
    public static final int on = 2131230895;
    public static final int parentPanel = 2131230896;
    public static final int progress_circular = 2131230898;
    public static final int progress_horizontal = 2131230899;
    public static final int radio = 2131230902;
    public static final int right = 2131230912;
    public static final int right_icon = 2131230913;
    public static final int right_side = 2131230914;
    public static final int screen = 2131230915;
    public static final int scrollIndicatorDown = 2131230916;
    public static final int scrollIndicatorUp = 2131230917;
    public static final int scrollView = 2131230918;
    /**
     * The search_ fields from search_badge to search_voice_btn hold consecutive values, 2131230919
     * through 2131230928.
     */
    public static final int search_badge = 2131230919;
    public static final int search_bar = 2131230920;
    public static final int search_button = 2131230921;
    public static final int search_close_btn = 2131230922;
    public static final int search_edit_frame = 2131230923;
    public static final int search_go_btn = 2131230924;
    public static final int search_mag_icon = 2131230925;
    public static final int search_plate = 2131230926;
    public static final int search_src_text = 2131230927;
    public static final int search_voice_btn = 2131230928;
    /**
     * After search_voice_btn at 2131230928 the values jump to 2131230950, so the range in between
     * holds no id from this class.
     */
    public static final int select_dialog_listview = 2131230950;
    public static final int shortcut = 2131230951;
    public static final int spacer = 2131230955;
    public static final int split_action_bar = 2131230960;
    public static final int src_atop = 2131230961;
    public static final int src_in = 2131230962;
    public static final int src_over = 2131230963;
    public static final int submenuarrow = 2131230965;
    public static final int submit_area = 2131230966;
    public static final int tabMode = 2131230968;
    /**
     * The tag_ fields hold consecutive values, 2131230969 through 2131230976.
     */
    public static final int tag_accessibility_actions = 2131230969;
    public static final int tag_accessibility_clickable_spans = 2131230970;
    public static final int tag_accessibility_heading = 2131230971;
    public static final int tag_accessibility_pane_title = 2131230972;
    public static final int tag_screen_reader_focusable = 2131230973;
    public static final int tag_transition_group = 2131230974;
    public static final int tag_unhandled_key_event_manager = 2131230975;
    public static final int tag_unhandled_key_listeners = 2131230976;
    public static final int text = 2131230977;
    public static final int text2 = 2131230978;
    public static final int textSpacerNoButtons = 2131230979;
    public static final int textSpacerNoTitle = 2131230980;
    public static final int time = 2131230982;
    /**
     * Blank final given 2131230983 in the static block, between time (2131230982) and
     * titleDividerNoCustom (2131230984); since it is not a constant, it cannot be a switch case
     * label.
     */
    public static final int title;
    public static final int titleDividerNoCustom = 2131230984;
    public static final int title_template = 2131230985;
    /**
     * Blank final set to 2131230987 in the static block, between title_template (2131230985) and
     * topPanel (2131230989).
     */
    public static final int toolTip_container;
    public static final int topPanel = 2131230989;
    /**
     * After topPanel at 2131230989 the next value is 2131231025, the largest gap in the table.
     */
    public static final int unchecked = 2131231025;
    public static final int uniform = 2131231026;
    public static final int up = 2131231027;
    public static final int wrap_content = 2131231030;

    static {
        // Each of the three blank finals must be assigned exactly once here, or the class fails to
        // compile. The values follow the same rising order as the constant fields.
        description = 2131230833;
        title = 2131230983;
        toolTip_container = 2131230987;
    }
}
