/*
 * Fabric client entry point that wires the trading bot into the game. The config, secrets,
 * assistant, controller and settings UI are built once as fields and share each other's instances.
 * Startup registers four key bindings and several event hooks. The hooks forward key presses, each
 * client tick, chat and game messages, and disconnects to the controller. When the client stops,
 * the assistant and secrets are closed.
 */
package com.obnevio.villagerbot;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class VillagerBotMod implements ClientModInitializer {
    /**
     * Initializers run in declaration order, and each later field receives instances built above
     * it, so every component shares one config, one secrets object and one controller.
     */
    private final BotConfig config = BotConfig.load();
    private final BotSecrets secrets = new BotSecrets();
    private final AiAssistant aiAssistant = new AiAssistant(secrets);
    private final BotController controller = new BotController(config, aiAssistant);
    private final BotSettingsUi settingsUi = new BotSettingsUi(config, secrets, controller, aiAssistant);

    @Override
    public void onInitializeClient() {
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(
                "villager_trade_bot", "controls"));
        KeyMapping enable = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.villager_trade_bot.enable", GLFW.GLFW_KEY_B, category));
        KeyMapping pause = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.villager_trade_bot.pause", GLFW.GLFW_KEY_N, category));
        KeyMapping disable = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.villager_trade_bot.disable", GLFW.GLFW_KEY_J, category));
        KeyMapping settings = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.villager_trade_bot.settings", GLFW.GLFW_KEY_I, category));
        settingsUi.setKeyMapping(settings);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each loop drains every press queued since the last tick, so quick repeated presses
            // are not lost. Key actions run before controller.tick, so a tick already sees the
            // state set by this tick's keys.
            while (settings.consumeClick()) {
                settingsUi.toggle(client);
            }
            while (enable.consumeClick()) {
                controller.enable(client);
            }
            while (pause.consumeClick()) {
                controller.pause(client);
            }
            while (disable.consumeClick()) {
                controller.disable(client);
            }
            controller.tick(client);
        });
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receivedAt) ->
                controller.onChat(Minecraft.getInstance(),
                        signedMessage == null ? message.getString() : signedMessage.signedContent(),
                        sender));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages are skipped, so only messages shown in chat reach the controller.
            if (!overlay) {
                controller.onGameMessage(Minecraft.getInstance(), message.getString());
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> controller.onDisconnect(client));
        // Runs once on shutdown to release the assistant and the secrets store.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            aiAssistant.close();
            secrets.close();
        });
    }
}
