/*
 * Holds one resting limit order: who placed it, its side and material, its limit price in cents
 * and when it was placed. The fields are public and read directly, and qtyRemaining is the only
 * one that can change.
 */
package com.example.emeraldstandard.market;

import java.util.UUID;

import org.bukkit.Material;

/**
 * One resting limit order. Only qtyRemaining changes while the order is open.
 */
public final class Order {
    public final UUID id;
    public final UUID player;
    public final Side side;
    public final Material material;
    public int qtyRemaining;
    public final long limitPriceCents;
    public final long createdAtMillis;

    public Order(UUID id, UUID player, Side side, Material material, int qtyRemaining, long limitPriceCents, long createdAtMillis) {
        this.id = id;
        this.player = player;
        this.side = side;
        this.material = material;
        this.qtyRemaining = qtyRemaining;
        this.limitPriceCents = limitPriceCents;
        this.createdAtMillis = createdAtMillis;
    }
}
