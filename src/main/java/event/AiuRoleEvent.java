package event;

import com.torrator.qingyan.community.AiuRoleInfo;

/**
 * Posted by community/AiuRoleUtils when an AIU role's details arrive (action "aiu_role_detail_info");
 * the AIU agent page (home/quaderio/AIUQuadeRioFragment) takes the role from it.
 */
public class AiuRoleEvent {
    private final String action;
    private final AiuRoleInfo data;

    public AiuRoleEvent(String action, AiuRoleInfo data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public AiuRoleInfo getData() {
        return data;
    }
}
