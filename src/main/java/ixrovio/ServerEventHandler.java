/*
 * When a player joins the server, sends that player a handshake with the server's version,
 * validity code and missing-mod count, so the client can compare versions.
 */
package ixrovio;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

public class ServerEventHandler {
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            nextguard_activeclient.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NextGuardHandShakePacket(
                    nextguard_activeclient.ModVersion, nextguard_activeclient.IsInstanceValid, nextguard_activeclient.ModMissingCount));
        }
    }
}
