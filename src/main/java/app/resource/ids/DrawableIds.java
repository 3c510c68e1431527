/*
 * Maps drawable names to fixed int identifiers held in public static final fields of a final class
 * that declares no methods, so callers only read them. Most fields have a constant initializer,
 * which makes them compile-time constants that javac copies into every class that reads them. The
 * two fields declared without one get their values in the static block at the end, so reads of
 * those go through this class at run time and trigger its initialization. Values rise strictly in
 * declaration order, so all are distinct, but gaps separate the runs.
 */
package app.resource.ids;

/** Drawables */
public final class DrawableIds 
{
    /**
     * The first run is 84 consecutive values from 2131230726 to 2131230809 in declaration order,
     * so the field at position k (counting from 0) holds 2131230726 + k. Because this initializer
     * is a constant, a class that reads the field stores the number itself when it is compiled. If
     * a value here changes, every class that reads it must be recompiled, or it keeps the old
     * number.
     */
    public final static int abc_ab_share_pack_mtrl_alpha                        =2131230726;
    public final static int abc_action_bar_item_background_material             =2131230727;
    public final static int abc_btn_borderless_material                         =2131230728;
    public final static int abc_btn_check_material                              =2131230729;
    /**
     * The numeric suffix is part of the name and is not an offset. Suffixes 000 and 015 sit on
     * neighbouring values, 2131230730 and 2131230731, so a value cannot be computed from the
     * suffix in this run.
     */
    public final static int abc_btn_check_to_on_mtrl_000                        =2131230730;
    public final static int abc_btn_check_to_on_mtrl_015                        =2131230731;
    public final static int abc_btn_colored_material                            =2131230732;
    public final static int abc_btn_default_mtrl_shape                          =2131230733;
    public final static int abc_btn_radio_material                              =2131230734;
    public final static int abc_btn_radio_to_on_mtrl_000                        =2131230735;
    public final static int abc_btn_radio_to_on_mtrl_015                        =2131230736;
    /**
     * The suffix does not predict the value here either. The 00001 and 00012 entries are adjacent,
     * 2131230737 and 2131230738, and the next name goes back to the run's normal order by name.
     */
    public final static int abc_btn_switch_to_on_mtrl_00001                     =2131230737;
    public final static int abc_btn_switch_to_on_mtrl_00012                     =2131230738;
    public final static int abc_cab_background_internal_bg                      =2131230739;
    public final static int abc_cab_background_top_material                     =2131230740;
    public final static int abc_cab_background_top_mtrl_alpha                   =2131230741;
    public final static int abc_control_background_material                     =2131230742;
    public final static int abc_dialog_material_background                      =2131230743;
    public final static int abc_edit_text_material                              =2131230744;
    public final static int abc_ic_ab_back_material                             =2131230745;
    public final static int abc_ic_arrow_drop_right_black_24dp                  =2131230746;
    public final static int abc_ic_clear_material                               =2131230747;
    public final static int abc_ic_commit_search_api_mtrl_alpha                 =2131230748;
    public final static int abc_ic_go_search_api_material                       =2131230749;
    public final static int abc_ic_menu_copy_mtrl_am_alpha                      =2131230750;
    public final static int abc_ic_menu_cut_mtrl_alpha                          =2131230751;
    public final static int abc_ic_menu_overflow_material                       =2131230752;
    public final static int abc_ic_menu_paste_mtrl_am_alpha                     =2131230753;
    public final static int abc_ic_menu_selectall_mtrl_alpha                    =2131230754;
    public final static int abc_ic_menu_share_mtrl_alpha                        =2131230755;
    public final static int abc_ic_search_api_material                          =2131230756;
    public final static int abc_ic_star_black_16dp                              =2131230757;
    public final static int abc_ic_star_black_36dp                              =2131230758;
    public final static int abc_ic_star_black_48dp                              =2131230759;
    public final static int abc_ic_star_half_black_16dp                         =2131230760;
    public final static int abc_ic_star_half_black_36dp                         =2131230761;
    public final static int abc_ic_star_half_black_48dp                         =2131230762;
    public final static int abc_ic_voice_search_api_material                    =2131230763;
    public final static int abc_item_background_holo_dark                       =2131230764;
    public final static int abc_item_background_holo_light                      =2131230765;
    public final static int abc_list_divider_material                           =2131230766;
    public final static int abc_list_divider_mtrl_alpha                         =2131230767;
    public final static int abc_list_focused_holo                               =2131230768;
    public final static int abc_list_longpressed_holo                            =2131230769;
    public final static int abc_list_pressed_holo_dark                          =2131230770;
    public final static int abc_list_pressed_holo_light                         =2131230771;
    public final static int abc_list_selector_background_transition_holo_dark   =2131230772;
    public final static int abc_list_selector_background_transition_holo_light  =2131230773;
    public final static int abc_list_selector_disabled_holo_dark                =2131230774;
    public final static int abc_list_selector_disabled_holo_light               =2131230775;
    public final static int abc_list_selector_holo_dark                         =2131230776;
    public final static int abc_list_selector_holo_light                        =2131230777;
    public final static int abc_menu_hardkey_panel_mtrl_mult                    =2131230778;
    public final static int abc_popup_background_mtrl_mult                      =2131230779;
    public final static int abc_ratingbar_indicator_material                    =2131230780;
    public final static int abc_ratingbar_material                              =2131230781;
    public final static int abc_ratingbar_small_material                        =2131230782;
    public final static int abc_scrubber_control_off_mtrl_alpha                 =2131230783;
    /**
     * The 000 and 005 entries are also just one apart, 2131230784 and 2131230785. Code that steps
     * through these by suffix would have to list the names and could not add to a base value.
     */
    public final static int abc_scrubber_control_to_pressed_mtrl_000            =2131230784;
    public final static int abc_scrubber_control_to_pressed_mtrl_005            =2131230785;
    public final static int abc_scrubber_primary_mtrl_alpha                     =2131230786;
    public final static int abc_scrubber_track_mtrl_alpha                           =2131230787;
    public final static int abc_seekbar_thumb_material                              =2131230788;
    public final static int abc_seekbar_tick_mark_material                          =2131230789;
    public final static int abc_seekbar_track_material                              =2131230790;
    public final static int abc_spinner_mtrl_am_alpha                               =2131230791;
    public final static int abc_spinner_textfield_background_material               =2131230792;
    public final static int abc_switch_thumb_material                               =2131230793;
    public final static int abc_switch_track_mtrl_alpha                             =2131230794;
    public final static int abc_tab_indicator_material                              =2131230795;
    public final static int abc_tab_indicator_mtrl_alpha                            =2131230796;
    public final static int abc_text_cursor_material                                =2131230797;
    public final static int abc_text_select_handle_left_mtrl_dark                   =2131230798;
    public final static int abc_text_select_handle_left_mtrl_light                  =2131230799;
    public final static int abc_text_select_handle_middle_mtrl_dark                 =2131230800;
    public final static int abc_text_select_handle_middle_mtrl_light                =2131230801;
    public final static int abc_text_select_handle_right_mtrl_dark                  =2131230802;
    public final static int abc_text_select_handle_right_mtrl_light                 =2131230803;
    public final static int abc_textfield_activated_mtrl_alpha                      =2131230804;
    public final static int abc_textfield_default_mtrl_alpha                        =2131230805;
    public final static int abc_textfield_search_activated_mtrl_alpha               =2131230806;
    public final static int abc_textfield_search_default_mtrl_alpha                 =2131230807;
    public final static int abc_textfield_search_material                           =2131230808;
    /**
     * This is the last value of the first run, 2131230809. The next field starts at 2131230983,
     * not 2131230810, so adding to a value in one run never lands on a name in another run.
     */
    public final static int abc_vector_test                                         =2131230809;
    
    /**
     * Each dark/light pair sits on adjacent values with dark first: 2131230983 and 2131230984,
     * then 2131231040 and 2131231041. The two pairs are not adjacent to each other.
     */
    public final static int ic_audiotrack_dark                                      =2131230983;
    public final static int ic_audiotrack_light                                     =2131230984;
    public final static int ic_dialog_close_dark                                    =2131231040;
    public final static int ic_dialog_close_light                                   =2131231041;
    
    /**
     * The sixteen collapse frames 00 to 15 fill 2131231061 to 2131231076. Here the two-digit
     * suffix does equal the offset, so frame n is 2131231061 + n. For example, frame 09 gives
     * 2131231061 + 9 = 2131231070, which matches the field below.
     */
    public final static int ic_group_collapse_00                                    =2131231061;
    public final static int ic_group_collapse_01                                    =2131231062; 
    public final static int ic_group_collapse_02                                    =2131231063; 
    public final static int ic_group_collapse_03                                    =2131231064; 
    public final static int ic_group_collapse_04                                    =2131231065; 
    public final static int ic_group_collapse_05                                    =2131231066; 
    public final static int ic_group_collapse_06                                    =2131231067; 
    public final static int ic_group_collapse_07                                    =2131231068; 
    public final static int ic_group_collapse_08                                    =2131231069; 
    public final static int ic_group_collapse_09                                    =2131231070; 
    public final static int ic_group_collapse_10                                    =2131231071; 
    public final static int ic_group_collapse_11                                    =2131231072; 
    public final static int ic_group_collapse_12                                    =2131231073; 
    public final static int ic_group_collapse_13                                    =2131231074; 
    public final static int ic_group_collapse_14                                    =2131231075; 
    public final static int ic_group_collapse_15                                    =2131231076; 
    
    /**
     * The expand frames start at 2131231077, one past collapse frame 15. Together the two
     * sixteen-frame runs fill the single block 2131231061 to 2131231092. Expand frame n is
     * 2131231077 + n, so frame 15 gives 2131231092, the last value of the block.
     */
    public final static int ic_group_expand_00                                      =2131231077;
    public final static int ic_group_expand_01                                      =2131231078;
    public final static int ic_group_expand_02                                      =2131231079;
    public final static int ic_group_expand_03                                      =2131231080;
    public final static int ic_group_expand_04                                      =2131231081;
    public final static int ic_group_expand_05                                      =2131231082;
    public final static int ic_group_expand_06                                      =2131231083;
    public final static int ic_group_expand_07                                      =2131231084;
    public final static int ic_group_expand_08                                      =2131231085;
    public final static int ic_group_expand_09                                      =2131231086;
    public final static int ic_group_expand_10                                      =2131231087;
    public final static int ic_group_expand_11                                      =2131231088;
    public final static int ic_group_expand_12                                      =2131231089;
    public final static int ic_group_expand_13                                      =2131231090;
    public final static int ic_group_expand_14                                      =2131231091;
    public final static int ic_group_expand_15                                      =2131231092;
    
    /**
     * The pause, play and stop icons each come as a dark/light pair on adjacent values, dark
     * first, and the three pairs are contiguous from 2131231120 to 2131231125. For example, play
     * dark is 2131231122 and play light is 2131231123.
     */
    public final static int ic_media_pause_dark                                     =2131231120;
    public final static int ic_media_pause_light                                    =2131231121;
    public final static int ic_media_play_dark                                      =2131231122;
    public final static int ic_media_play_light                                     =2131231123;
    public final static int ic_media_stop_dark                                      =2131231124;
    public final static int ic_media_stop_light                                     =2131231125;
    
    /**
     * Thirty-one connected frames, 00 to 30, each have a dark and a light entry, interleaved. Dark
     * frame n is 2131231132 + 2n and light frame n is one more. Frame 03 dark gives 2131231132 + 6
     * = 2131231138. Frame 30 light gives 2131231132 + 60 + 1 = 2131231193, the last value of the
     * run.
     */
    public final static int ic_mr_button_connected_00_dark                          =2131231132;
    public final static int ic_mr_button_connected_00_light                         =2131231133;
    public final static int ic_mr_button_connected_01_dark                          =2131231134;
    public final static int ic_mr_button_connected_01_light                         =2131231135;
    public final static int ic_mr_button_connected_02_dark                          =2131231136;
    public final static int ic_mr_button_connected_02_light                         =2131231137;
    public final static int ic_mr_button_connected_03_dark                          =2131231138;
    public final static int ic_mr_button_connected_03_light                         =2131231139;
    public final static int ic_mr_button_connected_04_dark                          =2131231140;
    public final static int ic_mr_button_connected_04_light                         =2131231141;
    public final static int ic_mr_button_connected_05_dark                          =2131231142;
    public final static int ic_mr_button_connected_05_light                         =2131231143;
    public final static int ic_mr_button_connected_06_dark                          =2131231144;
    public final static int ic_mr_button_connected_06_light                         =2131231145;
    public final static int ic_mr_button_connected_07_dark                          =2131231146;
    public final static int ic_mr_button_connected_07_light                         =2131231147;
    public final static int ic_mr_button_connected_08_dark                          =2131231148;
    public final static int ic_mr_button_connected_08_light                         =2131231149;
    public final static int ic_mr_button_connected_09_dark                          =2131231150;
    public final static int ic_mr_button_connected_09_light                         =2131231151;
    public final static int ic_mr_button_connected_10_dark                          =2131231152;
    public final static int ic_mr_button_connected_10_light                         =2131231153;
    public final static int ic_mr_button_connected_11_dark                          =2131231154;
    public final static int ic_mr_button_connected_11_light                         =2131231155;
    public final static int ic_mr_button_connected_12_dark                          =2131231156;
    public final static int ic_mr_button_connected_12_light                         =2131231157;
    public final static int ic_mr_button_connected_13_dark                          =2131231158;
    public final static int ic_mr_button_connected_13_light                         =2131231159;
    public final static int ic_mr_button_connected_14_dark                          =2131231160;
    public final static int ic_mr_button_connected_14_light                         =2131231161;
    public final static int ic_mr_button_connected_15_dark                          =2131231162;
    public final static int ic_mr_button_connected_15_light                         =2131231163;
    public final static int ic_mr_button_connected_16_dark                          =2131231164;
    public final static int ic_mr_button_connected_16_light                         =2131231165;
    public final static int ic_mr_button_connected_17_dark                          =2131231166;
    public final static int ic_mr_button_connected_17_light                         =2131231167;
    public final static int ic_mr_button_connected_18_dark                          =2131231168;
    public final static int ic_mr_button_connected_18_light                         =2131231169;
    public final static int ic_mr_button_connected_19_dark                          =2131231170;
    public final static int ic_mr_button_connected_19_light                         =2131231171;
    public final static int ic_mr_button_connected_20_dark                          =2131231172;
    public final static int ic_mr_button_connected_20_light                         =2131231173;
    public final static int ic_mr_button_connected_21_dark                          =2131231174;
    public final static int ic_mr_button_connected_21_light                         =2131231175;
    public final static int ic_mr_button_connected_22_dark                          =2131231176;
    public final static int ic_mr_button_connected_22_light                         =2131231177;
    public final static int ic_mr_button_connected_23_dark                          =2131231178;
    public final static int ic_mr_button_connected_23_light                         =2131231179;
    public final static int ic_mr_button_connected_24_dark                          =2131231180;
    public final static int ic_mr_button_connected_24_light                         =2131231181;
    public final static int ic_mr_button_connected_25_dark                          =2131231182;
    public final static int ic_mr_button_connected_25_light                         =2131231183;
    public final static int ic_mr_button_connected_26_dark                          =2131231184;
    public final static int ic_mr_button_connected_26_light                         =2131231185;
    public final static int ic_mr_button_connected_27_dark                          =2131231186;
    public final static int ic_mr_button_connected_27_light                         =2131231187;
    public final static int ic_mr_button_connected_28_dark                          =2131231188;
    public final static int ic_mr_button_connected_28_light                         =2131231189;
    public final static int ic_mr_button_connected_29_dark                          =2131231190;
    public final static int ic_mr_button_connected_29_light                         =2131231191;
    public final static int ic_mr_button_connected_30_dark                          =2131231192;
    public final static int ic_mr_button_connected_30_light                         =2131231193;
    
    /**
     * The connecting frames continue right after connected frame 30 light: 2131231193 is followed
     * by 2131231194. They use the same interleaving, so dark frame n is 2131231194 + 2n and light
     * is one more. Frame 17 dark gives 2131231194 + 34 = 2131231228, and frame 30 light gives
     * 2131231255.
     */
    public final static int ic_mr_button_connecting_00_dark                         =2131231194;
    public final static int ic_mr_button_connecting_00_light                        =2131231195;
    public final static int ic_mr_button_connecting_01_dark                         =2131231196;
    public final static int ic_mr_button_connecting_01_light                        =2131231197;
    public final static int ic_mr_button_connecting_02_dark                         =2131231198;
    public final static int ic_mr_button_connecting_02_light                        =2131231199;
    public final static int ic_mr_button_connecting_03_dark                         =2131231200;
    public final static int ic_mr_button_connecting_03_light                        =2131231201;
    public final static int ic_mr_button_connecting_04_dark                         =2131231202;
    public final static int ic_mr_button_connecting_04_light                        =2131231203;
    public final static int ic_mr_button_connecting_05_dark                         =2131231204;
    public final static int ic_mr_button_connecting_05_light                        =2131231205;
    public final static int ic_mr_button_connecting_06_dark                         =2131231206;
    public final static int ic_mr_button_connecting_06_light                        =2131231207;
    public final static int ic_mr_button_connecting_07_dark                         =2131231208;
    public final static int ic_mr_button_connecting_07_light                        =2131231209;
    public final static int ic_mr_button_connecting_08_dark                         =2131231210;
    public final static int ic_mr_button_connecting_08_light                        =2131231211;
    public final static int ic_mr_button_connecting_09_dark                         =2131231212;
    public final static int ic_mr_button_connecting_09_light                        =2131231213;
    public final static int ic_mr_button_connecting_10_dark                         =2131231214;
    public final static int ic_mr_button_connecting_10_light                        =2131231215;
    public final static int ic_mr_button_connecting_11_dark                         =2131231216;
    public final static int ic_mr_button_connecting_11_light                        =2131231217;
    public final static int ic_mr_button_connecting_12_dark                         =2131231218;
    public final static int ic_mr_button_connecting_12_light                        =2131231219;
    public final static int ic_mr_button_connecting_13_dark                         =2131231220;
    public final static int ic_mr_button_connecting_13_light                        =2131231221;
    public final static int ic_mr_button_connecting_14_dark                         =2131231222;
    public final static int ic_mr_button_connecting_14_light                        =2131231223;
    public final static int ic_mr_button_connecting_15_dark                         =2131231224;
    public final static int ic_mr_button_connecting_15_light                        =2131231225;
    public final static int ic_mr_button_connecting_16_dark                         =2131231226;
    public final static int ic_mr_button_connecting_16_light                        =2131231227;
    public final static int ic_mr_button_connecting_17_dark                         =2131231228;
    public final static int ic_mr_button_connecting_17_light                        =2131231229;
    public final static int ic_mr_button_connecting_18_dark                         =2131231230;
    public final static int ic_mr_button_connecting_18_light                        =2131231231;
    public final static int ic_mr_button_connecting_19_dark                         =2131231232;
    public final static int ic_mr_button_connecting_19_light                        =2131231233;
    public final static int ic_mr_button_connecting_20_dark                         =2131231234;
    public final static int ic_mr_button_connecting_20_light                        =2131231235;
    public final static int ic_mr_button_connecting_21_dark                         =2131231236;
    public final static int ic_mr_button_connecting_21_light                        =2131231237;
    public final static int ic_mr_button_connecting_22_dark                         =2131231238;
    public final static int ic_mr_button_connecting_22_light                        =2131231239;
    public final static int ic_mr_button_connecting_23_dark                         =2131231240;
    public final static int ic_mr_button_connecting_23_light                        =2131231241;
    public final static int ic_mr_button_connecting_24_dark                         =2131231242;
    public final static int ic_mr_button_connecting_24_light                        =2131231243;
    public final static int ic_mr_button_connecting_25_dark                         =2131231244;
    public final static int ic_mr_button_connecting_25_light                        =2131231245;
    public final static int ic_mr_button_connecting_26_dark                         =2131231246;
    public final static int ic_mr_button_connecting_26_light                        =2131231247;
    public final static int ic_mr_button_connecting_27_dark                         =2131231248;
    public final static int ic_mr_button_connecting_27_light                        =2131231249;
    public final static int ic_mr_button_connecting_28_dark                         =2131231250;
    public final static int ic_mr_button_connecting_28_light                        =2131231251;
    public final static int ic_mr_button_connecting_29_dark                         =2131231252;
    public final static int ic_mr_button_connecting_29_light                        =2131231253;
    public final static int ic_mr_button_connecting_30_dark                         =2131231254;
    public final static int ic_mr_button_connecting_30_light                        =2131231255;
    
    /**
     * The disabled and disconnected pairs keep dark before light and continue the numbering from
     * 2131231256. The grey entry has no dark/light pair and closes this block at 2131231260.
     */
    public final static int ic_mr_button_disabled_dark                              =2131231256;
    public final static int ic_mr_button_disabled_light                             =2131231257;
    public final static int ic_mr_button_disconnected_dark                          =2131231258;
    public final static int ic_mr_button_disconnected_light                         =2131231259;
    public final static int ic_mr_button_grey                                       =2131231260;
    
    /**
     * These are ordered by name, not as dark/light pairs. The speaker group pair sits between
     * speaker dark (2131231315) and speaker light (2131231318), so for speaker the light value is
     * not dark + 1. Only the tv pair, 2131231319 and 2131231320, is adjacent.
     */
    public final static int ic_vol_type_speaker_dark                                =2131231315;
    public final static int ic_vol_type_speaker_group_dark                          =2131231316;
    public final static int ic_vol_type_speaker_group_light                         =2131231317;
    public final static int ic_vol_type_speaker_light                               =2131231318;
    public final static int ic_vol_type_tv_dark                                     =2131231319;
    public final static int ic_vol_type_tv_light                                    =2131231320;
    
    /**
     * Each pair in this block is adjacent with dark first, and the block is one unbroken range
     * from 2131231432 to 2131231451. That range includes the two fields that are assigned in the
     * static block below.
     */
    public final static int mr_button_connected_dark                                =2131231432;
    public final static int mr_button_connected_light                               =2131231433;
    public final static int mr_button_connecting_dark                               =2131231434;
    public final static int mr_button_connecting_light                              =2131231435;
    public final static int mr_button_dark                                          =2131231436;
    public final static int mr_button_light                                         =2131231437;
    public final static int mr_dialog_close_dark                                    =2131231438;
    public final static int mr_dialog_close_light                                   =2131231439;
    public final static int mr_dialog_material_background_dark                      =2131231440;
    public final static int mr_dialog_material_background_light                     =2131231441;
    /**
     * This is a blank final with no initializer, so Java requires the static block to assign it
     * exactly once; leaving the assignment out or doubling it fails compilation. Its value,
     * 2131231442, fills the slot between 2131231441 above and the expand field's 2131231443, which
     * keeps this block contiguous.
     */
    public final static int mr_group_collapse;
    /**
     * Because it is not a compile-time constant, this field cannot be used as a switch case label
     * or an annotation element value. The same holds for the collapse field above. Each read of
     * either field goes to this class and initializes it on first use.
     */
    public final static int mr_group_expand;
    public final static int mr_media_pause_dark                                     =2131231444;
    public final static int mr_media_pause_light                                    =2131231445;
    public final static int mr_media_play_dark                                      =2131231446;
    public final static int mr_media_play_light                                     =2131231447;
    public final static int mr_media_stop_dark                                      =2131231448;
    public final static int mr_media_stop_light                                     =2131231449;
    public final static int mr_vol_type_audiotrack_dark                             =2131231450;
    public final static int mr_vol_type_audiotrack_light                            =2131231451;
    
    /**
     * This block runs from 2131231462 to 2131231474. No field in this class holds 2131231464, so
     * notification_bg (2131231463) and notification_bg_low (2131231465) are two apart, not one.
     */
    public final static int notification_action_background                          =2131231462;
    public final static int notification_bg                                         =2131231463;
    public final static int notification_bg_low                                     =2131231465;
    public final static int notification_bg_low_normal                              =2131231466;
    public final static int notification_bg_low_pressed                             =2131231467;
    public final static int notification_bg_normal                                  =2131231468;
    public final static int notification_bg_normal_pressed                          =2131231469;
    public final static int notification_icon_background                             =2131231470;
    public final static int notification_template_icon_bg                           =2131231471;
    public final static int notification_template_icon_low_bg                       =2131231472;
    public final static int notification_tile_bg                                    =2131231473;
    public final static int notify_panel_notification_icon_bg                       =2131231474;
    
    /**
     * These hold the highest values in the class, 2131231508 and 2131231509, as an adjacent pair
     * with dark first.
     */
    public final static int tooltip_frame_dark                                      =2131231508;
    public final static int tooltip_frame_light                                     =2131231509;

    // Assigned at class initialization, so these are not inlined compile-time constants
    static {
        // This runs once, when the class is initialized. Until then, any code that reads these two
        // fields makes the JVM initialize this class first, so outside readers always see the
        // assigned values and never the default zero.
        mr_group_collapse = 2131231442;
        // The value 2131231443 sits one above the collapse value and one below mr_media_pause_dark
        // (2131231444). The range stays unbroken only while these numbers match the neighbouring
        // constants.
        mr_group_expand = 2131231443;
    }
}
