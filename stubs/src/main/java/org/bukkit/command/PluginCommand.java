// Stand-in for the Paper server API: a command owned by a plug-in.
package org.bukkit.command;

public class PluginCommand extends Command {
    /**
     * Null until set in this stub; Bukkit's starts as the owning plug-in and falls back to it when
     * set to null.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
