// Stand-in for Minecraft's client: the player, world, interaction manager, options, open screen,
// font and connection the mod uses, plus what the host launcher needs to join the flat stand-in
// world and run client ticks. What the game would show goes to the stand-in output.
package net.minecraft.client;

import baritone.api.BaritoneAPI;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.StandInServer;
import net.minecraft.client.player.LocalPlayer;

public final class Minecraft {
    private static Minecraft instance = new Minecraft();
    private static Consumer<String> output = System.out::println;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private ClientPacketListener connection;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Stand-in only: fresh host state (client, event listeners, key mappings, Baritone). */
    public static Minecraft resetStandIn() {
        ClientTickEvents.END_CLIENT_TICK.clearStandIn();
        ClientReceiveMessageEvents.CHAT.clearStandIn();
        ClientReceiveMessageEvents.GAME.clearStandIn();
        ClientPlayConnectionEvents.DISCONNECT.clearStandIn();
        ClientLifecycleEvents.CLIENT_STOPPING.clearStandIn();
        KeyMappingHelper.clearStandIn();
        BaritoneAPI.resetStandIn();
        instance = new Minecraft();
        return instance;
    }

    /** Stand-in only: where what the game would show is written. */
    public static void setStandInOutput(Consumer<String> sink) {
        output = sink;
    }

    public static void showStandIn(String line) {
        output.accept(line);
    }

    /** Stand-in only: joins the flat world with the player at 0.5 64 0.5 and a server connection. */
    public void joinStandInWorld() {
        level = new ClientLevel();
        player = new LocalPlayer(level, new GameProfile(
                UUID.nameUUIDFromBytes("player:Bot".getBytes(StandardCharsets.UTF_8)), "Bot"));
        player.setPos(0.5, 64, 0.5);
        level.addEntityStandIn(player);
        connection = new ClientPacketListener(new StandInServer(this));
        gameMode = new MultiPlayerGameMode(this);
    }

    /** Stand-in only: the connection closes; listeners hear of it before the world goes away. */
    public void disconnectStandIn() {
        if (connection == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        gui.setScreen(null);
        player = null;
        level = null;
        gameMode = null;
        connection = null;
    }

    /** Stand-in only: the client is stopping. */
    public void stopStandIn() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    /** Stand-in only: one client tick: server answers, Baritone, held keys, then END_CLIENT_TICK. */
    public void tickStandIn() {
        if (connection != null) {
            connection.server().deliverPending();
        }
        BaritoneAPI.tickStandIn();
        if (player != null) {
            player.tickStandIn(options);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
