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
 * payment-api (issue 10): orders made for the signed-in user (create_trade), the pay parameters
 * for Alipay (payAli/app) and WeChat Pay (payWechat/app), an order's state (get_trade_detail) and
 * closing an order (close_pay). A billing stand-in: no payment service stands behind it, so an
 * order stays unpaid (trade_status 1); nothing here ever marks one paid.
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
