// Stand-in for net.neoforged.fml.config.IConfigSpec (FML): a config that the host loads from its file.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Path;

public interface IConfigSpec {
    void load(Path file) throws IOException;
}
