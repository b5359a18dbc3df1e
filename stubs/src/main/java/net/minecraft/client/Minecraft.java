// Stand-in for net.minecraft.client.Minecraft (Minecraft): the client singleton holding the font, game renderer, player, connection and open screen.
package net.minecraft.client;

import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.LanguageManager;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public File gameDirectory = new File(".");
    public LocalPlayer player;
    public Screen screen;
    public int guiWidth = 854;
    public int guiHeight = 480;
    private final LanguageManager languageManager = new LanguageManager();

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Host helper: drops the current client (for a fresh in-process run) and returns a new one. */
    public static synchronized Minecraft reset() {
        instance = new Minecraft();
        return instance;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, guiWidth, guiHeight);
        }
    }

    /** Host helper: one client tick of the open screen. */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }
}
