// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's user-api endpoints, answered from in-memory state.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

/** user-api: SMS login, the signed-in user's info, token refresh and logout. */
final class UserApi {

    static void register(StandInServer s) {
        s.post("user-api/user/login_captcha", call -> {
            s.accounts.sendCaptcha(call.field("phone"));
            return null;
        });
        s.post("user-api/user/phone_login", call -> LoginApi.bindThirdParty(call, s.accounts.login(call.field("phone"), call.field("captcha"))));
        // The refresh token comes as the bearer token (TokenRefresher).
        s.post("user-api/user/refresh", call -> s.accounts.refresh(Accounts.bearer(call)));
        s.post("user-api/user/logout", call -> {
            call.user();
            s.accounts.logout(Accounts.bearer(call));
            return null;
        });
        s.get("user-api/user/info", call -> info(call.user()));
    }

    /** The fields the app's bean.user.UserInfo reads; no membership: the stand-in never sells one. */
    static Map<String, Object> info(Accounts.User user) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("_id", user.id);
        info.put("username", user.phone);
        info.put("phone", user.phone);
        info.put("encrypt_phone", user.phone.length() < 8 ? user.phone
                : user.phone.substring(0, 3) + "****" + user.phone.substring(user.phone.length() - 4));
        info.put("nickname", user.nickname);
        info.put("avatar", user.avatar);
        info.put("gender", 0);
        info.put("setting", SettingsApi.settingOf(user));
        info.put("block_info", Map.of("blocked", false, "allow_appeal", false));
        info.put("member_info", Map.of("member_status", 0, "level", "", "member_expiration_time", 0, "left_score", "0"));
        info.put("trial", Map.of("payment", false));
        info.put("sub_account", TeenApi.subAccountOf(user));
        return info;
    }
}
