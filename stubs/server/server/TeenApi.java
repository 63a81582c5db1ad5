// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's user-api endpoints, answered from in-memory state.
package server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * user-api/teen/*: study (minor) mode. A signed-in account binds a guardian phone (SMS code), sets
 * a password, and opens the mode: it then works as its teen sub-account (own id and tokens; its
 * user-api/user/info says sub_account {is_teen: true, main_id} while the mode is on). Closing with
 * the password hands back tokens of the main account. The teen account's calls act on the main account's state.
 */
final class TeenApi {

    static final class Teen {
        final Accounts.User main;
        Accounts.User sub;
        String password;
        String parentPhone = "";
        boolean open;

        Teen(Accounts.User main) {
            this.main = main;
        }
    }

    private static final Map<Accounts.User, Teen> TEENS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The state of the caller's main account (the caller may be the teen sub-account). */
    static Teen teenOf(Accounts.User user) {
        synchronized (TEENS) {
            for (Teen t : TEENS.values()) {
                if (t.sub == user) {
                    return t;
                }
            }
            return TEENS.computeIfAbsent(user, Teen::new);
        }
    }

    /** The "sub_account" block of user-api/user/info. */
    static Map<String, Object> subAccountOf(Accounts.User user) {
        Teen t = teenOf(user);
        boolean teen = t.sub == user && t.open;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("is_teen", teen);
        m.put("main_id", teen ? t.main.id : "");
        return m;
    }

    static void register(StandInServer s) {
        s.get("user-api/teen/exist", call -> {
            Teen t = teenOf(call.user());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("exists", t.password != null);
            m.put("parent_phone", t.parentPhone);
            return m;
        });
        s.post("user-api/teen/parent_phone_captcha", call -> {
            teenOf(call.user());
            s.accounts.sendCaptcha(call.field("phone"));
            return null;
        });
        s.post("user-api/teen/bind_parent_phone", call -> {
            Teen t = teenOf(call.user());
            String phone = call.field("phone");
            checkCaptcha(s, phone, call.field("captcha"));
            t.parentPhone = phone;
            return null;
        });
        s.post("user-api/teen/account", call -> {
            Teen t = teenOf(call.user());
            String password = call.field("password");
            if (password == null || password.isEmpty()) {
                throw new StandInServer.ApiError(10012, "请设置密码");
            }
            t.password = password;
            return open(s, t);
        });
        s.post("user-api/teen/open", call -> {
            Teen t = teenOf(call.user());
            if (t.password == null) {
                throw new StandInServer.ApiError(10013, "请先设置未成年人模式密码");
            }
            return open(s, t);
        });
        s.post("user-api/teen/verify_password", call -> {
            checkPassword(teenOf(call.user()), call.field("password"));
            return null;
        });
        s.put("user-api/teen/password", call -> {
            Teen t = teenOf(call.user());
            checkPassword(t, call.field("current_password"));
            String password = call.field("new_password");
            if (password == null || password.isEmpty()) {
                throw new StandInServer.ApiError(10012, "请设置密码");
            }
            t.password = password;
            return null;
        });
        s.post("user-api/teen/close", call -> {
            Teen t = teenOf(call.user());
            checkPassword(t, call.field("password"));
            t.open = false;
            return tokens(s, t.main);
        });
        s.post("user-api/teen/unbind_parent_phone_captcha", call -> {
            Teen t = teenOf(call.user());
            if (t.parentPhone.isEmpty()) {
                throw new StandInServer.ApiError(10014, "未绑定监护人手机号");
            }
            s.accounts.sendCaptcha(t.parentPhone);
            return null;
        });
        // Unbinding the guardian also turns the mode off (the unbind screen says so).
        s.post("user-api/teen/unbind_parent_phone", call -> {
            Teen t = teenOf(call.user());
            checkCaptcha(s, t.parentPhone, call.field("captcha"));
            t.parentPhone = "";
            t.open = false;
            return null;
        });
    }

    private static Map<String, Object> open(StandInServer s, Teen t) {
        if (t.sub == null) {
            t.sub = new Accounts.User(t.main.id + "-teen", t.main.phone);
        }
        t.open = true;
        return tokens(s, t.sub);
    }

    /** The SubAccountData the app stores: the account's id and new tokens for it. */
    private static Map<String, Object> tokens(StandInServer s, Accounts.User user) {
        Map<String, Object> issued = s.accounts.issueTokens(user);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", user.id);
        m.put("access_token", issued.get("access_token"));
        m.put("refresh_token", issued.get("refresh_token"));
        return m;
    }

    private static void checkPassword(Teen t, String password) {
        if (t.password == null || !t.password.equals(password)) {
            throw new StandInServer.ApiError(10011, "密码错误");
        }
    }

    private static void checkCaptcha(StandInServer s, String phone, String captcha) {
        String sent = phone == null || phone.isEmpty() ? null : s.accounts.captchaOf(phone);
        if (sent == null || !sent.equals(captcha)) {
            throw new StandInServer.ApiError(10002, "验证码错误");
        }
    }
}
