package rtc;

/** Makes the call's RTC room (over the Agora RTC SDK). */
public final class RtcEngineFactory {
    private RtcEngineFactory() {
    }

    public static RtcRoom create() {
        return new RtcRoom();
    }
}
