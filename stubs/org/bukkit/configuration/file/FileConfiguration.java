// Stand-in for the Minecraft server's API, written for this plug-in: a configuration kept in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Carries no defaults, options or header, unlike Bukkit's.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** Replaces what this configuration holds with the file's contents. */
    public abstract void load(File file) throws IOException;

    public abstract void save(File file) throws IOException;
}
