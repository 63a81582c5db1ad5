package tts;

import java.util.HashMap;

import app.util3.Analytics;

/** Reports how a read-aloud ended (log id of the answer and the play result) to analytics. */
public class TtsReporter {

    public static void reportPlayResult(String logId, String result) {
        HashMap<String, String> params = new HashMap<>();
        params.put("log_id", logId == null ? "" : logId);
        params.put("result", result == null ? "" : result);
        params.put("ct", "tts_play_result");
        Analytics.getInstance().sendClickWithParams("tts", params);
    }
}
