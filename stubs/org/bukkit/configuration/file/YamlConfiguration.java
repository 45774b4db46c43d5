// Stand-in for the Minecraft server's API, written for this plug-in: a configuration read and written as YAML
// through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public void load(File file) throws IOException {
        map.clear();
        // A top that is a list or scalar leaves this empty; Bukkit throws
        // InvalidConfigurationException.
        if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> root) {
            map.putAll(withStringKeys(root));
        }
    }

    /** YAML keys such as 12 or true become strings, as paths are. */
    private static Map<String, Object> withStringKeys(Map<?, ?> yaml) {
        Map<String, Object> result = new LinkedHashMap<>();
        yaml.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map<?, ?> m ? withStringKeys(m) : value));
        return result;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }
}
