// Stand-in for the Paper server API: a configuration saved to and loaded from a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private final MemorySection defaults = new MemorySection();
    private final Options options = new Options();

    public Options options() { return options; }

    @Override protected MemorySection defaultSection() { return defaults; }
    @Override protected boolean copyDefaults() { return options.copyDefaults; }

    public abstract String saveToString();

    /**
     * This stub reports unreadable contents as IOException, where Bukkit's loadFromString throws
     * InvalidConfigurationException.
     */
    public abstract void loadFromString(String contents) throws IOException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public boolean copyDefaults() { return copyDefaults; }
    }
}
