/*
 * Lists thirty-two named int identifiers under the style group as public static fields, in ASCII
 * name order with values rising along that order. Nothing else is declared, and the private
 * constructor keeps the class from being instantiated.
 */
package com.torrator.qingyan;

public final class R$style {
    /**
     * The fields are not final, so they are not compile-time constants: they cannot serve as
     * switch case labels, and each use reads the field when the code runs rather than an inlined
     * value.
     */
    public static int ActivityDialogStyle = 2132017152;
    public static int AlertDialogStyle = 2132017157;
    public static int Base_Theme_ChatGLM = 2132017246;
    public static int BottomDialog = 2132017438;
    public static int BottomInputDialog = 2132017439;
    public static int BubblePopupAnimation = 2132017440;
    public static int ClawAgentRewardDialogStyle = 2132017448;
    public static int CustomRatingBar = 2132017449;
    public static int CustomScrollbar = 2132017450;
    public static int DarkDialogTheme = 2132017451;
    public static int FullScreenDialog = 2132017488;
    public static int FullScreenDialogTheme = 2132017490;
    public static int LaodDialog = 2132017495;
    public static int MatchWidthDialog = 2132017496;
    public static int MyTranslucentTheme = 2132017516;
    public static int NightTheme = 2132017517;
    public static int NoFloatingBottomDialog = 2132017518;
    public static int PopupMenuAnimation = 2132017535;
    public static int PromptTheme = 2132017536;
    public static int QingyingNightTheme = 2132017537;
    public static int ReferenceImageViewStyle = 2132017538;
    public static int TabButton = 2132017590;
    public static int TagGroup_Feedback = 2132017592;
    public static int Theme_ChatGLM = 2132017734;
    public static int TopCornersRounded = 2132017916;
    public static int TopCornersTopRounded = 2132017917;
    public static int TransparentTheme = 2132017921;
    public static int YourAppTheme = 2132018269;
    public static int animate_dialog = 2132018270;
    public static int dialog = 2132018271;
    public static int dialogstyle = 2132018272;
    /**
     * Values leave gaps between neighbours, so no identifier can be worked out from the one listed
     * before it.
     */
    public static int some_id = 2132018275;

    private R$style() {
    }
}
