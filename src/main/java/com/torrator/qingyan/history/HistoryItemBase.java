/*
 * Empty abstract base with only a public no-argument constructor.
 */
package com.torrator.qingyan.history;

public abstract class HistoryItemBase {
    public HistoryItemBase() {
    }
}
