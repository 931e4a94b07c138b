/*
 * Stores each player's homes in homes.yml under homes.<uuid>.named.<name> as world name,
 * coordinates, yaw and pitch, and writes the file after every change. A default home kept in an
 * older layout directly under homes.<uuid> is still read, counted and deleted. On its first read
 * through getHome it is copied into the named layout. Public methods that touch the YAML are
 * synchronized on the instance, and each name handed to them passes through normalizeName first.
 */
package com.example.emeraldstandard.home;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class HomeService {
    public static final String DEFAULT_HOME = "default";

    private final Plugin plugin;
    private final File file;
    private final YamlConfiguration yaml;

    public HomeService(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "homes.yml");
        // The file is loaded once here; later changes live in memory and reach disk only through
        // save.
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    public synchronized void setHome(UUID player, Location loc) {
        setHome(player, DEFAULT_HOME, loc);
    }

    public synchronized void setHome(UUID player, String homeName, Location loc) {
        final String name = normalizeName(homeName);
        final String p = path(player, name);
        // A location without a world stores null, which removes the world key, so hasHome and
        // readLocation treat that home as absent even though its coordinates remain.
        yaml.set(p + ".world", loc.getWorld() == null ? null : loc.getWorld().getName());
        yaml.set(p + ".x", loc.getX());
        yaml.set(p + ".y", loc.getY());
        yaml.set(p + ".z", loc.getZ());
        yaml.set(p + ".yaw", (double) loc.getYaw());
        yaml.set(p + ".pitch", (double) loc.getPitch());
        save();
    }

    public synchronized Location getHome(UUID player) {
        return getHome(player, DEFAULT_HOME);
    }

    public synchronized Location getHome(UUID player, String homeName) {
        final String name = normalizeName(homeName);
        final Location named = readLocation(path(player, name));
        if (named != null) return named;

        // Backward compatibility: if default home missing in new scheme, try old scheme once.
        if (DEFAULT_HOME.equals(name)) {
            final Location legacy = readLocation("homes." + player);
            if (legacy != null) {
                // Writes the legacy location into the named layout and saves, so later reads find
                // it directly; the legacy keys are left in place.
                setHome(player, DEFAULT_HOME, legacy);
                return legacy;
            }
        }
        return null;
    }

    public synchronized boolean hasHome(UUID player) {
        return hasHome(player, DEFAULT_HOME);
    }

    public synchronized boolean hasHome(UUID player, String homeName) {
        final String name = normalizeName(homeName);
        if (yaml.contains(path(player, name) + ".world")) return true;
        // Mirrors getHome's fallback but checks only that the world key exists, so it can report
        // true for a world that getHome cannot load.
        return DEFAULT_HOME.equals(name) && yaml.contains("homes." + player + ".world");
    }

    public synchronized boolean deleteHome(UUID player) {
        return deleteHome(player, DEFAULT_HOME);
    }

    public synchronized boolean deleteHome(UUID player, String homeName) {
        final String name = normalizeName(homeName);
        final String p = path(player, name);
        final boolean existed = yaml.contains(p);
        if (existed) {
            yaml.set(p, null);
            // A default migrated from the legacy keys loses those too, so it is not migrated again.
            if (DEFAULT_HOME.equals(name)) deleteHome(player, name);
            save();
            return true;
        }

        // Reached when only the legacy default exists, or through the recursive call above after
        // the named default was removed.
        if (DEFAULT_HOME.equals(name) && yaml.contains("homes." + player + ".world")) {
            yaml.set("homes." + player + ".world", null);
            yaml.set("homes." + player + ".x", null);
            yaml.set("homes." + player + ".y", null);
            yaml.set("homes." + player + ".z", null);
            yaml.set("homes." + player + ".yaw", null);
            yaml.set("homes." + player + ".pitch", null);
            save();
            return true;
        }
        return false;
    }

    public synchronized List<String> listHomes(UUID player) {
        final Set<String> out = new TreeSet<>();
        final String p = "homes." + player + ".named";
        final ConfigurationSection sec = yaml.getConfigurationSection(p);
        if (sec != null) out.addAll(sec.getKeys(false));
        // The default name is also added from the legacy layout; the TreeSet drops the duplicate
        // when a named default exists too and keeps the result sorted.
        if (yaml.contains("homes." + player + ".world")) out.add(DEFAULT_HOME);
        return new ArrayList<>(out);
    }

    private Location readLocation(String root) {
        final String worldName = yaml.getString(root + ".world");
        // Null stands both for a missing or blank world name and for a world Bukkit does not have
        // loaded; coordinates are read only after both checks.
        if (worldName == null || worldName.isBlank()) return null;
        final World world = Bukkit.getWorld(worldName);
        if (world == null) return null;

        final double x = yaml.getDouble(root + ".x");
        final double y = yaml.getDouble(root + ".y");
        final double z = yaml.getDouble(root + ".z");
        final float yaw = (float) yaml.getDouble(root + ".yaw");
        final float pitch = (float) yaml.getDouble(root + ".pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    private static String path(UUID player, String homeName) {
        return "homes." + player + ".named." + normalizeName(homeName);
    }

    public static String normalizeName(String homeName) {
        if (homeName == null || homeName.isBlank()) return DEFAULT_HOME;
        String n = homeName.trim().toLowerCase(Locale.ROOT);
        // Example: ' My-Base! ' becomes 'my-base_', and longer names are cut to 24 characters;
        // null or blank input maps to the default home.
        n = n.replaceAll("[^a-z0-9_\\-]", "_");
        if (n.length() > 24) n = n.substring(0, 24);
        if (n.isBlank()) return DEFAULT_HOME;
        return n;
    }

    public synchronized void save() {
        try {
            // Creates the data folder if needed; an IOException is only logged, so the in-memory
            // change stays but may not be on disk.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save homes.yml: " + e.getMessage());
        }
    }
}
