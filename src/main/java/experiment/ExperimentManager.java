package experiment;

import loginutils.LoginUtils;

/**
 * Server experiments at start (MainProcessLauncher, on the channels it names): fetches the
 * experiment groups this device is in; LoginUtils stores them in AppConfig.
 */
public final class ExperimentManager {
    private ExperimentManager() {
    }

    public static void initExperiment() {
        LoginUtils.fetchExperiments();
    }
}
