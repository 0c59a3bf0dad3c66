// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A YAML file read with SnakeYAML. A dotted path walks nested maps; a value missing here is
 * looked up in the defaults.
 */
public class YamlConfiguration {

    private Map<?, ?> values = Map.of();
    private YamlConfiguration defaults;

    /** Reads the YAML; a broken one is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        var yaml = new YamlConfiguration();
        try {
            yaml.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").severe("Cannot load configuration: " + e.getMessage());
        }
        return yaml;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        Object top;
        try {
            top = new Yaml().load(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (top != null && !(top instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map.", null);
        }
        values = top == null ? Map.of() : (Map<?, ?>) top;
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    /** The value at a dotted path, or from the defaults, or null. */
    public Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** The value as text (a number or true too), or def when there is none or it is a list or map. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** The maps in the list at path; anything else in it is left out. */
    public List<Map<?, ?>> getMapList(String path) {
        return get(path) instanceof List<?> list
                ? list.stream().filter(Map.class::isInstance).<Map<?, ?>>map(Map.class::cast).toList()
                : List.of();
    }
}
