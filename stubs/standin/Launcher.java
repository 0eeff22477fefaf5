// Stand-in for the game host (no registry serves Minecraft): it loads the mod the way the game
// does, through fabric.mod.json and its client entrypoint, joins the flat stand-in world, then plays
// script lines (from standard input, or a file named as the first argument) and prints what the
// game would show. The README lists the script commands.
package standin;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.StandInServer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import org.lwjgl.glfw.GLFW;

public final class Launcher implements AutoCloseable {
    private final Consumer<String> sink;
    private final List<String> shown = new ArrayList<>();
    private final Map<String, Villager> villagers = new HashMap<>();
    private final Minecraft client;
    private AiEndpointStandIn aiServer;

    /** Fresh host state, the mod loaded and initialized, and the player in the stand-in world. */
    public Launcher(Consumer<String> sink) throws ReflectiveOperationException, IOException {
        this.sink = sink;
        client = Minecraft.resetStandIn();
        Minecraft.setStandInOutput(this::show);
        // Only the client entrypoints run, each built by its no-argument constructor; Fabric
        // Loader also runs main entrypoints first.
        for (String entrypoint : clientEntrypoints()) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }
        client.joinStandInWorld();
        show("joined the stand-in world at 0 64 0");
    }

    public static void main(String[] args) throws Exception {
        Reader input = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        try (BufferedReader reader = new BufferedReader(input); Launcher launcher = new Launcher(System.out::println)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                launcher.run(line);
            }
        }
    }

    private static List<String> clientEntrypoints() throws IOException {
        try (var stream = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (stream == null) {
                throw new IOException("fabric.mod.json is not on the class path");
            }
            var entrypoints = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client");
            List<String> classes = new ArrayList<>();
            // Each entry must be a plain string; Fabric Loader also accepts object entries with an
            // adapter and a value, which getAsString rejects here.
            entrypoints.forEach(element -> classes.add(element.getAsString()));
            return classes;
        }
    }

    /** Everything shown so far. */
    public List<String> output() {
        return shown;
    }

    private void show(String line) {
        shown.add(line);
        sink.accept(line);
    }

    /** Runs one script line; a line the launcher cannot read is reported, not fatal. */
    public void run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        String rest = trimmed.substring(words[0].length()).strip();
        try {
            runCommand(words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length), rest);
        } catch (RuntimeException | IOException exception) {
            show("script error in \"" + trimmed + "\": " + exception);
        }
    }

    private void runCommand(String command, String[] args, String rest) throws IOException {
        switch (command) {
            case "at" -> {
                client.player.setPos(center(args[0]), Double.parseDouble(args[1]), center(args[2]));
                if (args.length > 4) {
                    client.player.setYRot(Float.parseFloat(args[3]));
                    client.player.setXRot(Float.parseFloat(args[4]));
                }
            }
            case "give" -> client.player.getInventory().add(new ItemStack(item(args[1]), Integer.parseInt(args[0])));
            case "villager" -> {
                Villager villager = new Villager(client.level, args[0], ResourceKey.create("villager_profession",
                        Identifier.withDefaultNamespace(args[1].toLowerCase(Locale.ROOT))),
                        Integer.parseInt(args[2]), args.length > 6 && args[6].equals("baby"));
                villager.setPos(center(args[3]), Double.parseDouble(args[4]), center(args[5]));
                Optional.ofNullable(villagers.put(args[0], villager)).ifPresent(client.level::removeEntityStandIn);
                client.level.addEntityStandIn(villager);
            }
            case "offer" -> villagers.get(args[0]).getOffers().add(offer(Arrays.copyOfRange(args, 1, args.length)));
            case "player" -> {
                RemotePlayer player = findPlayer(args[0]).orElseGet(() -> {
                    RemotePlayer added = new RemotePlayer(client.level, profile(args[0]));
                    client.level.addEntityStandIn(added);
                    return added;
                });
                player.setPos(center(args[1]), Double.parseDouble(args[2]), center(args[3]));
            }
            case "leave" -> findPlayer(args[0]).ifPresent(client.level::removeEntityStandIn);
            case "block" -> client.level.setBlockAndUpdate(position(args, 0), block(args[3]).defaultBlockState());
            case "sign" -> sign(args, rest);
            case "menu" -> server().defineMenu(args[0], Integer.parseInt(args[1]), after(rest, 2));
            case "slot" -> {
                ItemStack stack = new ItemStack(item(args[3]), Integer.parseInt(args[2]));
                server().setSlot(args[0], Integer.parseInt(args[1]),
                        args.length > 4 ? stack.withStandInName(after(rest, 4)) : stack);
            }
            case "on" -> {
                if (args[2].equals("open")) {
                    server().onClickOpen(args[0], Integer.parseInt(args[1]), args[3]);
                } else {
                    server().onClickGive(args[0], Integer.parseInt(args[1]),
                            new ItemStack(item(args[4]), Integer.parseInt(args[3])));
                }
            }
            case "command" -> server().bindCommand(rest.substring(0, rest.lastIndexOf(' ')).strip(),
                    args[args.length - 1]);
            case "aiserver" -> {
                aiServer = AiEndpointStandIn.start(Integer.parseInt(args[0]));
                show("ai server at " + aiServer.endpoint());
            }
            case "key" -> key(args[0]);
            case "chat" -> ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(
                    Component.literal("<" + args[0] + "> " + after(rest, 1)),
                    new PlayerChatMessage(after(rest, 1)),
                    findPlayer(args[0]).map(AbstractClientPlayer::getGameProfile).orElseGet(() -> profile(args[0])),
                    new ChatType.Bound(Component.literal("chat")), Instant.now());
            case "game" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
            // Sets only the hurt flash timer; no damage is dealt and health stays as it was,
            // unlike a real hit.
            case "hurt" -> client.player.hurtTime = 10;
            case "disconnect" -> client.disconnectStandIn();
            case "join" -> client.joinStandInWorld();
            case "quit" -> client.stopStandIn();
            case "tick" -> tick(args.length > 0 ? Integer.parseInt(args[0]) : 1);
            case "until" -> until(rest);
            case "screen" -> printScreen();
            case "click" -> show(withScreen(screen -> screen.clickWidget(rest)) ? "clicked " + rest
                    : "no widget shows " + rest);
            case "type" -> type(args);
            case "row" -> show(withScreen(screen -> screen.clickRow(Integer.parseInt(args[0]),
                    args.length > 1 && args[1].equals("double"))) ? "clicked row " + args[0] : "no row " + args[0]);
            case "escape" -> withScreen(screen -> screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0)));
            case "inventory" -> printInventory();
            case "where" -> show(String.format(Locale.ROOT, "position: %.2f %.2f %.2f yaw %.1f pitch %.1f",
                    client.player.getX(), client.player.getY(), client.player.getZ(),
                    client.player.getYRot(), client.player.getXRot()));
            case "keys" -> printKeys();
            default -> show("unknown command: " + command);
        }
    }

    private StandInServer server() {
        return client.getConnection().server();
    }

    /** Block coordinates place things at the block's centre; decimals are kept as given. */
    private static double center(String coordinate) {
        return coordinate.contains(".") ? Double.parseDouble(coordinate) : Integer.parseInt(coordinate) + 0.5;
    }

    private static BlockPos position(String[] args, int first) {
        return new BlockPos(Integer.parseInt(args[first]), Integer.parseInt(args[first + 1]),
                Integer.parseInt(args[first + 2]));
    }

    /** The text after the first count words of the line's arguments. */
    private static String after(String rest, int words) {
        String remaining = rest;
        for (int index = 0; index < words; index++) {
            remaining = remaining.substring(remaining.split("\\s+")[0].length()).strip();
        }
        return remaining;
    }

    private static Item item(String name) {
        Identifier id = Identifier.tryParse(name.toLowerCase(Locale.ROOT));
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
        if (item == Items.AIR) {
            throw new IllegalArgumentException("unknown item " + name);
        }
        return item;
    }

    private static Block block(String name) {
        return switch (name) {
            case "stone" -> Blocks.STONE;
            case "slab" -> Blocks.SMOOTH_STONE_SLAB;
            case "water" -> Blocks.WATER;
            case "lava" -> Blocks.LAVA;
            case "air" -> Blocks.AIR;
            default -> throw new IllegalArgumentException("unknown block " + name);
        };
    }

    /** COUNT ITEM [+ COUNT ITEM] -> COUNT ITEM [USES/MAX] */
    private static MerchantOffer offer(String[] words) {
        int arrow = Arrays.asList(words).indexOf("->");
        ItemCost first = new ItemCost(item(words[1]), Integer.parseInt(words[0]));
        Optional<ItemCost> second = arrow > 2
                ? Optional.of(new ItemCost(item(words[4]), Integer.parseInt(words[3]))) : Optional.empty();
        ItemStack result = new ItemStack(item(words[arrow + 2]), Integer.parseInt(words[arrow + 1]));
        String[] uses = words.length > arrow + 3 ? words[arrow + 3].split("/") : new String[] {"0", "12"};
        return new MerchantOffer(first, second, result, Integer.parseInt(uses[0]), Integer.parseInt(uses[1]));
    }

    private static GameProfile profile(String name) {
        // A name-based UUID, but built from a player: prefix rather than the OfflinePlayer: prefix
        // Minecraft uses for offline profiles, so the ids differ from the game's.
        return new GameProfile(UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private Optional<RemotePlayer> findPlayer(String name) {
        return client.level.players().stream()
                .filter(player -> player instanceof RemotePlayer && player.getGameProfile().name().equals(name))
                .map(RemotePlayer.class::cast).findFirst();
    }

    /** sign X Y Z FACING LINE|LINE|LINE|LINE places a sign; sign X Y Z prints one. */
    private void sign(String[] args, String rest) {
        BlockPos pos = position(args, 0);
        if (args.length == 3) {
            if (client.level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
                show("sign " + pos + " front: " + signLines(sign.getText(SignTextSlot.FRONT))
                        + " back: " + signLines(sign.getText(SignTextSlot.BACK)));
            } else {
                show("no sign at " + pos);
            }
            return;
        }
        SignBlockEntity sign = new SignBlockEntity(pos, Direction.valueOf(args[3].toUpperCase(Locale.ROOT)));
        sign.setText(SignTextSlot.FRONT, SignText.of(after(rest, 4).split("\\|", -1)));
        client.level.setBlockEntityStandIn(pos, Blocks.OAK_SIGN.defaultBlockState(), sign);
    }

    private static String signLines(SignText text) {
        return String.join("|", text.getMessages(false).stream().map(Component::getString).toList());
    }

    /** With a screen open the press goes to the screen, as in the game; otherwise it is one click. */
    private void key(String name) {
        KeyMapping mapping = KeyMappingHelper.registeredStandIn().stream()
                .filter(candidate -> candidate.getName().endsWith("." + name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key mapping " + name));
        Screen screen = client.gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(mapping.keyCodeStandIn(), 0, 0));
        } else {
            mapping.clickStandIn();
        }
    }

    private void tick(int count) {
        for (int index = 0; index < count; index++) {
            client.tickStandIn();
        }
    }

    /** until TEXT [MAX]: ticks until something shown from now on contains TEXT, at most MAX ticks. */
    private void until(String rest) {
        String[] words = rest.split("\\s+");
        boolean limited = words.length > 1 && words[words.length - 1].matches("\\d+");
        int maximum = limited ? Integer.parseInt(words[words.length - 1]) : 2400;
        String text = limited ? rest.substring(0, rest.lastIndexOf(' ')).strip() : rest;
        int start = shown.size();
        for (int tick = 1; tick <= maximum; tick++) {
            client.tickStandIn();
            if (shown.subList(start, shown.size()).stream().anyMatch(line -> line.contains(text))) {
                show("until: saw \"" + text + "\" after " + tick + " ticks");
                return;
            }
        }
        show("until: \"" + text + "\" not seen in " + maximum + " ticks");
    }

    private boolean withScreen(java.util.function.Predicate<Screen> action) {
        Screen screen = client.gui.screen();
        return screen != null && action.test(screen);
    }

    private void printScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            show("no screen open");
            return;
        }
        show("screen: " + screen.getTitle().getString());
        screen.describe().forEach(line -> show("| " + line));
    }

    /** type LABEL TEXT: the longest leading words that name an edit box are the label. */
    private void type(String[] args) {
        for (int split = args.length; split >= 1; split--) {
            String label = String.join(" ", Arrays.copyOfRange(args, 0, split));
            String text = String.join(" ", Arrays.copyOfRange(args, split, args.length));
            if (withScreen(screen -> screen.typeInto(label, text))) {
                show("typed into " + label);
                return;
            }
        }
        show("no edit box " + String.join(" ", args));
    }

    private void printInventory() {
        Map<String, Integer> counts = new TreeMap<>();
        for (ItemStack stack : client.player.getInventory().getNonEquipmentItems()) {
            if (!stack.isEmpty()) {
                counts.merge(stack.getItem().toString(), stack.getCount(), Integer::sum);
            }
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((item, count) -> parts.add(count + " " + item));
        show("inventory: " + (parts.isEmpty() ? "empty" : String.join(", ", parts)));
    }

    private void printKeys() {
        var options = client.options;
        List<String> held = new ArrayList<>();
        for (KeyMapping mapping : List.of(options.keyUp, options.keyDown, options.keyLeft, options.keyRight,
                options.keyJump, options.keyShift, options.keySprint)) {
            if (mapping.isDown()) {
                held.add(mapping.getName());
            }
        }
        show("keys held: " + (held.isEmpty() ? "none" : String.join(", ", held)));
    }

    @Override
    public void close() {
        if (aiServer != null) {
            aiServer.close();
        }
    }
}
