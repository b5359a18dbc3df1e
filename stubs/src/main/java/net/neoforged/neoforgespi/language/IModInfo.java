// Stand-in for net.neoforged.neoforgespi.language.IModInfo (NeoForge SPI): a mod's metadata.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();
}
