package com.torrator.qingyan.bean.voicecall;

import com.google.gson.annotations.SerializedName;

/**
 * A voice or video call room: its id, the user's id and token in it, the RTC vendor ("agora" ...)
 * and whether a digital human takes part.
 */
public class LiveChatData {
    private String room_id;
    private String user_id;
    private String auth_token;
    private String rtc_type;
    @SerializedName("is_digital_human")
    private boolean digitalHuman;

    public String getRoom_id() {
        return room_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getRtc_type() {
        return rtc_type;
    }

    public boolean isDigitalHuman() {
        return digitalHuman;
    }
}
