/*
 * Groups twelve named int identifiers under the raw group as public static fields; the private
 * constructor blocks instantiation, and since the fields are not final each use reads the current
 * value.
 */
package com.torrator.qingyan;

public final class R$raw {
    public static int app_first_guide = 2131886080;
    public static int chat_input_loading = 2131886083;
    public static int chat_text_loading = 2131886084;
    public static int icon_llj_lottery_time_add = 2131886086;
    public static int llj_afternoon = 2131886087;
    public static int llj_bg_pic = 2131886088;
    public static int llj_first_frame = 2131886089;
    public static int llj_morning = 2131886090;
    public static int llj_night = 2131886091;
    public static int llj_say_hello = 2131886092;
    public static int music_anim = 2131886094;
    public static int voice_input_cursor = 2131886095;

    private R$raw() {
    }
}
