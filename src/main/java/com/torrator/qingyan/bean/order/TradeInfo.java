package com.torrator.qingyan.bean.order;

import java.io.Serializable;

/**
 * An order to pay: its number and cost, the payment ways offered, the product and where the order
 * was started from.
 */
public class TradeInfo implements Serializable {
    public String trade_order_number;
    public String trade_cost;
    public boolean is_ali;
    public boolean is_wechat;
    public int subject_number;
    public String from;
}
