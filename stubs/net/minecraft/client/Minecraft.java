// Stand-in for Minecraft's game client (stubs/): one game whose folder is the working directory.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final File f_91069_ = new File(".");
    public final Options f_91066_ = new Options(f_91069_);
    public Screen f_91080_;
    /** The player that this client plays as on its integrated server. */
    public ServerPlayer integratedServerPlayer = new ServerPlayer();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public void m_91152_(Screen screen) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(screen))) {
            f_91080_ = screen;
        }
    }
}
