package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Test helper: runs the stand-in host in-process on a fresh run folder and keeps what it printed. */
public final class HostScript {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final Path runDir;
    public final StandInHost host;

    public HostScript(String config) {
        try {
            runDir = Files.createTempDirectory("spore-ai-run");
            Files.createDirectories(runDir.resolve("config"));
            Files.writeString(runDir.resolve("config/spore_ai-common.toml"), config);
            host = new StandInHost(runDir, new PrintStream(bytes, true, StandardCharsets.UTF_8));
            host.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        // A char offset: the printed text holds multi-byte characters.
        int from = printed().length();
        for (String line : lines) {
            host.line(line);
        }
        return printed().substring(from);
    }

    /** Sends a client payload and runs the tick on which the server handles it and the client its reply. */
    public void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        host.tick(1);
    }

    public String printed() {
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
