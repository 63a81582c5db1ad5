package validator;

import android.text.TextUtils;
import android.util.Patterns;

/** Checks a link before a page opens it: a web URL (http/https or a host with a path). */
public class EmailValidator {

    public static boolean isValid(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url.trim()).matches();
    }
}
