package com.torrator.qingyan.bean.order;

/**
 * The state of an order (trade_status 2 or 3 as the pay dialog reads them).
 */
public class TradeDetail {
    private String trade_order_number;
    private int trade_status;

    public String getTrade_order_number() {
        return trade_order_number;
    }

    public int getTrade_status() {
        return trade_status;
    }
}
