// Stand-in for the Paper server: loads one plug-in, keeps players, worlds, commands and events, runs console lines.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager {
    private final File workDir;
    private final PrintStream echo;
    private final StringBuilder printed = new StringBuilder();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>(); // everyone who ever joined
    private final Set<UUID> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>(); // by lower-case name and alias
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>(); // {listener, method, event type}
    private final List<StandInMap> maps = new ArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final ConsoleCommandSender console = new ConsoleSender();
    private JavaPlugin plugin;
    private boolean stopped;

    private StandInServer(File workDir, PrintStream echo) {
        this.workDir = workDir;
        this.echo = echo;
        for (String w : List.of("world", "world_nether")) worlds.put(w, new StandInWorld(this, w));
    }

    /** Loads a plug-in jar as a server loads its plugins folder, and enables it. */
    public static StandInServer start(File pluginJar, File workDir) {
        return start(pluginJar, workDir, null);
    }

    /** Does the same for a main class already on the class path (plugin.yml read from its class loader). */
    public static StandInServer start(Class<? extends JavaPlugin> main, File workDir) {
        URL yml = main.getClassLoader().getResource("plugin.yml");
        if (yml == null) throw new IllegalStateException("no plugin.yml beside " + main.getName());
        return load(yml, main, null, workDir, null);
    }

    static StandInServer start(File pluginJar, File workDir, PrintStream echo) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalStateException("no plugin.yml in " + pluginJar);
            return load(yml, null, loader, workDir, echo);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + pluginJar, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static StandInServer load(URL yml, Class<?> main, URLClassLoader loader, File workDir, PrintStream echo) {
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read plugin.yml", e);
        }
        StandInServer s = new StandInServer(workDir, echo);
        Bukkit.setServer(s);
        String name = String.valueOf(desc.get("name"));
        try {
            if (main == null) main = Class.forName(String.valueOf(desc.get("main")), true, loader);
            s.plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot create the main class of " + name, e);
        }
        File data = new File(workDir, "plugins/" + name);
        data.mkdirs();
        s.plugin.init(s, name, data, s.logger(name));
        Map<String, Object> cmds = (Map<String, Object>) desc.getOrDefault("commands", Map.of());
        if (cmds != null) cmds.forEach((cmdName, v) -> s.addCommand(cmdName, v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        Map<String, Object> perms = (Map<String, Object>) desc.getOrDefault("permissions", Map.of());
        // Only each permission's default is kept here; children and descriptions are ignored,
        // while Bukkit registers the permission with its children, so having the parent there also
        // grants them.
        if (perms != null) perms.forEach((perm, v) -> {
            Object d = v instanceof Map<?, ?> m ? m.get("default") : null;
            s.permissionDefaults.put(perm, d == null ? "op" : d.toString().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", ""));
        });
        s.print("[server] enabling " + name + " " + desc.getOrDefault("version", ""));
        try {
            s.plugin.onLoad();
            s.plugin.onEnable();
        } catch (Throwable t) {
            s.print("[server] error in onEnable: " + describe(t));
        }
        return s;
    }

    private void addCommand(String name, Map<String, Object> c) {
        PluginCommand cmd = new PluginCommand(name);
        if (c.get("usage") != null) cmd.setUsage(c.get("usage").toString());
        if (c.get("permission") != null) cmd.setPermission(c.get("permission").toString());
        Object aliases = c.get("aliases");
        List<String> list = new ArrayList<>();
        if (aliases instanceof List<?> l) l.forEach(a -> list.add(String.valueOf(a)));
        else if (aliases != null) list.add(aliases.toString());
        cmd.setAliases(list);
        // Only bare names and aliases are registered here; Bukkit's command map also registers
        // each command under the plugin's name as a prefix, as in plugin:command, which this stub
        // does not answer.
        commands.put(name.toLowerCase(Locale.ROOT), cmd);
        for (String a : list) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), cmd);
    }

    private Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                print("[" + name + "] " + r.getLevel() + ": " + format.formatMessage(r) + (r.getThrown() == null ? "" : " " + describe(r.getThrown())));
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    /** Disables the plug-in; later calls do nothing. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        // Handlers stay registered after onDisable here, unlike Bukkit's disablePlugin, which
        // unregisters all of the plugin's listeners.
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            print("[server] error in onDisable: " + describe(t));
        }
        print("[server] stopped");
    }

    boolean stopped() { return stopped; }

    public JavaPlugin plugin() { return plugin; }

    /** The online player of that name (any case), or null. */
    public Player player(String name) {
        for (StandInPlayer p : players.values()) if (p.online && p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Performs one console line, then one tick passes; returns everything printed meanwhile. */
    public synchronized String run(String line) {
        printed.setLength(0);
        int ticks = 1;
        try {
            if (stopped) throw new IllegalArgumentException("the server has stopped");
            ticks = perform(line.replace("\r", ""));
        } catch (IllegalArgumentException e) { // NumberFormatException too
            print("[server] ? " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            print("[server] ? missing arguments");
        }
        for (int i = 0; i < ticks; i++) scheduler.tick();
        String out = printed.toString();
        printed.setLength(0);
        return out;
    }

    synchronized void print(String text) {
        printed.append(text).append('\n');
        if (echo != null) echo.println(text);
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    static String describe(Throwable t) {
        if (t instanceof InvocationTargetException e && e.getCause() != null) t = e.getCause();
        StackTraceElement[] at = t.getStackTrace();
        return t + (at.length > 0 ? " (at " + at[0] + ")" : "");
    }

    /** Returns how many ticks pass after the line. */
    private int perform(String line) {
        String[] t = line.trim().split(" +");
        if (t[0].isEmpty()) return 1;
        if (t[0].startsWith("/")) {
            dispatch(console, line.trim().substring(1));
            return 1;
        }
        if (t.length >= 2 && t[1].startsWith("/")) {
            online(t[0]).performCommand(line.substring(line.indexOf('/') + 1).trim());
            return 1;
        }
        String action = t[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "join" -> join(t[1]);
            case "quit" -> {
                StandInPlayer p = online(t[1]);
                p.closeInventory();
                p.online = false;
                print("[server] " + p.getName() + " left");
            }
            case "op" -> {
                ops.add(getOfflinePlayer(t[1]).getUniqueId());
                print("[server] " + t[1] + " is op");
            }
            case "tab" -> {
                StandInPlayer p = online(t[1]);
                int slash = line.indexOf('/');
                if (slash < 0) throw new IllegalArgumentException("tab NAME /command args");
                print("[tab] " + String.join(", ", complete(p, line.substring(slash + 1))));
            }
            case "chat" -> chat(online(t[1]), line.trim().split(" +", 3)[2]);
            case "give", "hand" -> {
                StandInPlayer p = online(t[1]);
                Material m = Material.matchMaterial(t[2]);
                if (m == null) throw new IllegalArgumentException("unknown material");
                ItemStack stack = new ItemStack(m, t.length > 3 ? Integer.parseInt(t[3]) : 1);
                if (action.equals("hand")) {
                    p.getInventory().setItemInMainHand(stack);
                } else {
                    for (ItemStack rest : p.getInventory().addItem(stack).values()) p.getWorld().dropItemNaturally(p.getLocation(), rest);
                }
                print("[server] " + action + " " + p.getName() + " " + stack);
            }
            case "inv" -> {
                ItemStack[] items = known(t[1]).getInventory().getContents();
                for (int i = 0; i < items.length; i++) if (items[i] != null) print("[inv] " + i + ": " + describe(items[i], false));
                if (Arrays.stream(items).allMatch(i -> i == null)) print("[inv] empty");
            }
            case "gui" -> {
                StandInPlayer.View v = online(t[1]).openView();
                if (v == null) {
                    print("[gui] none");
                } else {
                    print("[gui] " + plain(v.title()));
                    for (int i = 0; i < v.top().getSize(); i++) {
                        ItemStack s = v.top().getItem(i);
                        if (s != null) print("[gui] " + i + ": " + describe(s, true));
                    }
                }
            }
            case "click" -> {
                StandInPlayer p = online(t[1]);
                StandInPlayer.View v = p.openView();
                if (v == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
                int slot = Integer.parseInt(t[2]);
                if (slot < 0 || slot >= v.top().getSize() + 36) throw new IllegalArgumentException("no slot " + slot);
                InventoryClickEvent e = new InventoryClickEvent(v, slot);
                callEvent(e);
                print("[click] " + (e.isCancelled() ? "cancelled" : "not cancelled"));
            }
            case "tp" -> {
                World w = getWorld(t[2]);
                if (w == null) throw new IllegalArgumentException("no world " + t[2]);
                online(t[1]).teleport(new Location(w, Double.parseDouble(t[3]), Double.parseDouble(t[4]), Double.parseDouble(t[5])));
            }
            case "where" -> print("[where] " + known(t[1]).getLocation());
            case "tick" -> {
                int n = Integer.parseInt(t[1]);
                if (n < 1) throw new IllegalArgumentException("tick N needs N >= 1");
                return n; // its own tick included
            }
            case "map" -> map(known(t[1]), t[2]);
            case "stop" -> {
                stop();
                return 0;
            }
            default -> throw new IllegalArgumentException("unknown action " + t[0]);
        }
        return 1;
    }

    private void join(String name) {
        StandInPlayer p = known(name, false);
        if (p == null) {
            UUID id = offlineId(name);
            p = new StandInPlayer(this, id, name, new Location(worlds.get("world"), 0.5, 64, 0.5));
            players.put(id, p);
        }
        if (p.online) throw new IllegalArgumentException(p.getName() + " is already online");
        p.online = true;
        print("[server] " + p.getName() + " joined");
        callEvent(new PlayerJoinEvent(p));
    }

    private void chat(StandInPlayer p, String text) {
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        callEvent(e);
        if (e.isCancelled()) return;
        for (Player q : getOnlinePlayers()) q.sendMessage("<" + p.getName() + "> " + plain(e.message()));
    }

    private void map(StandInPlayer p, String file) {
        for (ItemStack s : p.getInventory().getContents()) {
            if (s == null || s.getType() != Material.FILLED_MAP || !(s.getItemMeta() instanceof MapMeta meta)) continue;
            if (meta.getMapView() instanceof StandInMap view) {
                File png = new File(file).isAbsolute() ? new File(file) : new File(workDir, file);
                try {
                    view.render(this, p, png, file);
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot write " + file + ": " + e.getMessage());
                }
                return;
            }
        }
        throw new IllegalArgumentException(p.getName() + " has no filled map with a map view");
    }

    private static String describe(ItemStack s, boolean lore) {
        StringBuilder b = new StringBuilder(s.toString());
        ItemMeta meta = s.hasItemMeta() ? s.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) b.append(" \"").append(plain(meta.displayName())).append('"');
        if (lore && meta != null && meta.hasLore()) meta.lore().forEach(l -> b.append(" | ").append(plain(l)));
        return b.toString();
    }

    private StandInPlayer known(String name, boolean required) {
        for (StandInPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        if (required) throw new IllegalArgumentException(name + " never joined");
        return null;
    }

    private StandInPlayer known(String name) { return known(name, true); }

    private StandInPlayer online(String name) {
        StandInPlayer p = known(name);
        if (!p.online) throw new IllegalArgumentException(p.getName() + " is not online");
        return p;
    }

    /** Runs a command line (without the slash) for the sender; false when no such command. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int sp = line.indexOf(' ');
        String label = sp < 0 ? line : line.substring(0, sp);
        String rest = sp < 0 ? "" : line.substring(sp + 1);
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" ");
        PluginCommand cmd = commands.get(label.toLowerCase(Locale.ROOT));
        if (cmd == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        if (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) {
            sender.sendMessage("You do not have permission.");
            return true;
        }
        CommandExecutor executor = cmd.getExecutor();
        try {
            if ((executor == null || !executor.onCommand(sender, cmd, label, args)) && !cmd.getUsage().isEmpty()) {
                for (String u : cmd.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(u);
            }
        } catch (Throwable t) {
            print("[server] error in /" + label + ": " + describe(t));
        }
        return true;
    }

    /** Completions of the last argument; a completer's null means the online players' names. */
    private List<String> complete(CommandSender sender, String line) {
        int sp = line.indexOf(' ');
        if (sp < 0) return List.of();
        String label = line.substring(0, sp);
        String[] args = line.substring(sp + 1).split(" ", -1);
        Command cmd = commands.get(label.toLowerCase(Locale.ROOT));
        if (cmd == null || cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) return List.of();
        PluginCommand pc = (PluginCommand) cmd;
        TabCompleter completer = pc.getTabCompleter() != null ? pc.getTabCompleter()
                : pc.getExecutor() instanceof TabCompleter tc ? tc : null;
        List<String> out;
        try {
            out = completer == null ? null : completer.onTabComplete(sender, cmd, label, args);
        } catch (Throwable t) {
            print("[server] error in tab completion of /" + label + ": " + describe(t));
            return List.of();
        }
        if (out != null) return out;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    /** plugin.yml's default for the permission (op when unknown) decides. */
    boolean permits(Player p, String permission) {
        String d = permissionDefaults.getOrDefault(permission, "op");
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op" -> !p.isOp();
            default -> p.isOp();
        };
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print("[Console] " + message); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods, inherited ones included, are found here, while Bukkit also takes
        // the listener class's own non-public handler methods; the owner argument is ignored.
        for (Method m : listener.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            // Priority and ignoreCancelled are not kept: handlers run in registration order and
            // also see cancelled events, unlike Bukkit, which sorts by priority and skips
            // cancelled events for ignoreCancelled handlers.
            handlers.add(new Object[] {listener, m, m.getParameterTypes()[0]});
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Object[] h : List.copyOf(handlers)) {
            if (!((Class<?>) h[2]).isInstance(event)) continue;
            Method m = (Method) h[1];
            try {
                m.invoke(h[0], event);
            } catch (Throwable t) {
                print("[server] error in " + event.getClass().getSimpleName() + " handler "
                        + m.getDeclaringClass().getSimpleName() + "." + m.getName() + ": " + describe(t));
            }
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = players.get(id);
        if (p != null && p.online) return p;
        return new Offline(this, id, p == null ? null : p.getName());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = known(name, false);
        if (p != null) return p.online ? p : new Offline(this, p.getUniqueId(), p.getName());
        // A name never seen always maps to the offline-mode UUID here with no lookup, while a
        // Bukkit server in online mode may look up the account's profile, a blocking call.
        return new Offline(this, offlineId(name), name);
    }

    /** A player as known while offline (name null if he never joined and was asked for by UUID). */
    private record Offline(StandInServer server, UUID id, String name) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOp() { return server.isOp(id); }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public Player getPlayer() { return server.getPlayer(id); }
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer p = players.get(id);
        return p != null && p.online ? p : null;
    }

    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("inventory size must be 9..54 in nines, not " + size);
        return new StandInInventory(size, holder, title);
    }

    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override
    public MapView createMap(World world) {
        // Ids count up from 0 in creation order and are not saved here, unlike a real server,
        // which takes the next free id from the map data it keeps.
        StandInMap map = new StandInMap(maps.size(), world);
        maps.add(map);
        return map;
    }

    @Override public MapView getMap(int id) { return id >= 0 && id < maps.size() ? maps.get(id) : null; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
}
