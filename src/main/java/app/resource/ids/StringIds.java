/*
 * Maps string names to fixed int identifiers in a final class that declares no methods. It follows
 * the same pattern as the drawable table: most fields are compile-time constants that are copied
 * into the classes that read them, and two blank finals are filled in a static block and read at
 * run time. Values rise strictly in declaration order, so all are distinct.
 */
package app.resource.ids;

/** Strings */
public final class StringIds 
{ 
    /**
     * The first run holds 39 consecutive values from 2131689615 to 2131689653, so the field at
     * position k (counting from 0) holds 2131689615 + k. These fields are constants, so changing a
     * value only reaches classes that are recompiled.
     */
    public final static int abc_action_bar_home_description                         =2131689615;
    public final static int abc_action_bar_up_description                           =2131689616;
    public final static int abc_action_menu_overflow_description                    =2131689617;
    public final static int abc_action_mode_done                                    =2131689618;
    public final static int abc_activity_chooser_view_see_all                       =2131689619;
    public final static int abc_activitychooserview_choose_application              =2131689620;
    public final static int abc_capital_off                                         =2131689621;
    public final static int abc_capital_on                                          =2131689622;
    public final static int abc_font_family_body_1_material                         =2131689623;
    public final static int abc_font_family_body_2_material                         =2131689624;
    public final static int abc_font_family_button_material                         =2131689625;
    public final static int abc_font_family_caption_material                        =2131689626;
    public final static int abc_font_family_display_1_material                      =2131689627;
    public final static int abc_font_family_display_2_material                      =2131689628;
    public final static int abc_font_family_display_3_material                      =2131689629;
    public final static int abc_font_family_display_4_material                      =2131689630;
    public final static int abc_font_family_headline_material                       =2131689631;
    public final static int abc_font_family_menu_material                           =2131689632;
    public final static int abc_font_family_subhead_material                        =2131689633;
    public final static int abc_font_family_title_material                          =2131689634;
    public final static int abc_menu_alt_shortcut_label                             =2131689635;
    public final static int abc_menu_ctrl_shortcut_label                            =2131689636;
    public final static int abc_menu_delete_shortcut_label                          =2131689637;
    public final static int abc_menu_enter_shortcut_label                           =2131689638;
    public final static int abc_menu_function_shortcut_label                        =2131689639;
    public final static int abc_menu_meta_shortcut_label                            =2131689640;
    public final static int abc_menu_shift_shortcut_label                           =2131689641;
    public final static int abc_menu_space_shortcut_label                           =2131689642;
    public final static int abc_menu_sym_shortcut_label                             =2131689643;
    public final static int abc_prepend_shortcut_label                              =2131689644;
    public final static int abc_search_hint                                         =2131689645;
    public final static int abc_searchview_description_clear                        =2131689646;
    public final static int abc_searchview_description_query                        =2131689647;
    public final static int abc_searchview_description_search                       =2131689648;
    public final static int abc_searchview_description_submit                       =2131689649;
    public final static int abc_searchview_description_voice                        =2131689650;
    public final static int abc_shareactionprovider_share_with                      =2131689651;
    public final static int abc_shareactionprovider_share_with_application          =2131689652;
    public final static int abc_toolbar_collapse_description                        =2131689653;
    
    /**
     * This run fills 2131690235 to 2131690258 without gaps. That includes the two fields assigned
     * in the static block, which hold 2131690245 and 2131690247.
     */
    public final static int mr_button_content_description                           =2131690235;
    public final static int mr_cast_button_connected                                =2131690236;
    public final static int mr_cast_button_connecting                               =2131690237;
    public final static int mr_cast_button_disconnected                             =2131690238;
    public final static int mr_cast_dialog_title_view_placeholder                   =2131690239;
    public final static int mr_chooser_searching                                    =2131690240;
    public final static int mr_chooser_title                                        =2131690241;
    public final static int mr_controller_album_art                                 =2131690242;
    public final static int mr_controller_casting_screen                            =2131690243;
    public final static int mr_controller_close_description                         =2131690244;
    /**
     * This blank final must be assigned exactly once in the static block. Its value, 2131690245,
     * falls between close_description (2131690244) and disconnect (2131690246). It cannot be used
     * as a switch case label.
     */
    public final static int mr_controller_collapse_group;
    public final static int mr_controller_disconnect                                =2131690246;
    /**
     * This one is assigned 2131690247, between disconnect (2131690246) and no_info_available
     * (2131690248). Reading it initializes this class.
     */
    public final static int mr_controller_expand_group;
    public final static int mr_controller_no_info_available                         =2131690248;
    public final static int mr_controller_no_media_selected                         =2131690249;
    public final static int mr_controller_pause                                     =2131690250;
    public final static int mr_controller_play                                      =2131690251;
    public final static int mr_controller_stop                                      =2131690252;
    public final static int mr_controller_stop_casting                              =2131690253;
    public final static int mr_controller_volume_slider                             =2131690254;
    public final static int mr_dialog_device_header                                 =2131690255;
    public final static int mr_dialog_route_header                                  =2131690256;
    public final static int mr_system_route_name                                    =2131690257;
    public final static int mr_user_route_category_name                             =2131690258;
    
    /**
     * These two stand apart from the runs above and from each other, at 2131690497 and 2131690563.
     */
    public final static int search_menu_title                                       =2131690497;
    public final static int status_bar_notification_info_overflow                    =2131690563;
    
    // Assigned at class initialization, so these are not inlined compile-time constants
    static {
        // This runs once, at class initialization, before any outside read of these fields
        // completes. That is why readers never observe the default zero.
        mr_controller_collapse_group = 2131690245;
        mr_controller_expand_group = 2131690247;
    }
}
