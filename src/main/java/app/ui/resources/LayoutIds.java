/*
 * Maps names to fixed int values the same way DrawableIds does, as public static final int
 * compile-time constants that readers copy in when they are compiled. Every value begins 0x7F0B
 * rather than 0x7F07, so no value here can equal one in DrawableIds. Within the class, values rise
 * strictly from top to bottom, so none repeat.
 */
package app.ui.resources;

/**
 * Final and stateless: only its static constants carry meaning, and any instance would be empty.
 */
public final class LayoutIds {
    /**
     * Starts the first run, 0x7F0B0000 to 0x7F0B001B. Since 0x1B is 27, counting from zero gives
     * 28 consecutive values.
     */
    public static final int abc_action_bar_title_item                  = 0x7F0B0000;
    public static final int abc_action_bar_up_container               = 0x7F0B0001;
    public static final int abc_action_menu_item_layout                = 0x7F0B0002;
    public static final int abc_action_menu_layout                     = 0x7F0B0003;
    public static final int abc_action_mode_bar                       = 0x7F0B0004;
    public static final int abc_action_mode_close_item_material        = 0x7F0B0005;
    public static final int abc_activity_chooser_view                 = 0x7F0B0006;
    public static final int abc_activity_chooser_view_list_item       = 0x7F0B0007;
    public static final int abc_alert_dialog_button_bar_material       = 0x7F0B0008;
    public static final int abc_alert_dialog_material                 = 0x7F0B0009;
    public static final int abc_alert_dialog_title_material             = 0x7F0B000A;
    public static final int abc_cascading_menu_item_layout             = 0x7F0B000B;
    public static final int abc_dialog_title_material                   = 0x7F0B000C;
    public static final int abc_expanded_menu_layout                   = 0x7F0B000D;
    public static final int abc_list_menu_item_checkbox                 = 0x7F0B000E;
    public static final int abc_list_menu_item_icon                    = 0x7F0B000F;
    public static final int abc_list_menu_item_layout                   = 0x7F0B0010;
    public static final int abc_list_menu_item_radio                   = 0x7F0B0011;
    public static final int abc_popup_menu_header_item_layout            = 0x7F0B0012;
    public static final int abc_popup_menu_item_layout                  = 0x7F0B0013;
    public static final int abc_screen_content_include                 = 0x7F0B0014;
    public static final int abc_screen_simple                           = 0x7F0B0015;
    public static final int abc_screen_simple_overlay_action_mode         = 0x7F0B0016;
    public static final int abc_screen_toolbar                         = 0x7F0B0017;
    public static final int abc_search_dropdown_item_icons_2line        = 0x7F0B0018;
    public static final int abc_search_view                            = 0x7F0B0019;
    public static final int abc_select_dialog_material                  = 0x7F0B001A;
    public static final int abc_tooltip                              = 0x7F0B001B;
    /**
     * Stands alone between two jumps: it comes after 0x7F0B001B, leaving 0x11, or 17, values
     * unused before 0x7F0B002D.
     */
    public static final int custom_dialog                              = 0x7F0B002D;
    /**
     * Jumps from 0x7F0B002D to 0x7F0B0068, leaving 58 values unused, then counts up by one through
     * the end of the class.
     */
    public static final int notification_action                          = 0x7F0B0068;
    public static final int notification_action_tombstone               = 0x7F0B0069;
    public static final int notification_template_custom_big             = 0x7F0B006A;
    public static final int notification_template_icon_group            = 0x7F0B006B;
    public static final int notification_template_part_chronometer      = 0x7F0B006C;
    public static final int notification_template_part_time             = 0x7F0B006D;
    public static final int select_dialog_item_material                 = 0x7F0B006E;
    public static final int select_dialog_multichoice_material        = 0x7F0B006F;
    public static final int select_dialog_singlechoice_material        = 0x7F0B0070;
    /**
     * Highest value here. 0x71 minus 0x68 is 9, so the final run holds ten values, and the class
     * holds 39 fields in all (28, 1 and 10).
     */
    public static final int support_simple_spinner_dropdown_item       = 0x7F0B0071;
}
