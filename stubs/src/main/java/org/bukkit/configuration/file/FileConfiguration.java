// Stand-in for org.bukkit.configuration.file.FileConfiguration: nested maps under dotted paths,
// saved as YAML. An ItemStack is saved as a map of its type, amount and display name.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> root;

    FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                if (value == null) {
                    return;
                }
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return (int) getLong(path, 0);
    }

    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /**
     * The deep flag is ignored and only top-level keys come back, unlike Bukkit, where true also
     * lists every nested path.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(root.keySet());
    }

    @SuppressWarnings("unchecked")
    public FileConfiguration getConfigurationSection(String path) {
        return get(path) instanceof Map ? new FileConfiguration((Map<String, Object>) get(path)) : null;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file)) {
            new Yaml(options).dump(toYaml(root), writer);
        }
    }

    private static Object toYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> plain = new LinkedHashMap<>();
            map.forEach((key, inner) -> plain.put(key, toYaml(inner)));
            return plain;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(FileConfiguration::toYaml).toList();
        }
        // A stack is written as a plain map of type, amount and name, unlike Bukkit's YAML, which
        // tags it with its class and keeps its full item meta.
        if (value instanceof ItemStack item) {
            Map<String, Object> plain = new LinkedHashMap<>();
            plain.put("type", item.getType().name());
            plain.put("amount", item.getAmount());
            if (item.getItemMeta().getDisplayName() != null) {
                plain.put("name", item.getItemMeta().getDisplayName());
            }
            return plain;
        }
        return value;
    }

    /**
     * A map with a type and an amount is read back as an ItemStack.
     */
    static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map && map.containsKey("type") && map.containsKey("amount")) {
            ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName((String) map.get("name"));
            item.setItemMeta(meta);
            return item;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> section = new LinkedHashMap<>();
            map.forEach((key, inner) -> section.put(String.valueOf(key), fromYaml(inner)));
            return section;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(FileConfiguration::fromYaml).toList();
        }
        return value;
    }
}
