package validation;

import android.text.TextUtils;
import android.util.Patterns;

/** Checks an email address (the periodic task's "send to email"). */
public class EmailValidator {

    public static boolean isValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
