package tts;

import android.speech.tts.TextToSpeech;

import app.util3.AppContext;

/**
 * Read-aloud on vehicle channels: the head unit's own speech engine (android TextToSpeech) speaks
 * the text; the id is the utterance id.
 */
public class TtsSpeaker {

    private static TextToSpeech engine;

    public static synchronized void speak(String id, String text) {
        if (engine == null) {
            final String firstId = id;
            final String firstText = text;
            engine = new TextToSpeech(AppContext.getInstance().getContext(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    engine.speak(firstText, TextToSpeech.QUEUE_FLUSH, null, firstId);
                }
            });
            return;
        }
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    }
}
