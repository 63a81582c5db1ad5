/*
 * Immutable holder for one voice setup: the constructor fills five final fields and the getters
 * only read them back. Nothing checks or clamps pitch, volume or speed, and the two strings may be
 * null, so any range rule lies with whoever builds or reads it.
 */
package app.tts;

/** The voice settings VolcengineTtsService.applyParams takes over at once: voice and its pitch, volume, speed. */
public class TtsParams {
    private final String voiceName;
    private final String voiceType;
    private final int pitch;
    private final int volume;
    private final int speed;

    public TtsParams(String voiceName, String voiceType, int pitch, int volume, int speed) {
        this.voiceName = voiceName;
        this.voiceType = voiceType;
        this.pitch = pitch;
        this.volume = volume;
        this.speed = speed;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public String getVoiceType() {
        return voiceType;
    }

    public int getPitch() {
        return pitch;
    }

    public int getVolume() {
        return volume;
    }

    public int getSpeed() {
        return speed;
    }
}
