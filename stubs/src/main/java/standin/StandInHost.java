// Stand-in host: does FML's part and a singleplayer game's part so the mod runs from its own start; reads lines, prints what the player is shown.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInHost {
    private static final List<String> HOST_PACKAGES = List.of("standin/", "net/", "com/mojang/", "vazkii/", "org/");

    private final Path runDir;
    private final PrintStream out;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private String lastScreen = "";
    /** A tick takes the game's 50 ms at least, so wall-clock spacing and worker-thread replies land on later ticks. */
    public boolean paced = true;

    public StandInHost(Path runDir, PrintStream out) {
        this.runDir = runDir;
        this.out = out;
    }

    /** Arguments: [run folder] [--ai-server PORT]; the AI stand-in is reached only through the settings. */
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        ChatCompletionsServer ai = null;
        int option = rest.indexOf("--ai-server");
        if (option >= 0) {
            ai = ChatCompletionsServer.start(Integer.parseInt(rest.get(option + 1)));
            rest.subList(option, option + 2).clear();
            System.out.println("[host] AI stand-in server on 127.0.0.1:" + ai.port());
        }
        try {
            StandInHost host = new StandInHost(Path.of(rest.isEmpty() ? "run" : rest.get(0)), System.out);
            host.start();
            host.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            host.stop();
        } finally {
            if (ai != null) {
                ai.stop();
            }
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Loads the mods as FML does, then starts the server with one player, as a singleplayer game does. */
    public void start() throws Exception {
        FMLPaths.setGameDir(runDir);
        Path classes = classesRoot();
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String rel = classes.relativize(file).toString().replace('\\', '/');
                if (HOST_PACKAGES.stream().anyMatch(rel::startsWith)) {
                    continue;
                }
                Class<?> type = Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false,
                        StandInHost.class.getClassLoader());
                if (type.isAnnotationPresent(Mod.class)) {
                    modClasses.add(type);
                }
                if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                    subscribers.add(type);
                }
            }
        }
        modClasses.sort((a, b) -> Boolean.compare(isClientOnly(a), isClientOnly(b)));
        for (Class<?> type : modClasses) {
            String modId = type.getAnnotation(Mod.class).value();
            ModContainer container = ModList.get().getModContainerById(modId).orElse(null);
            if (container == null) {
                container = new ModContainer(modId, modVersion());
                ModList.get().add(container);
                containers.add(container);
            }
            construct(type, container);
            out.println("[host] constructed " + type.getName());
        }
        for (Class<?> type : subscribers) {
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        out.println("[host] " + subscribers.size() + " event subscribers registered");
        for (ModContainer container : containers) {
            for (ModConfig config : container.configs) {
                config.spec().load(FMLPaths.CONFIGDIR.get().resolve(config.fileName()));
            }
        }
        loadLanguage();
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        keyMappings.addAll(keys.mappings);

        server = new MinecraftServer(runDir.resolve("world"));
        loadAdvancements(classes);
        Level.onJoin = (entity, level) -> {
            if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, false)).isCanceled()) {
                entity.discard();
            }
        };
        Level.onLeave = (entity, level) -> NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
        LivingEntity.onIncomingDamage = (entity, source, amount) ->
                NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount)).isCanceled() ? -1 : amount;
        LivingEntity.onDeath = (entity, source) -> !NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
        LivingEntity.onEffectApplicable = (entity, effect) -> NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect))
                .getResult() != MobEffectEvent.Applicable.Result.DO_NOT_APPLY;
        Mob.onChangeTarget = (mob, target) -> !NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(mob, target)).isCanceled();
        PlayerAdvancements.onEarn = (each, holder) -> NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(each, holder));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, server.overworld(), profile);
        player.permissionLevel = 4;
        player.connection.sink = this::toClient;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameDirectory = runDir.toFile();
        minecraft.player = new LocalPlayer(server.overworld(), profile);
        minecraft.getConnection().sink = this::toServer;
        minecraft.getConnection().chatSink = this::chat;
        PacketDistributor.toServer = this::toServer;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.getPlayerList().addPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.println("[host] server started; Player joined");
    }

    public void run(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line(line);
        }
    }

    /** One line of the script: a command, a tick count, a client action, a summon, or chat. */
    public void line(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        } else if (words[0].equals("tick")) {
            tick(Integer.parseInt(rest.strip()));
        } else if (words[0].equals("key")) {
            key(rest.strip());
        } else if (words[0].equals("click")) {
            click(rest.strip());
        } else if (words[0].equals("type")) {
            type(rest);
        } else if (words[0].equals("config")) {
            openConfigScreen(rest.strip().isEmpty() ? "spore_ai" : rest.strip());
        } else if (words[0].equals("summon")) {
            summon(rest.strip().split("\\s+"));
        } else {
            chat(line);
        }
        showScreen();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            long end = System.nanoTime() + 50_000_000L;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            for (ServerPlayer each : List.copyOf(server.getPlayerList().getPlayers())) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(each));
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(each));
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            clientTick();
            long left = end - System.nanoTime();
            if (paced && left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void key(String name) {
        KeyMapping mapping = keyMappings.stream()
                .filter(k -> k.getName().equals(name) || k.getName().endsWith("." + name)).findFirst().orElse(null);
        if (mapping == null) {
            out.println("[host] no key mapping " + name);
            return;
        }
        mapping.click();
        clientTick();
    }

    private void click(String label) {
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget widget = screen == null ? null : widgets(screen).stream().filter(w -> w.visible)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .or(() -> widgets(screen).stream().filter(w -> w.visible)
                        .filter(w -> w.getMessage().getString().contains(label)).findFirst())
                .orElse(null);
        if (widget == null) {
            out.println("[host] nothing to click: " + label);
            return;
        }
        // Clicks where the player sees the widget's label: the screen may draw its widgets
        // through a transform, and the drawn text carries window coordinates.
        String text = widget.getMessage().getString();
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0);
        GuiGraphics.Text drawn = graphics.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
        double x = drawn == null ? widget.getX() + widget.getWidth() / 2.0 : drawn.x() + Minecraft.getInstance().font.width(text) / 2.0;
        double y = drawn == null ? widget.getY() + widget.getHeight() / 2.0 : drawn.y() + 4.0;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** What the mods list's config button does. */
    private void openConfigScreen(String modId) {
        ModContainer container = ModList.get().getModContainerById(modId).orElse(null);
        Supplier<?> factory = container == null ? null : container.extensionPoints.get(IConfigScreenFactory.class);
        if (factory == null) {
            out.println("[host] no config screen for " + modId);
            return;
        }
        Minecraft.getInstance().setScreen(((IConfigScreenFactory) factory.get()).createScreen(container, null));
    }

    private void type(String text) {
        Screen screen = Minecraft.getInstance().screen;
        EditBox box = screen == null ? null : widgets(screen).stream().filter(EditBox.class::isInstance)
                .map(EditBox.class::cast).filter(EditBox::isFocused).findFirst()
                .orElse(widgets(screen).stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                        .findFirst().orElse(null));
        if (box == null) {
            out.println("[host] no text box to type in");
            return;
        }
        box.setValue(text);
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> found = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                found.add(widget);
            }
        }
        return found;
    }

    private void summon(String[] args) {
        ServerLevel level = server.overworld();
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(args[0])).create(level);
        if (entity == null) {
            out.println("[host] cannot summon " + args[0]);
            return;
        }
        entity.moveTo(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]), 0, 0);
        level.addFreshEntity(entity);
        out.println("[host] summoned " + args[0] + " " + entity.getUUID());
    }

    private void chat(String line) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, line, Component.literal(line)));
        if (!event.isCanceled()) {
            Component shown = Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage());
            for (ServerPlayer each : server.getPlayerList().getPlayers()) {
                each.sendSystemMessage(shown);
            }
        }
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        out.println("[host] server stopped");
    }

    private void toClient(Object sent) {
        if (sent instanceof ServerGamePacketListenerImpl.Shown shown) {
            out.println((shown.actionBar() ? "[action bar] " : "[chat] ") + shown.text().getString());
        } else if (sent instanceof CustomPacketPayload payload) {
            deliver(payload, "server -> client", Minecraft.getInstance().player);
        } else {
            out.println("[packet] " + sent);
        }
    }

    private void toServer(CustomPacketPayload payload) {
        deliver(payload, "client -> server", player);
    }

    /** Encodes the payload with its registered codec, decodes it on the other side and runs the handler there. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(CustomPacketPayload payload, String direction, Player receiver) {
        PayloadRegistrar.Entry entry = PayloadRegistrar.ENTRIES.get(payload.type().id());
        if (entry == null) {
            throw new IllegalStateException("unregistered payload " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec) entry.codec()).encode(buf, payload);
        out.println("[payload " + direction + "] " + payload.type().id() + " (" + buf.readableBytes() + " bytes)");
        CustomPacketPayload decoded = (CustomPacketPayload) ((StreamCodec) entry.codec()).decode(buf);
        IPayloadContext context = () -> receiver;
        ((IPayloadHandler) entry.handler()).handle(decoded, context);
    }

    private void showScreen() {
        Screen screen = Minecraft.getInstance().screen;
        String text = "";
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, -1, -1, 0);
            StringBuilder b = new StringBuilder("[screen " + screen.getTitle().getString() + "]");
            graphics.drawn.forEach(s -> b.append("\n  ").append(s));
            for (AbstractWidget widget : widgets(screen)) {
                if (widget.visible) {
                    b.append("\n  [").append(widget instanceof EditBox box ? "text: " + box.getValue() : widget.getMessage().getString())
                            .append(widget.active ? "" : " (inactive)").append(']');
                }
            }
            text = b.toString();
        }
        if (!text.equals(lastScreen)) {
            out.println(text.isEmpty() ? "[screen closed]" : text);
            lastScreen = text;
        }
    }

    private static boolean isClientOnly(Class<?> type) {
        return !Arrays.asList(type.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER);
    }

    private void construct(Class<?> type, ModContainer container) throws Exception {
        for (Constructor<?> ctor : type.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (Arrays.stream(params).allMatch(p -> p == ModContainer.class || p == IEventBus.class)) {
                Object[] args = Arrays.stream(params).map(p -> p == ModContainer.class ? container : modBus).toArray();
                ctor.newInstance(args);
                return;
            }
        }
        throw new IllegalStateException("no usable constructor on " + type);
    }

    private static Path classesRoot() throws URISyntaxException {
        return Path.of(StandInHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static String modVersion() throws IOException {
        try (InputStream in = StandInHost.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) {
                return "0";
            }
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.strip().startsWith("version")) {
                    return line.substring(line.indexOf('=') + 1).strip().replace("\"", "");
                }
            }
            return "0";
        }
    }

    private void loadLanguage() throws IOException {
        for (ModContainer container : containers) {
            try (InputStream in = StandInHost.class.getResourceAsStream("/assets/" + container.getModId() + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    Map<String, String> entries = new java.util.HashMap<>();
                    json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                    Language.inject(entries);
                }
            }
        }
    }

    private void loadAdvancements(Path classes) throws IOException {
        Path data = classes.resolve("data");
        if (!Files.isDirectory(data)) {
            return;
        }
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                Path rel = data.relativize(file);
                if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("advancement")) {
                    continue;
                }
                String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(),
                        path.substring(0, path.length() - 5));
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                server.getAdvancements().register(AdvancementHolder.of(id, json.getAsJsonObject("criteria").keySet()));
            }
        }
    }
}
