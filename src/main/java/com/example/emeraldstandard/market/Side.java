/*
 * Names the two sides an order can be on.
 */
package com.example.emeraldstandard.market;

public enum Side {
    BUY,
    SELL
}
