/*
 * Forge entry point that wires the NextGuard checks into startup and blocks the menus when they
 * fail. During client setup it creates a first-launch marker, runs the mod check and then the file
 * sync, both of which write the static IsInstanceValid and ModMissingCount fields. When the
 * accessibility onboarding, title or multiplayer screen opens with either field non-zero, the
 * screen is replaced by NextGuardErrorMessage. It also registers a network channel carrying
 * NextGuardHandShakePacket.
 */
package ixrovio;

import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import ixrovio.NextGuardCore.FancyPrint;
import ixrovio.NextGuardCore.NextGuard;
import ixrovio.NextGuardCore.NextGuardErrorMessage;
import ixrovio.NextGuardCore.NextGuardInstallConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("nextguard_activeclient")
public class nextguard_activeclient {
    public static final String ModVersion = "1.2";
    public static final String MODID = "nextguard_activeclient";
    private static final Logger LOGGER = LogManager.getLogger();
    private Minecraft mc;
    private Options options;

    /**
     * The checks also set 7, 8, 9, 10, 12, 13 and 101; any non-zero value triggers the error
     * screen, and the last failure written wins.
     */
    public static int IsInstanceValid = 0; // 0 = valid, 1 = version mismatch, 2 = json error, 3 = md5 mismatch, 4 = mod isn't supposed to be installed, 6 = mod loading fatal error
/**
 * Incremented for required mods that had to be downloaded and decremented by downloadMod when the
 * file already existed; non-zero also triggers the error screen.
 */
public static int ModMissingCount = 0;

private static final String PROTOCOL_VERSION = "1";
    /**
     * Both sides accept a peer only if it reports the same protocol version "1".
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(MODID, "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    private static final String CONFIG_FILE_NAME = "nextguard.txt";

    public nextguard_activeclient() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(this::commonSetup);
        MinecraftForge.EVENT_BUS.register(ServerEventHandler.class);
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> () -> MinecraftForge.EVENT_BUS.register(ClientEventHandler.class));
        modEventBus.addListener(this::clientSetup);
        MinecraftForge.EVENT_BUS.register(this);
    }


    /**
     * Runs the mod check before the file sync; both are synchronous, so their status codes are set
     * before the handler below can see them.
     */
    private void clientSetup(final FMLClientSetupEvent event) {
        mc = Minecraft.m_91087_();
        options = mc.f_91066_;
        isFirstLaunch();
        FancyPrint.print("INFO", "Starting mods lookup.");
        NextGuard nextGuard = new NextGuard();
        nextGuard.loadRequiredMods();
        FancyPrint.print("INFO", "Starting files lookup.");
        NextGuardInstallConfig.downloadFilesFromJson();
    }

    @SubscribeEvent
    public void onScreenOpen(ScreenEvent.Opening event) {
        if (event.getScreen() instanceof AccessibilityOnboardingScreen || event.getScreen() instanceof TitleScreen || event.getScreen() instanceof JoinMultiplayerScreen) {
// Cancelling the opening event keeps the original screen from showing, so the user stays on the
// error message.
if (IsInstanceValid != 0 || ModMissingCount != 0) {
    Minecraft.m_91087_().m_91152_(new NextGuardErrorMessage());
    event.setCanceled(true); // Cancel the event
}




            // Runs whether or not the error screen was shown; options is assigned in clientSetup,
            // so these lines depend on it having run before any of these screens opens.
            options.m_231930_().m_231514_(NarratorStatus.OFF); // Set narrator to OFF

            options.f_92030_ = TutorialSteps.NONE;
            options.f_92083_ = true;

            options.m_92169_();
        }
    }


    /**
     * Returns true only when the marker file was absent and no IOException occurred; clientSetup
     * ignores the result and uses the call just to create the marker.
     */
    public static boolean isFirstLaunch() {
        File configFile = new File(FMLPaths.CONFIGDIR.get().toFile(), CONFIG_FILE_NAME);
        if (!configFile.exists()) {
            try {
                if (configFile.createNewFile()) {
                    FancyPrint.print("INFO","Welcome to NextGuard, we are getting things ready for you, don't close your game!");
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // Registration is queued with enqueueWork instead of running directly in the event
        // handler; the packet uses discriminator 0 on CHANNEL.
        event.enqueueWork(() -> {
            CHANNEL.registerMessage(0, NextGuardHandShakePacket.class, NextGuardHandShakePacket::encode, NextGuardHandShakePacket::decode, NextGuardHandShakePacket::handle);
        });
    }
}
