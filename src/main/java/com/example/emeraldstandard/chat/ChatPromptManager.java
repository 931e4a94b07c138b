/*
 * Holds at most one pending prompt per player, keyed by UUID. begin stores it, onChat takes the
 * player's next chat line, cancels the chat event and passes the trimmed text to the handler on
 * the server thread, and end removes it. Typing cancel, in any case, ends the prompt and runs its
 * optional onCancel instead.
 */
package com.example.emeraldstandard.chat;

import com.example.emeraldstandard.util.TextUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Asks a player for one line of chat input. The line never reaches chat; the handler runs on the
 * server thread and ends the prompt with end(player). A handler that throws leaves the prompt open.
 */
public final class ChatPromptManager implements Listener {
    private record Prompt(Consumer<String> handler, Runnable onCancel) {}

    private final Plugin plugin;
    // Chat events arrive off the server thread.
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatPromptManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void begin(Player player, String prompt, Consumer<String> handler, Runnable onCancel) {
        // Closing an open inventory GUI first lets the player reach the chat box.
        player.closeInventory();
        // put replaces any earlier prompt for the player without running that prompt's onCancel.
        prompts.put(player.getUniqueId(), new Prompt(handler, onCancel));
        player.sendMessage(TextUtil.info(prompt + " (type 'cancel' to cancel)"));
    }

    public void end(Player player) {
        prompts.remove(player.getUniqueId());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Prompt prompt = prompts.get(player.getUniqueId());
        if (prompt == null) return;
        // Cancelled here, on the chat thread, before the task is scheduled, so the line is kept
        // out of chat even if the prompt ends before the task runs.
        event.setCancelled(true);
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The prompt may have ended or been replaced while the task waited.
            if (prompts.get(player.getUniqueId()) != prompt) return;
            if (input.equalsIgnoreCase("cancel")) {
                end(player);
                if (prompt.onCancel() != null) prompt.onCancel().run();
                return;
            }
            try {
                // The handler must call end itself on success; nothing here removes the prompt
                // after a normal return.
                prompt.handler().accept(input);
            } catch (RuntimeException e) {
                player.sendMessage(TextUtil.warn("Invalid input. Try again, or type 'cancel'."));
            }
        });
    }
}
