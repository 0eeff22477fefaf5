// Stand-in for Minecraft's client connection: chat, commands and the trade selection packet all go
// to the stand-in server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;

public final class ClientPacketListener {
    private final StandInServer server;

    public ClientPacketListener(StandInServer server) {
        this.server = server;
    }

    public void sendChat(String message) {
        server.chat(message);
    }

    public void sendCommand(String command) {
        server.command(command);
    }

    /** The selection packet only tells the server what the client already did to its menu. */
    public void send(Packet<?> packet) {
    }

    /** Stand-in only: the server this connection talks to. */
    public StandInServer server() {
        return server;
    }
}
