// Stand-in for the Paper server API: a plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    FileConfiguration getConfig();
    void saveConfig();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    String getName();
}
