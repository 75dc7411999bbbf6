// Stand-in for Minecraft's server-side player connection (stubs/): disconnecting prints and keeps the reason.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;

public class ServerGamePacketListenerImpl {
    public Component disconnectReason;

    public void m_9942_(Component reason) {
        disconnectReason = reason;
        System.out.println("[server] Disconnecting player: " + reason.getString());
    }
}
