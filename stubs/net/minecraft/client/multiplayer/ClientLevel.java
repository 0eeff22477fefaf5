// Stand-in for Minecraft's client level: the stand-in world plus its players.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    public List<AbstractClientPlayer> players() {
        return entities.stream()
                .filter(AbstractClientPlayer.class::isInstance)
                .map(AbstractClientPlayer.class::cast)
                .toList();
    }
}
