package com.torrator.qingyan.bean.order;

/**
 * Answer type of AMServer.getContinueTradeDetail; no caller reads a field of it.
 */
public class TradeDetailList {
}
