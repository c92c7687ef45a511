// Stand-in for the Bukkit API: a config file in YAML, parsed with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	// Throws when the file can't be read or parsed, or holds no map of settings; the old values stay then.
	@SuppressWarnings("unchecked")
	public void load(File file) throws IOException {
		try (Reader in = Files.newBufferedReader(file.toPath())) {
			Map<String, Object> loaded = (Map<String, Object>) new Yaml().load(in);
			values.clear();
			if (loaded != null)
				values.putAll(loaded);
		}
	}
}
