/*
 * When the client logs in to a server, sends it a handshake with this client's version, validity
 * code and missing-mod count.
 */
package ixrovio;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ClientEventHandler {
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        nextguard_activeclient.CHANNEL.sendToServer(new NextGuardHandShakePacket(
                nextguard_activeclient.ModVersion, nextguard_activeclient.IsInstanceValid, nextguard_activeclient.ModMissingCount));
    }
}
