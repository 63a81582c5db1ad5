package com.torrator.qingyan.home;

/**
 * Told when the user leaves the audit-waiting dialog through its experience button. The tree has no
 * audit state for the click to change (the home reads the audit only from AuditEvent messages), so
 * the click ends here; the dialog closes itself.
 */
public final class AuditController {
    private static final AuditController INSTANCE = new AuditController();

    private AuditController() {
    }

    public static AuditController getInstance() {
        return INSTANCE;
    }

    public void onExperienceClick() {
    }
}
