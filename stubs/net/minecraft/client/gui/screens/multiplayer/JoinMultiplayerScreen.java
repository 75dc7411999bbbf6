// Stand-in for Minecraft's JoinMultiplayerScreen (stubs/).
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    /**
     * Minecraft's constructor takes the parent screen; this one takes none.
     */
    public JoinMultiplayerScreen() {
        super(Component.m_237113_("Play Multiplayer"));
    }
}
