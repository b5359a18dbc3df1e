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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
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
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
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
import org.lwjgl.glfw.GLFW;
import vazkii.patchouli.api.PatchouliAPI;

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
    private final Map<String, Entity> labels = new HashMap<>();
    private final Queue<Runnable> toClientQueue = new ConcurrentLinkedQueue<>();
    private final List<LayeredDraw.Layer> hudLayers = new ArrayList<>();
    private String lastHud = "";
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
        // A single RegisterEvent is posted here, where NeoForge fires one for each registry.
        modBus.post(new RegisterEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        // Both setup events run on this thread, one after the other, where FML may run the mods'
        // setup handlers in parallel.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        keyMappings.addAll(keys.mappings);
        hudLayers.addAll(modBus.post(new RegisterGuiLayersEvent()).layers.values());

        server = new MinecraftServer(runDir.resolve("world"));
        VanillaEnchantments.register(server.registryAccess());
        loadAdvancements(classes);
        Level.onJoin = (entity, level) -> {
            boolean loaded = level instanceof ServerLevel serverLevel && serverLevel.loadingFromDisk;
            if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, loaded)).isCanceled()) {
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
        minecraft.gameRenderer.itemActivationSink = stack -> out.println("[item activation] " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        registerRenderers();
        PacketDistributor.toServer = this::toServer;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.getAllLevels().forEach(ServerLevel::loadEntities);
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

    /** One line of the script: a command, a tick count, a client action, a player's action, or chat. */
    public void line(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            showScreen();
            return;
        }
        try {
            switch (words[0]) {
                case "tick" -> tick(Integer.parseInt(rest));
                case "key" -> key(rest);
                case "click" -> click(rest);
                case "type" -> type(words.length > 1 ? words[1] : "");
                case "config" -> openConfigScreen(rest.isEmpty() ? "spore_ai" : rest);
                case "summon" -> summon(args);
                case "entities" -> entities();
                case "hold" -> hold(args);
                case "sneak" -> player.setShiftKeyDown(!rest.equals("off"));
                case "use" -> use(args);
                case "interact" -> interact(entity(rest));
                case "place" -> place(args);
                case "break" -> breakBlock(pos(args, 0));
                case "attack" -> entity(args[0]).hurt(player.level().damageSources().playerAttack(player), amount(args, 1, 1));
                case "hurt" -> hurt(entity(args[0]), amount(args, 1, 1));
                case "effect" -> effect(args);
                case "advancement" -> advancement(ResourceLocation.parse(rest));
                case "say" -> chat(rest);
                default -> chat(line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            // A host word with arguments it cannot read (a chat line that starts with one, mostly).
            out.println("[host] cannot read \"" + line + "\" (" + e.getMessage() + "); chat that starts with a host word goes after \"say\"");
        }
        showScreen();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            long end = System.nanoTime() + 50_000_000L;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            // Player tick events are posted after the whole server tick, Pre straight followed by
            // Post with nothing between; in NeoForge they wrap each player's own tick inside the
            // level tick.
            for (ServerPlayer each : List.copyOf(server.getPlayerList().getPlayers())) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(each));
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(each));
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            // The client ticks once after each server tick on this same thread, where the game
            // runs the client and the integrated server on separate threads.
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
        for (Runnable handle = toClientQueue.poll(); handle != null; handle = toClientQueue.poll()) {
            handle.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void key(String name) {
        Screen screen = Minecraft.getInstance().screen;
        if (name.equals("escape") && screen != null) {
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            return;
        }
        KeyMapping mapping = keyMappings.stream()
                .filter(k -> k.getName().equals(name) || k.getName().endsWith("." + name)).findFirst().orElse(null);
        if (mapping == null) {
            out.println("[host] no key mapping " + name);
            return;
        }
        mapping.click();
        // An extra client tick runs at once, outside any server tick, so the click is handled now
        // rather than on the game's next client tick.
        clientTick();
    }

    private void click(String label) {
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget widget = screen == null ? null : widgets(screen).stream().filter(w -> w.visible)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .or(() -> widgets(screen).stream().filter(w -> w.visible)
                        .filter(w -> w.getMessage().getString().contains(label)).findFirst())
                .orElse(null);
        if (screen == null) {
            out.println("[host] nothing to click: " + label);
            return;
        }
        // Clicks where the player sees the widget's label: the screen may draw its widgets
        // through a transform, and the drawn text carries window coordinates. A widget with no
        // label drawn (a text box) is clicked at its middle as drawn; text with no widget is clicked where drawn.
        String text = widget == null ? label : widget.getMessage().getString();
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0);
        GuiGraphics.Text drawn = graphics.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
        double[] placed = widget == null ? null : graphics.placed.getOrDefault(widget,
                new double[] {widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0});
        if (drawn == null && placed == null) {
            out.println("[host] nothing to click: " + label);
            return;
        }
        double x = drawn == null ? placed[0] : drawn.x() + Minecraft.getInstance().font.width(text) / 2.0;
        double y = drawn == null ? placed[1] : drawn.y() + 4.0;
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
        // The parent screen is null here; the mods list passes itself as the parent.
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
        // The whole text is replaced at once, so no per-character typing handlers run as they
        // would for keys typed into the box.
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
        double x = Double.parseDouble(args[1]), y = Double.parseDouble(args[2]), z = Double.parseDouble(args[3]);
        ServerLevel level = server.overworld();
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(args[0])).create(level);
        if (entity == null) {
            out.println("[host] cannot summon " + args[0]);
            return;
        }
        entity.moveTo(x, y, z, 0, 0);
        // The entity is added without the spawn finalization that the game's summon command gives
        // a mob.
        level.addFreshEntity(entity);
        if (args.length > 4) {
            labels.put(args[4], entity);
        }
        out.println("[host] summoned " + args[0] + " " + entity.getUUID());
    }

    /** What the player sees around: every entity but the players, in the order they joined. */
    private void entities() {
        for (Entity e : server.overworld().getAllEntities()) {
            if (e instanceof Player) {
                continue;
            }
            out.println("[entity] " + EntityType.getKey(e.getType()) + " \"" + e.getName().getString() + "\" at "
                    + (int) Math.floor(e.getX()) + " " + (int) Math.floor(e.getY()) + " " + (int) Math.floor(e.getZ())
                    + (e instanceof LivingEntity living ? " health " + living.getHealth() + "/" + living.getMaxHealth() : "")
                    + " tags " + e.getTags() + attributes(e));
        }
    }

    /** The attributes the entity's type was registered with, if any. */
    private static String attributes(Entity entity) {
        AttributeSupplier supplier = DefaultAttributes.getSupplier(entity.getType());
        if (!(entity instanceof LivingEntity living) || supplier == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(" attributes");
        supplier.values().keySet().forEach(a -> b.append(' ').append(a.value().getDescriptionId().replaceAll(".*\\.", ""))
                .append('=').append(living.getAttributeValue(a)));
        return b.toString();
    }

    /** A label given at summon, a uuid, an entity type id or a tag: the nearest entity it names. */
    private Entity entity(String ref) {
        Entity labelled = labels.get(ref);
        if (labelled != null && !labelled.isRemoved()) {
            return labelled;
        }
        return java.util.stream.StreamSupport.stream(server.overworld().getAllEntities().spliterator(), false)
                .filter(e -> e != player && (ref.equals(e.getStringUUID())
                        || ref.equals(String.valueOf(EntityType.getKey(e.getType()))) || e.getTags().contains(ref)))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElseThrow(() -> new IllegalArgumentException("no entity " + ref));
    }

    private static BlockPos pos(String[] args, int from) {
        return new BlockPos(Integer.parseInt(args[from]), Integer.parseInt(args[from + 1]), Integer.parseInt(args[from + 2]));
    }

    private static float amount(String[] args, int index, float fallback) {
        return args.length > index ? Float.parseFloat(args[index]) : fallback;
    }

    /** Takes the item in hand, from the inventory as picking its slot does, or (not there, or with a count) a new stack. */
    private void hold(String[] args) {
        ResourceLocation item = ResourceLocation.parse(args[0]);
        if (args.length > 1 || !holdFromInventory(item)) {
            player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(item), (int) amount(args, 1, 1)));
            holdFromInventory(item);
        }
        out.println("[host] holding " + player.getMainHandItem());
    }

    private boolean holdFromInventory(ResourceLocation item) {
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(item)) {
                inventory.setItem(slot, player.getMainHandItem());
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                return true;
            }
        }
        return false;
    }

    /** Uses the held item, or (with a position) right-clicks that block; a guide book opens its pages as Patchouli does. */
    private void use(String[] args) {
        ServerLevel level = player.serverLevel();
        if (args.length >= 3) {
            BlockPos at = pos(args, 0);
            if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, at)).isCanceled()) {
                // Only the block's own use without an item runs here; in the game the held item's
                // use on the block is tried too, and its use on the block after that.
                level.getBlockState(at).useWithoutItem(level, player,
                        new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            }
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled()
                && held.has(PatchouliAPI.BOOK)) {
            // Apart from opening a guide book, nothing happens here; the game goes on to the held
            // item's own use.
            Minecraft.getInstance().setScreen(new GuideBookScreen(held.get(PatchouliAPI.BOOK), level.registryAccess()));
        }
    }

    /** Right-clicks an entity: the main hand first, then the off hand unless the first was consumed. */
    private void interact(Entity target) {
        // Only the events are posted; the entity's own interaction, which the game runs when the
        // event is not cancelled, never runs here.
        if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled()) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.OFF_HAND, target));
        }
    }

    /** Places a block as the player; a cancelled placement puts the old block back. */
    private void place(String[] args) {
        BlockPos at = pos(args, 1);
        ServerLevel level = player.serverLevel();
        BlockState old = level.getBlockState(at);
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(args[0])).defaultBlockState();
        level.setBlockAndUpdate(at, state);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, at, state, player)).isCanceled()) {
            level.setBlockAndUpdate(at, old);
        }
    }

    /** The player starts hitting the block, then breaks it unless either event is cancelled. */
    private void breakBlock(BlockPos at) {
        ServerLevel level = player.serverLevel();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, at)).isCanceled()) {
            return;
        }
        BlockState state = level.getBlockState(at);
        if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, at, state, player)).isCanceled()) {
            // The block is removed at once with no drops, tool wear or mining time, where the game
            // mines over ticks and drops the block's loot.
            level.removeBlock(at, false);
            out.println("[host] broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
        }
    }

    /** The entity hits the player; a lethal hit goes on to the death, as in the game. */
    private void hurt(Entity attacker, float amount) {
        player.hurt(attacker instanceof LivingEntity living ? player.level().damageSources().mobAttack(living)
                : player.level().damageSources().generic(), amount);
        out.println("[host] Player health " + player.getHealth() + "/" + player.getMaxHealth() + (player.isDeadOrDying() ? " (dead)" : ""));
    }

    /** An effect lands on the player: ID [SECONDS] [AMPLIFIER]; an id no registry holds is a host mod's effect. */
    private void effect(String[] args) {
        ResourceLocation id = ResourceLocation.parse(args[0]);
        if (!BuiltInRegistries.MOB_EFFECT.containsKey(id)) {
            // Registers at run time; the game's built-in registries are frozen once loading ends.
            BuiltInRegistries.MOB_EFFECT.register(id, new MobEffect(MobEffectCategory.HARMFUL, 0));
        }
        MobEffectInstance effect = new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(id).orElseThrow(),
                (int) (amount(args, 1, 30) * 20), (int) amount(args, 2, 0));
        out.println("[host] effect " + id + (player.addEffect(effect) ? " applied" : " refused"));
    }

    /** The player earns an advancement; one the mod does not ship stands for the game's or a host mod's. */
    private void advancement(ResourceLocation id) {
        AdvancementHolder holder = server.getAdvancements().get(id);
        if (holder == null) {
            holder = AdvancementHolder.of(id, List.of("done"));
            server.getAdvancements().register(holder);
        }
        for (String criterion : holder.value().criteria()) {
            player.getAdvancements().award(holder, criterion);
        }
        out.println("[host] Player has made the advancement [" + id + "]");
    }

    private void chat(String line) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, line, Component.literal(line)));
        if (!event.isCanceled()) {
            Component shown = Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage());
            for (ServerPlayer each : server.getPlayerList().getPlayers()) {
                // Sent as a system message, where the game sends a player chat message.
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

    /** Encodes the payload with its registered codec, decodes it on the other side and runs the handler there on its next tick. */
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
        Runnable handle = () -> ((IPayloadHandler) entry.handler()).handle(decoded, context);
        // As the game's connection queues it: handled on the receiving side's next tick.
        if (receiver == player) {
            server.execute(handle);
        } else {
            toClientQueue.add(handle);
        }
    }

    /** The entity renderers the client registered, each with the texture it names, as the game loads them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerRenderers() {
        EntityRenderersEvent.RegisterRenderers event = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        event.renderers.forEach((type, provider) -> {
            EntityRenderer renderer = provider.create(new EntityRendererProvider.Context());
            ResourceLocation texture = renderer.getTextureLocation(type.create(server.overworld()));
            boolean found = StandInHost.class.getResource("/assets/" + texture.getNamespace() + "/" + texture.getPath()) != null;
            out.println("[host] renderer for " + EntityType.getKey(type) + ": " + renderer.getClass().getSuperclass().getSimpleName()
                    + ", texture " + texture + (found ? "" : " (missing)"));
        });
    }

    private void showScreen() {
        GuiGraphics hud = new GuiGraphics();
        hudLayers.forEach(layer -> layer.render(hud, DeltaTracker.ZERO));
        String hudText = hud.drawn.isEmpty() ? "" : "[hud]\n  " + String.join("\n  ", hud.drawn);
        if (!hudText.equals(lastHud)) {
            out.println(hudText.isEmpty() ? "[hud cleared]" : hudText);
            lastHud = hudText;
        }
        Screen screen = Minecraft.getInstance().screen;
        String text = "";
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, -1, -1, 0);
            StringBuilder b = new StringBuilder("[screen " + screen.getTitle().getString() + "]");
            graphics.drawn.forEach(s -> b.append("\n  ").append(s));
            for (AbstractWidget widget : widgets(screen)) {
                if (widget.visible) {
                    b.append("\n  [").append(widget instanceof EditBox box ? "text " + box.getMessage().getString() + ": " + box.getValue() : widget.getMessage().getString())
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
            // Only ModContainer and IEventBus parameters are filled here; FML also offers the
            // Dist.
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
