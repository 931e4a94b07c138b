// Stand-in for the Paper server API: a configuration section kept in memory.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** A root section. */
    public MemorySection() {
        // Any MemorySection can be a root in this stub; Bukkit's root constructor throws unless
        // the section is a Configuration.
        root = this;
        fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** The registered defaults of a root; none here. */
    protected MemorySection defaultSection() { return null; }

    protected boolean copyDefaults() { return false; }

    private String abs(String path) {
        return fullPath.isEmpty() ? path : path.isEmpty() ? fullPath : fullPath + "." + path;
    }

    private Object raw(String path) {
        if (path.isEmpty()) return this;
        // The separator is always '.' here, whereas Bukkit takes it from the root configuration's
        // options.
        String[] parts = path.split("\\.", -1);
        MemorySection sec = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(sec.map.get(parts[i]) instanceof MemorySection next)) return null;
            sec = next;
        }
        return sec.map.get(parts[parts.length - 1]);
    }

    private Object registeredDefault(String path) {
        MemorySection defaults = root.defaultSection();
        return defaults == null ? null : defaults.raw(abs(path));
    }

    // The value, else the registered default, else def.
    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        Object v = raw(path);
        // A registered default wins over def here. In Bukkit, get(path, def) ignores registered
        // defaults, and only get(path) and the one-argument getters fall back to them, so
        // getInt(path, 5) gives 5 there but a registered 3 here.
        if (v == null) v = registeredDefault(path);
        return v == null ? def : v;
    }

    @Override public Object get(String path) { return get(path, null); }
    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0.0); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }
    @Override public List<?> getList(String path) { return getList(path, null); }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection sec = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = sec.map.get(parts[i]);
            if (next instanceof MemorySection s) {
                sec = s;
            } else {
                if (value == null) return;
                MemorySection s = new MemorySection(sec, parts[i]);
                sec.map.put(parts[i], s);
                sec = s;
            }
        }
        sec.put(parts[parts.length - 1], value);
    }

    private void put(String key, Object value) {
        if (value instanceof MemorySection s) value = s.toMap();
        if (value == null) {
            map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection s = new MemorySection(this, key);
            for (Map.Entry<?, ?> e : m.entrySet()) s.put(String.valueOf(e.getKey()), e.getValue());
            map.put(key, s);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) raw(path);
    }

    @Override
    public void addDefault(String path, Object value) {
        MemorySection defaults = root.defaultSection();
        if (defaults == null) throw new UnsupportedOperationException("no defaults here");
        defaults.set(abs(path), value);
    }

    /** Keys of the values, and of the defaults too when they are copied. */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        keys(out, "", deep);
        if (root.copyDefaults() && registeredDefault("") instanceof MemorySection d) d.keys(out, "", deep);
        return out;
    }

    private void keys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) s.keys(out, prefix + e.getKey() + ".", true);
        }
    }

    /** The values as nested maps. */
    private Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toMap() : e.getValue());
        }
        return out;
    }

    /** The values to write: with copyDefaults, the defaults absent from the values are added. */
    protected Map<String, Object> valuesToSave() {
        Map<String, Object> out = toMap();
        if (copyDefaults() && defaultSection() != null) addAbsent(out, defaultSection().toMap());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void addAbsent(Map<String, Object> into, Map<String, Object> defaults) {
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            Object v = into.get(e.getKey());
            if (v == null) into.put(e.getKey(), e.getValue());
            else if (v instanceof Map && e.getValue() instanceof Map) addAbsent((Map<String, Object>) v, (Map<String, Object>) e.getValue());
        }
    }

    /** Replaces the values with the given nested map. */
    protected void replaceAll(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> e : values.entrySet()) put(String.valueOf(e.getKey()), e.getValue());
    }
}
