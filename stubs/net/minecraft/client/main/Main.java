// Stand-in for the game's entry point (stubs/): loads the mod named on the command line, runs its setup,
// opens and draws the title screen, then joins the integrated server. The game folder is the working directory.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class Main {
    public static void main(String[] args) throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.m_91087_();
        Class.forName(args[0]).getConstructor().newInstance();
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.post(new FMLCommonSetupEvent());
        modEventBus.post(new FMLClientSetupEvent());

        minecraft.m_91152_(new TitleScreen());
        minecraft.f_91080_.m_88315_(new GuiGraphics(), 0, 0, 0);

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(minecraft.integratedServerPlayer));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        Component reason = minecraft.integratedServerPlayer.f_8906_.disconnectReason;
        System.out.println(reason == null ? "[game] Joined the integrated server." : "[game] The server disconnected the player: " + reason.getString());
    }
}
