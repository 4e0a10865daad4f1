// Stand-in for org.bukkit.configuration.file.YamlConfiguration: a configuration read from a YAML
// file; a missing or empty file reads as empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> root) {
        super(root);
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        Object root = null;
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                root = new Yaml().load(reader);
            } catch (IOException e) {
                // A file that cannot be read throws here, unlike Bukkit, which returns an empty
                // configuration instead.
                throw new UncheckedIOException(e);
            }
        }
        return new YamlConfiguration(root == null ? new LinkedHashMap<>() : (Map<String, Object>) fromYaml(root));
    }
}
