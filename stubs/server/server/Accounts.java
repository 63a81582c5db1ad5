package server;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in backend's accounts, in memory: SMS codes sent, users by phone, and the tokens
 * issued to them. Every other handler finds the caller through Call.user().
 */
public final class Accounts {

    public static final class User {
        public final String id;
        public String phone;
        public String nickname;
        public String avatar = "";

        User(String id, String phone) {
            this.id = id;
            this.phone = phone;
            this.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        }
    }

    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, User> usersByPhone = new ConcurrentHashMap<>();
    private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();
    private final Random random = new Random();

    /** Makes and keeps a 6-digit code for the phone (printed, as the SMS would bring it). */
    public String sendCaptcha(String phone) {
        if (phone == null || !phone.matches("\\d{5,15}")) {
            throw new StandInServer.ApiError(10003, "手机号格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        captchas.put(phone, code);
        System.out.println("stand-in server: SMS code for " + phone + " is " + code);
        return code;
    }

    /** The code last sent to the phone, or null. */
    public String captchaOf(String phone) {
        return captchas.get(phone);
    }

    /** Checks the code sent to the phone, makes the user on first login, and issues tokens. */
    public Map<String, Object> login(String phone, String captcha) {
        String sent = phone == null ? null : captchas.get(phone);
        if (sent == null || !sent.equals(captcha)) {
            throw new StandInServer.ApiError(10002, "验证码错误");
        }
        captchas.remove(phone);
        User user = usersByPhone.computeIfAbsent(phone, p -> new User("u" + Integer.toHexString(p.hashCode()), p));
        return issueTokens(user);
    }

    /** Signs in a phone that a third party vouched for (carrier one-tap, a bound WeChat / identity account). */
    public Map<String, Object> loginVerified(String phone) {
        return issueTokens(usersByPhone.computeIfAbsent(phone, p -> new User("u" + Integer.toHexString(p.hashCode()), p)));
    }

    public Map<String, Object> issueTokens(User user) {
        int n = issued.incrementAndGet();
        String access = "at-" + user.id + "-" + n + "-" + Integer.toHexString(random.nextInt());
        String refresh = "rt-" + user.id + "-" + n + "-" + Integer.toHexString(random.nextInt());
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return Map.of("access_token", access, "refresh_token", refresh, "has_login", true);
    }

    /** A refresh token for new tokens; the old access token of that login stops working. */
    public Map<String, Object> refresh(String refreshToken) {
        User user = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (user == null) {
            throw new StandInServer.ApiError(401, "refresh token invalid");
        }
        return issueTokens(user);
    }

    public void logout(String accessToken) {
        accessTokens.remove(accessToken);
    }

    /** Makes every access token issued so far invalid, as their expiry would (refresh tokens stay). */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    /** The user's login phone becomes the new one (the account keeps its id, data and tokens). */
    public synchronized void changePhone(User user, String newPhone) {
        if (usersByPhone.containsKey(newPhone)) {
            throw new StandInServer.ApiError(10007, "该手机号已绑定其他账号");
        }
        usersByPhone.remove(user.phone);
        user.phone = newPhone;
        usersByPhone.put(newPhone, user);
    }

    /** Deletes the account: its phone is free again and its tokens stop working. */
    public void delete(User user) {
        usersByPhone.remove(user.phone, user);
        accessTokens.values().removeIf(u -> u == user);
        refreshTokens.values().removeIf(u -> u == user);
    }

    public User userOfPhone(String phone) {
        return usersByPhone.get(phone);
    }

    /** The user whose access token the request carries; HTTP 401 with an error envelope if none. */
    public User userFor(StandInServer.Call call) {
        User user = accessTokens.get(bearer(call));
        if (user == null) {
            throw new StandInServer.ApiError(401, 401, "token expired");
        }
        return user;
    }

    /** The token after "Bearer " in the request's authorization header, or "". */
    public static String bearer(StandInServer.Call call) {
        String auth = call.header("authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }
}
