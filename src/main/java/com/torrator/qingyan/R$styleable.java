/*
 * Pairs int arrays with index constants: each array lists attribute identifiers for one group, and
 * each constant named with that array's name plus an underscore gives a position in it. Every
 * index group covers its array exactly, from 0 up to the array length minus one. The class holds
 * only static fields and cannot be instantiated.
 */
package com.torrator.qingyan;

public final class R$styleable {
    public static int AMWebview_is_only_copy = 0;
    /**
     * Example: CodeInputView_android_maxLength = 0 picks the first CodeInputView entry, the
     * platform attribute android.R.attr.maxLength, and CodeInputView_civ_width = 16 picks the last
     * of its 17 entries.
     */
    public static int CodeInputView_android_maxLength = 0;
    public static int CodeInputView_borderHeight = 1;
    public static int CodeInputView_borderImage = 2;
    public static int CodeInputView_borderSpacing = 3;
    public static int CodeInputView_borderWidth = 4;
    public static int CodeInputView_civ_background = 5;
    public static int CodeInputView_civ_background_focus = 6;
    public static int CodeInputView_civ_count = 7;
    public static int CodeInputView_civ_cursor_color = 8;
    public static int CodeInputView_civ_cursor_visible = 9;
    public static int CodeInputView_civ_cursor_width = 10;
    public static int CodeInputView_civ_height = 11;
    public static int CodeInputView_civ_input_type = 12;
    public static int CodeInputView_civ_spacing = 13;
    public static int CodeInputView_civ_text_color = 14;
    public static int CodeInputView_civ_text_size = 15;
    public static int CodeInputView_civ_width = 16;
    /**
     * Several groups restart at 0, so an index only means something with its own array:
     * RadiusCardView_rcv_topRightRadiu = 3 used on the one-entry CustomTheme array would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int CustomRoundedCornerImageView_corner_radius = 0;
    public static int CustomTheme_colorBackground = 0;
    public static int CustomerHeightRecyclerView_maxHeight = 0;
    public static int DLSideBar_dialogTextBackground = 0;
    public static int DLSideBar_dialogTextBackgroundHeight = 1;
    public static int DLSideBar_dialogTextBackgroundWidth = 2;
    public static int DLSideBar_dialogTextColor = 3;
    public static int DLSideBar_dialogTextSize = 4;
    public static int DLSideBar_sideBackground = 5;
    public static int DLSideBar_sideTextArray = 6;
    public static int DLSideBar_sideTextColor = 7;
    public static int DLSideBar_sideTextSelectColor = 8;
    public static int DLSideBar_sideTextSize = 9;
    public static int FileOperateLayout_isOne = 0;
    public static int RadiusCardView_rcv_bottomLeftRadiu = 0;
    public static int RadiusCardView_rcv_bottomRightRadiu = 1;
    public static int RadiusCardView_rcv_topLeftRadiu = 2;
    public static int RadiusCardView_rcv_topRightRadiu = 3;
    public static int vericationCodeInput_box = 0;
    public static int vericationCodeInput_box_bg_error = 1;
    public static int vericationCodeInput_box_bg_focus = 2;
    public static int vericationCodeInput_box_bg_normal = 3;
    public static int vericationCodeInput_child_h_padding = 4;
    public static int vericationCodeInput_child_height = 5;
    public static int vericationCodeInput_child_v_padding = 6;
    public static int vericationCodeInput_child_width = 7;
    public static int vericationCodeInput_inputType = 8;
    public static int vericationCodeInput_padding = 9;
    public static int vericationCodeInput_vci_count = 10;
    public static int vericationCodeInput_vci_height = 11;
    public static int vericationCodeInput_vci_spacing = 12;
    public static int vericationCodeInput_vci_width = 13;
    /**
     * The arrays are public and not final, so the reference and the elements can both be replaced;
     * the index constants line up only while each array keeps its length and order.
     */
    public static int[] AMWebview = {2130969181};
    public static int[] CodeInputView = {android.R.attr.maxLength, 2130968704, 2130968705, 2130968708, 2130968709, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824};
    public static int[] CustomRoundedCornerImageView = {2130968932};
    public static int[] CustomTheme = {2130968854};
    public static int[] CustomerHeightRecyclerView = {2130969391};
    /**
     * Ten entries, indexed by DLSideBar_dialogTextBackground = 0 through DLSideBar_sideTextSize =
     * 9.
     */
    public static int[] DLSideBar = {2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676};
    public static int[] FileOperateLayout = {2130969180};
    public static int[] RadiusCardView = {2130969574, 2130969575, 2130969576, 2130969577};
    public static int[] vericationCodeInput = {2130968716, 2130968728, 2130968729, 2130968730, 2130968781, 2130968782, 2130968783, 2130968784, 2130969175, 2130969467, 2130970025, 2130970026, 2130970027, 2130970028};

    private R$styleable() {
    }
}
