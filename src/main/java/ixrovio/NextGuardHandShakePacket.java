/*
 * Handshake message, sent by the server to each joining player and by the client to the server on
 * login. It carries a version string, an instance validity code and a missing-mod count. decode
 * must read the fields in the order encode writes them. On the client, handle only marks a version
 * mismatch as code 1. On the server, it disconnects a sender whose version, code or count is off.
 */
package ixrovio;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class NextGuardHandShakePacket {
    private final String version;
    private final int instanceCode;
    private final int missingCount;

    public NextGuardHandShakePacket(String version, int instanceCode, int missingCount) {
        this.version = version;
        this.instanceCode = instanceCode;
        this.missingCount = missingCount;
    }

    public static void encode(NextGuardHandShakePacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.version);
        buf.writeInt(msg.instanceCode);
        buf.writeInt(msg.missingCount);
    }

    public static NextGuardHandShakePacket decode(FriendlyByteBuf buf) {
        return new NextGuardHandShakePacket(buf.m_130277_(), buf.readInt(), buf.readInt());
    }

    public static void handle(NextGuardHandShakePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        boolean versionDiffers = !nextguard_activeclient.ModVersion.equals(msg.version);
        // A null sender means the packet arrived on the client, because Forge only gives a sending
        // player for packets received by the server.
        if (sender == null) {
            if (versionDiffers) {
                nextguard_activeclient.IsInstanceValid = 1;
            }
        } else if (versionDiffers || msg.instanceCode != 0 || msg.missingCount != 0) {
            sender.f_8906_.m_9942_(Component.m_237113_("NextGuard: your game doesn't match the server (code "
                    + msg.instanceCode + ", version " + msg.version + ", " + msg.missingCount + " missing mods). Please restart your game."));
        }
        ctx.get().setPacketHandled(true);
    }
}
