/*
 * Records a "join" activity for the player's UUID through the credit service whenever a player
 * joins.
 */
package com.example.emeraldstandard.credit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class CreditActivityListener implements Listener {
    private final CreditService credit;

    public CreditActivityListener(CreditService credit) {
        this.credit = credit;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // An exception from markActivity is dropped here instead of propagating out of the join
        // handler.
        try {
            credit.markActivity(event.getPlayer().getUniqueId(), "join");
        } catch (Exception ignored) {
        }
    }
}
