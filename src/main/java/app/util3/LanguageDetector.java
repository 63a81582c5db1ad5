/*
 * Classifies text by its characters: isChinese looks for any Han code point, while isEnglish needs
 * every character to be ASCII.
 */
package app.util3;

/** Whether a text is written in Chinese or in English letters. */
public final class LanguageDetector {
    private LanguageDetector() {
    }

    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.codePointAt(i));
            if (script == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnglish(String text) {
        // Java's POSIX classes match ASCII only here, so "Hi, 2" matches, while "Café" and the
        // empty string do not.
        return text != null && !text.isEmpty() && text.matches("[\\p{Alpha}\\p{Space}\\p{Punct}\\d]+");
    }
}
