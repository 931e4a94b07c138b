// Stand-in for the Paper server API: a configuration in YAML (block style), over SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        Map<String, Object> values = valuesToSave();
        if (values.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(values);
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (YAMLException e) {
            // Bukkit throws InvalidConfigurationException for bad YAML and for a top level that is
            // not a map; this stub throws IOException in both cases.
            throw new IOException("invalid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new IOException("top level is not a map");
        replaceAll(loaded == null ? Map.of() : (Map<?, ?>) loaded);
    }

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.load(file);
            } catch (IOException e) {
                System.err.println("[server] cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }
}
