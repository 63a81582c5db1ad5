// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's payment-api, operation-api, apk endpoints, answered from in-memory state.
package server;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * payment-api (pay and membership): orders made for the signed-in user (create_trade), the pay parameters
 * for Alipay (payAli/app) and WeChat Pay (payWechat/app), an order's state (get_trade_detail) and
 * closing an order (close_pay). A billing stand-in: no payment service stands behind it, so an
 * order stays unpaid (trade_status 1); nothing here ever marks one paid.
 * The AI wallet of the chat page's bridge (jsbridge/NativeCallUtil ai_wallet_sign, ai_wallet_reward):
 * the Alipay auth string for the user (ai_wallet/auth), the Alipay page that signs the wallet for
 * the auth the Alipay app gave (sign_url), a sign's state (sign_status), a reward to an agent's
 * creator paid on Alipay's cashier page (trade_url) and its state (trade_status). Alipay signs and
 * pays, not this server: a sign stays unsigned and a reward unpaid (status 1).
 * Also the app update: the releases the update check lists (operation-api/config/app_old_version)
 * and their APK downloads (published with the MD5 of the bytes served).
 */
public final class PayApi {
    /** trade_status: 1 waiting for payment, 2 failed, 3 paid, 4 closed. */
    public static final int WAITING = 1;
    public static final int CLOSED = 4;

    public static final class Order {
        public final String tradeOrderNumber;
        public final String userId;
        public final int subjectNumber;
        public final String cost;
        public final String source;
        public volatile int tradeStatus = WAITING;

        Order(String tradeOrderNumber, String userId, int subjectNumber, String cost, String source) {
            this.tradeOrderNumber = tradeOrderNumber;
            this.userId = userId;
            this.subjectNumber = subjectNumber;
            this.cost = cost;
            this.source = source;
        }
    }

    /** The goods on sale: subject number -> price (membership plans and point packs). */
    static final Map<Integer, String> PRICES = Map.of(1, "19.90", 2, "49.90", 3, "199.00", 11, "6.00", 12, "30.00", 13, "98.00");
    /** Orders by trade number. */
    public static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    /** Served APK files by name (apk/{name}). */
    public static final Map<String, byte[]> APKS = new ConcurrentHashMap<>();
    /** Published releases, oldest first (UpdateInfo's fields). */
    static final List<Map<String, Object>> RELEASES = new CopyOnWriteArrayList<>();
    private static final AtomicInteger SEQ = new AtomicInteger();
    /** AI wallet states (AlipayInfo.status): 1 waiting in Alipay, 5 done (only a test sets it). */
    public static final int WALLET_WAITING = 1;
    /** The auth strings handed out: target_id -> user id. */
    public static final Map<String, String> WALLET_AUTHS = new ConcurrentHashMap<>();
    /** Wallet signs by sign_order_no, and rewards by trade_order_number: user id and status. */
    public static final Map<String, Wallet> WALLET_SIGNS = new ConcurrentHashMap<>();
    public static final Map<String, Wallet> REWARDS = new ConcurrentHashMap<>();

    public static final class Wallet {
        public final String userId;
        public final String assistantId;
        public volatile int status = WALLET_WAITING;

        Wallet(String userId, String assistantId) {
            this.userId = userId;
            this.assistantId = assistantId;
        }
    }

    static void register(StandInServer s) {
        s.post("payment-api/create_trade", call -> {
            Accounts.User user = call.user();
            int subject = parseInt(call.field("subject_number"));
            String price = PRICES.get(subject);
            if (price == null) {
                throw new StandInServer.ApiError(10001, "商品不存在");
            }
            String number = "T" + System.currentTimeMillis() + "-" + SEQ.incrementAndGet();
            Order order = new Order(number, user.id, subject, price, call.field("source"));
            ORDERS.put(number, order);
            Map<String, Object> trade = new LinkedHashMap<>();
            trade.put("trade_order_number", number);
            trade.put("trade_cost", price);
            trade.put("is_ali", true);
            trade.put("is_wechat", true);
            trade.put("subject_number", subject);
            return trade;
        });
        s.post("payment-api/payAli/app", call -> {
            Order order = payable(call);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("out_trade_number", order.tradeOrderNumber);
            info.put("trade_order_number", order.tradeOrderNumber);
            info.put("qr_code", "app_id=stand-in&method=alipay.trade.app.pay&out_trade_no=" + order.tradeOrderNumber
                    + "&total_amount=" + order.cost + "&subject=" + order.subjectNumber + "&sign=" + md5((order.tradeOrderNumber + order.cost).getBytes()));
            info.put("subject_name", String.valueOf(order.subjectNumber));
            return info;
        });
        s.post("payment-api/payWechat/app", call -> {
            Order order = payable(call);
            String nonce = Integer.toHexString(order.tradeOrderNumber.hashCode());
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("appid", "YOUR_WX_APP_ID");
            info.put("partnerid", "stand-in");
            info.put("prepayid", "wx" + order.tradeOrderNumber);
            info.put("package", "Sign=WXPay");
            info.put("noncestr", nonce);
            info.put("timestamp", timestamp);
            info.put("sign", md5((order.tradeOrderNumber + nonce + timestamp).getBytes()));
            return info;
        });
        s.post("payment-api/get_trade_detail", call -> {
            Order order = orderOf(call);
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("trade_order_number", order.tradeOrderNumber);
            detail.put("trade_status", order.tradeStatus);
            return detail;
        });
        s.post("payment-api/close_pay", call -> {
            Order order = orderOf(call);
            if (order.tradeStatus == WAITING) {
                order.tradeStatus = CLOSED;
            }
            return null;
        });
        s.get("payment-api/ai_wallet/auth", call -> {
            Accounts.User user = call.user();
            String target = "W" + System.currentTimeMillis() + "-" + SEQ.incrementAndGet();
            WALLET_AUTHS.put(target, user.id);
            String auth = "apiname=com.alipay.account.auth&app_id=stand-in&app_name=mc&auth_type=AUTHACCOUNT"
                    + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=stand-in"
                    + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + target;
            return Map.of("auth_info", auth + "&sign=" + md5(auth.getBytes()));
        });
        s.post("payment-api/ai_wallet/sign_url", call -> {
            Accounts.User user = call.user();
            String code = call.field("auth_code");
            if (code == null || code.isEmpty() || !user.id.equals(WALLET_AUTHS.get(String.valueOf(call.field("state"))))) {
                throw new StandInServer.ApiError(10001, "支付宝授权已失效");
            }
            String number = "S" + System.currentTimeMillis() + "-" + SEQ.incrementAndGet();
            WALLET_SIGNS.put(number, new Wallet(user.id, null));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("sign_order_no", number);
            info.put("bind_url", "https://openapi.alipay.com/gateway.do?method=alipay.user.agreement.page.sign"
                    + "&app_id=stand-in&external_agreement_no=" + number + "&sign=" + md5((number + code).getBytes()));
            return info;
        });
        s.post("payment-api/ai_wallet/sign_status", call -> {
            String number = String.valueOf(call.field("sign_order_no"));
            return Map.of("sign_order_no", number, "status", walletOf(call, WALLET_SIGNS, number).status);
        });
        s.post("payment-api/ai_wallet/trade_url", call -> {
            Accounts.User user = call.user();
            String assistant = call.field("assistant_id");
            if (assistant == null || assistant.isEmpty()) {
                throw new StandInServer.ApiError(10001, "智能体不存在");
            }
            String number = "R" + System.currentTimeMillis() + "-" + SEQ.incrementAndGet();
            REWARDS.put(number, new Wallet(user.id, assistant));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("trade_order_number", number);
            info.put("trade_url", "https://openapi.alipay.com/gateway.do?method=alipay.trade.wap.pay&app_id=stand-in"
                    + "&out_trade_no=" + number + "&sign=" + md5((number + assistant).getBytes()));
            return info;
        });
        s.post("payment-api/ai_wallet/trade_status", call -> {
            String number = String.valueOf(call.field("trade_order_number"));
            return Map.of("trade_order_number", number, "status", walletOf(call, REWARDS, number).status);
        });
        s.get("operation-api/config/app_old_version", call -> new ArrayList<>(RELEASES));
        // No Alipay discount is running.
        s.get("payment-api/check_ali_discount", call -> Map.of("enable", false, "title", ""));
        s.get("apk/{name}", call -> {
            byte[] apk = APKS.get(call.param("name"));
            if (apk == null) {
                throw new StandInServer.ApiError(404, 404, "no such file");
            }
            return new StandInServer.Raw("application/vnd.android.package-archive", apk);
        });
    }

    /** The caller's order named by trade_order_number. */
    static Order orderOf(StandInServer.Call call) {
        Accounts.User user = call.user();
        Order order = ORDERS.get(String.valueOf(call.field("trade_order_number")));
        if (order == null || !order.userId.equals(user.id)) {
            throw new StandInServer.ApiError(10004, "订单不存在");
        }
        return order;
    }

    /** The caller's wallet sign or reward by its number. */
    static Wallet walletOf(StandInServer.Call call, Map<String, Wallet> all, String number) {
        Accounts.User user = call.user();
        Wallet wallet = all.get(number);
        if (wallet == null || !wallet.userId.equals(user.id)) {
            throw new StandInServer.ApiError(10004, "订单不存在");
        }
        return wallet;
    }

    /** An order that can still be paid; a closed order has timed out (status 500: make a new one). */
    static Order payable(StandInServer.Call call) {
        Order order = orderOf(call);
        if (order.tradeStatus == CLOSED) {
            throw new StandInServer.ApiError(500, "订单已超时");
        }
        return order;
    }

    /**
     * A release: the APK is served at apk/{version}.apk and listed with the MD5 of those bytes, once
     * for the automatic check at start (updatetype 0) and once for the manual check in About (1).
     */
    public static Map<String, Object> publishApk(StandInServer s, String version, int vercode, byte[] apk) {
        String name = version + ".apk";
        APKS.put(name, apk);
        Map<String, Object> first = null;
        for (int type = 0; type <= 1; type++) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", "apk-" + vercode);
            r.put("version", version);
            r.put("vercode", vercode);
            r.put("updatetype", type);
            r.put("description", "版本 " + version);
            r.put("md5", md5(apk));
            r.put("url", s.baseUrl() + "apk/" + name);
            r.put("isCancle", true);
            RELEASES.add(r);
            first = first == null ? r : first;
        }
        return first;
    }

    /** The release is no longer offered. */
    public static void withdrawApk(Map<String, Object> release) {
        RELEASES.removeIf(r -> r.get("id").equals(release.get("id")));
    }

    static int parseInt(String v) {
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            return 0;
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
