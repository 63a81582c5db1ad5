package rtc;

/** How the phone is held; the RTC room turns the published video to match. */
public enum ScreenOrientation {
    PORTRAIT(0),
    LANDSCAPE_LEFT(90),
    REVERSE_PORTRAIT(180),
    LANDSCAPE_RIGHT(270);

    public final int degrees;

    ScreenOrientation(int degrees) {
        this.degrees = degrees;
    }
}
