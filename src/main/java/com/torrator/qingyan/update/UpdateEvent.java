/*
 * Event with a string type, posted over EventBus to ask for the update dialog or the install step.
 */
package com.torrator.qingyan.update;

import com.torrator.qingyan.bean.BaseEvent;

public class UpdateEvent extends BaseEvent {

    public UpdateEvent(String type) {
        super(type);
    }

    public static final String SHOW_UPDATE_DIALOG = "show_update_dialog";
    public static final String UPDATE_INSTALL = "update_install";
}
