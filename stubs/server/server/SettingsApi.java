// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's user-api, mainchat-api endpoints, answered from in-memory state.
package server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The settings part's calls (settings, profile, account security, points mode): the profile
 * (user-api/user/profile, nickname, avatar upload), the switches (user-api/user/setting/*), the
 * account (phone change, WeChat binding, deletion) and the points consumption mode
 * (mainchat-api/points/consume_mode/*). Per-user state in memory.
 */
final class SettingsApi {

    /** What the settings screens change for a user (UserApi.info reads the switches). */
    static final class Profile {
        int gender;
        String ageGroup = "";
        String job = "";
        boolean statDisallowed;
        boolean syncStorage;
        String wechatUnionId = "";
        boolean oldPhoneVerified;
        String pointsMode = "qingyan_subscribe";
    }

    private static final Map<Accounts.User, Profile> PROFILES = Collections.synchronizedMap(new WeakHashMap<>());

    static Profile profileOf(Accounts.User user) {
        return PROFILES.computeIfAbsent(user, u -> new Profile());
    }

    /** The "setting" block of user-api/user/info. */
    static Map<String, Object> settingOf(Accounts.User user) {
        Profile p = profileOf(user);
        return Map.of("stat_disallowed", p.statDisallowed, "sync_storage", p.syncStorage);
    }

    static void register(StandInServer s) {
        s.get("user-api/user/profile", call -> profile(call.user()));
        s.post("user-api/user/profile", call -> {
            Profile p = profileOf(call.user());
            if (call.field("gender") != null) p.gender = Integer.parseInt(call.field("gender"));
            if (call.field("age_group") != null) p.ageGroup = call.field("age_group");
            if (call.field("job") != null) p.job = call.field("job");
            return null;
        });
        s.put("user-api/user/nickname", call -> {
            Accounts.User user = call.user();
            String nickname = call.field("nickname") == null ? "" : call.field("nickname").trim();
            if (nickname.isEmpty() || nickname.length() > 20) {
                throw new StandInServer.ApiError(40001, "昵称需为1-20个字符");
            }
            user.nickname = nickname;
            return null;
        });
        // multipart: file, from (UploadUtil.uploadAvatarImage)
        s.post("user-api/user/upload_avatar", call -> {
            Accounts.User user = call.user();
            byte[] file = CameraApi.multipart(call).get("file");
            if (file == null || file.length == 0) throw new StandInServer.ApiError(10010, "上传失败，请稍后再试");
            String id = "avatar-" + user.id + "-" + System.nanoTime();
            String url = FilesApi.put(s, id, file);
            return Map.of("file_url", url, "file_temp_url", url, "file_id", id);
        });
        s.put("user-api/user/avatar", call -> {
            Accounts.User user = call.user();
            String avatar = call.field("avatar");
            if (avatar == null || avatar.isEmpty()) throw new StandInServer.ApiError(40001, "头像不能为空");
            user.avatar = avatar;
            return null;
        });
        s.put("user-api/user/setting/stat_disallowed", call -> {
            profileOf(call.user()).statDisallowed = bool(call.json().get("disallowed"));
            return null;
        });
        s.put("user-api/user/setting/sync_storage", call -> {
            profileOf(call.user()).syncStorage = bool(call.json().get("enabled"));
            return null;
        });

        s.get("user-api/user/account/info", call -> {
            Accounts.User user = call.user();
            Profile p = profileOf(user);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("phone", dataInfo(mask(user.phone), user.phone));
            info.put("wechat", dataInfo(p.wechatUnionId.isEmpty() ? "" : "微信用户" + tail(p.wechatUnionId), p.wechatUnionId));
            return info;
        });
        // Phone change with the old number: code to the old phone, verified, then the new phone's code.
        s.post("user-api/user/account/current_phone_captcha", call -> {
            s.accounts.sendCaptcha(call.user().phone);
            return null;
        });
        s.post("user-api/user/account/verify_current_phone", call -> {
            Accounts.User user = call.user();
            checkCaptcha(s, user.phone, call.field("captcha"));
            profileOf(user).oldPhoneVerified = true;
            return Map.of("has_login", true);
        });
        s.post("user-api/user/account/new_phone_captcha", call -> {
            call.user();
            String phone = call.field("phone");
            if (phone != null && s.accounts.userOfPhone(phone) != null) {
                throw new StandInServer.ApiError(10007, "该手机号已绑定其他账号");
            }
            s.accounts.sendCaptcha(phone);
            return null;
        });
        s.put("user-api/user/account/phone", call -> {
            Accounts.User user = call.user();
            Profile p = profileOf(user);
            if (!p.oldPhoneVerified) throw new StandInServer.ApiError(10011, "请先验证原手机号");
            checkCaptcha(s, call.field("phone"), call.field("captcha"));
            s.accounts.changePhone(user, call.field("phone"));
            p.oldPhoneVerified = false;
            return Map.of("has_login", true);
        });
        // The old number is lost: the new phone's code and the account holder's real name.
        s.put("user-api/user/account/strict_phone", call -> {
            Accounts.User user = call.user();
            String realname = call.field("realname");
            if (realname == null || realname.trim().isEmpty()) throw new StandInServer.ApiError(10012, "请填写真实姓名");
            checkCaptcha(s, call.field("phone"), call.field("captcha"));
            s.accounts.changePhone(user, call.field("phone"));
            return Map.of("has_login", true);
        });
        s.post("user-api/user/account/wechat", call -> {
            Accounts.User user = call.user();
            LoginApi login = LoginApi.of(s);
            String unionId = login == null ? null : login.redeemWechatCode(call.field("login_code"));
            if (unionId == null) throw new StandInServer.ApiError(10005, "微信授权已失效");
            profileOf(user).wechatUnionId = unionId;
            login.bindWechat(unionId, user.phone);
            return Map.of("has_login", true, "wechat_union_id", unionId);
        });
        s.delete("user-api/user/account/wechat", call -> {
            Profile p = profileOf(call.user());
            if (!p.wechatUnionId.isEmpty() && LoginApi.of(s) != null) LoginApi.of(s).bindWechat(p.wechatUnionId, null);
            p.wechatUnionId = "";
            return null;
        });
        // Account deletion: a code to the account's phone, then logoff with it.
        s.post("user-api/user/logoff_captcha", call -> {
            s.accounts.sendCaptcha(call.user().phone);
            return null;
        });
        s.post("user-api/user/logoff", call -> {
            Accounts.User user = call.user();
            checkCaptcha(s, user.phone, call.field("captcha"));
            s.accounts.delete(user);
            PROFILES.remove(user);
            return null;
        });

        s.get("mainchat-api/points/consume_mode/config", call -> pointsConfig(profileOf(call.user())));
        s.post("mainchat-api/points/consume_mode/switch", call -> {
            Profile p = profileOf(call.user());
            String mode = call.field("mode");
            if ("glm_coding_plan".equals(mode)) {
                // No coding plan is ever bought on the stand-in (billing answers unpaid).
                throw new StandInServer.ApiError(10009, CODING_PLAN_TIP);
            }
            if (!"qingyan_subscribe".equals(mode)) throw new StandInServer.ApiError(10008, "不支持的消耗方式");
            p.pointsMode = mode;
            return pointsConfig(p);
        });
    }

    private static final String CODING_PLAN_TIP = "未开通 GLM Coding Plan，暂不可用";

    private static Map<String, Object> pointsConfig(Profile p) {
        List<Map<String, Object>> options = new ArrayList<>();
        options.add(option("qingyan_subscribe", "清言订阅积分", "qingyan_subscribe".equals(p.pointsMode), true, null));
        options.add(option("glm_coding_plan", "GLM Coding Plan", "glm_coding_plan".equals(p.pointsMode), false, CODING_PLAN_TIP));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("title", "积分消耗方式");
        config.put("notice", "选择对话时优先消耗的额度");
        config.put("notice_link_text", null);
        config.put("notice_link_url", null);
        config.put("options", options);
        return config;
    }

    private static Map<String, Object> option(String mode, String name, boolean selected, boolean available, String tip) {
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("mode", mode);
        option.put("name", name);
        option.put("selected", selected);
        option.put("available", available);
        option.put("unavailable_tip", tip);
        return option;
    }

    private static Map<String, Object> profile(Accounts.User user) {
        Profile p = profileOf(user);
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("nickname", dataInfo(user.nickname, user.nickname));
        profile.put("avatar", dataInfo(user.avatar, user.avatar));
        profile.put("phone", dataInfo(mask(user.phone), user.phone));
        profile.put("wechat", dataInfo(p.wechatUnionId.isEmpty() ? "" : "微信用户" + tail(p.wechatUnionId), p.wechatUnionId));
        profile.put("gender", p.gender);
        profile.put("age_group", p.ageGroup);
        profile.put("job", p.job);
        return profile;
    }

    private static Map<String, Object> dataInfo(String show, String current) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("show_value", show);
        info.put("current_value", current);
        info.put("status", "normal");
        info.put("error_message", "");
        return info;
    }

    private static void checkCaptcha(StandInServer s, String phone, String captcha) {
        String sent = phone == null ? null : s.accounts.captchaOf(phone);
        if (sent == null || !sent.equals(captcha)) throw new StandInServer.ApiError(10002, "验证码错误");
    }

    private static boolean bool(JsonElement e) {
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String mask(String phone) {
        return phone.length() < 8 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String tail(String s) {
        return s.substring(Math.max(0, s.length() - 4));
    }
}
