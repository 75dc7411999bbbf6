/*
 * Integration tests for the mod. A local HTTP server serves a distribution manifest, mod jars and
 * files. Each test drives the mod through its setup events, NextGuard.loadRequiredMods,
 * NextGuardInstallConfig.downloadFilesFromJson, screen opening or the handshake, then checks disk
 * contents and the static codes in nextguard_activeclient. startGame runs once: it starts the
 * server, points the mod at it and loads the mod. freshGame runs before each test: it wipes the
 * game folder, the mod's cached mod map and the codes, then republishes distribution 1.2, since
 * all tests share that static state.
 */
package ixrovio;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.PacketDistributor;

import ixrovio.NextGuardCore.FancyPrint;
import ixrovio.NextGuardCore.NextGuard;
import ixrovio.NextGuardCore.NextGuardErrorMessage;
import ixrovio.NextGuardCore.NextGuardInstallConfig;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs in target/game (see pom.xml), the game folder, against a distribution served on localhost.
class NextGuardTest {
    /**
     * Bodies the server returns, keyed by request path such as /alpha.jar; any path not present
     * gets a 404 with no body.
     */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every path requested, in order, so tests can check which downloads happened.
     */
    static final List<String> requested = new CopyOnWriteArrayList<>();
    static final Minecraft mc = Minecraft.m_91087_();
    /**
     * Root URL with the chosen port and a trailing slash; artifact URLs are built from it.
     */
    static String base;

    @BeforeAll
    static void startGame() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // The distribution JSONs are published under this launcher/ prefix by serveDistro.
        System.setProperty("nextguard.distro", base + "launcher/");
        served.put("/alpha.jar", jar("alpha", ""));
        served.put("/beta.jar", jar("beta", ""));
        served.put("/kff.jar", jar("kotlinforforge", ""));
        served.put("/settings.txt", "a=1".getBytes());
        served.put("/etf.json", "{}".getBytes());
        // Loads the mod once for all tests, then posts common setup on its mod event bus.
        new nextguard_activeclient();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
    }

    @BeforeEach
    void freshGame() throws Exception {
        // Removes what earlier tests may have written, including ../outside.txt, which one File
        // module aims at outside the game folder.
        for (String file : List.of("mods", "config", "options.txt", "../outside.txt")) {
            FileUtils.deleteQuietly(new File(file));
        }
        // NextGuard keeps modInfoMap in a static field, so it is emptied by reflection to keep one
        // test's mods out of the next.
        Field modInfoMap = NextGuard.class.getDeclaredField("modInfoMap");
        modInfoMap.setAccessible(true);
        ((Map<?, ?>) modInfoMap.get(null)).clear();
        nextguard_activeclient.IsInstanceValid = 0;
        nextguard_activeclient.ModMissingCount = 0;
        // A fresh player brings a fresh connection whose disconnect reason starts null.
        mc.integratedServerPlayer = new ServerPlayer();
        requested.clear();
        // Distribution 1.2: alpha and kotlinforforge are required and beta is optional. It also
        // has three File modules, the last targeting ../outside.txt.
        serveDistro("1.2", forgeMod("t:alpha:1@jar", "alpha.jar", true), forgeMod("t:beta:1@jar", "beta.jar", false),
                forgeMod("generated.forgemod:kotlinforforge:4.11.0-all@jar", "kff.jar", true),
                file("settings.txt", "config/settings.txt", "settings.txt"),
                file("entity_texture_features.json", "config/etf.json", "etf.json"),
                file("outside.txt", "../outside.txt", "settings.txt"));
    }

    /**
     * Builds an in-memory jar with META-INF/mods.toml naming modId, plus extra text. Different
     * extra text gives different bytes and so a different MD5. A null modId puts the text in
     * empty.txt, so the jar has no mods.toml.
     */
    static byte[] jar(String modId, String extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(modId == null ? "empty.txt" : "META-INF/mods.toml"));
            zip.write(("[[mods]]\nmodId=\"" + modId + "\"\n" + extra).getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * The path must be served, or digest receives null and throws.
     */
    static String md5(String path) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(served.get("/" + path)));
    }

    /**
     * An artifact that is not served gets an empty MD5 instead of failing;
     * fileNameLeavingModsIsRefused relies on this for the path "..".
     */
    static String forgeMod(String id, String path, boolean required) throws Exception {
        return "{\"id\":\"" + id + "\",\"type\":\"ForgeMod\",\"required\":{\"value\":" + required
                + "},\"artifact\":{\"url\":\"" + base + path + "\",\"MD5\":\"" + (served.containsKey("/" + path) ? md5(path) : "") + "\"}}";
    }

    /**
     * The bytes served at path are to be written to target, relative to the game folder, and
     * checked against their MD5.
     */
    static String file(String name, String target, String path) throws Exception {
        return "{\"name\":\"" + name + "\",\"type\":\"File\",\"artifact\":{\"url\":\"" + base + path + "\",\"path\":\"" + target
                + "\",\"MD5\":\"" + md5(path) + "\"}}";
    }

    /**
     * Publishes one module list twice: distro-final.json has no version and
     * distro-final-nextguard.json carries one. Tests change the version here to trigger code 1.
     */
    static void serveDistro(String version, String... modules) {
        String servers = "\"servers\":[{\"modules\":[" + String.join(",", modules) + "]}]";
        served.put("/launcher/distro-final.json", ("{" + servers + "}").getBytes());
        served.put("/launcher/distro-final-nextguard.json", ("{\"version\":\"" + version + "\"," + servers + "}").getBytes());
    }

    static void install(String path, byte[] jar) throws IOException {
        Files.createDirectories(Path.of("mods"));
        Files.write(Path.of("mods", path), jar);
    }

    /**
     * Matches the distribution exactly: both required jars are present and optional beta is
     * absent.
     */
    static void installDistribution() throws IOException {
        install("alpha.jar", served.get("/alpha.jar"));
        install("kff.jar", served.get("/kff.jar"));
    }

    @Test
    void clientSetupChecksModsAndFilesOnFirstLaunch() {
        // Client setup both fetches mods and writes files. alpha and kotlinforforge arrive and
        // beta does not, yet ModMissingCount is 1 although both were absent. Code 13 is the same
        // code downloadFilesFromJson alone leaves in filesAreWrittenWhenMissingOrChanged.
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        assertTrue(new File("config/nextguard.txt").exists());
        assertTrue(new File("mods/alpha.jar").exists());
        assertTrue(new File("mods/kff.jar").exists());
        assertFalse(new File("mods/beta.jar").exists());
        assertEquals(1, nextguard_activeclient.ModMissingCount);
        assertTrue(new File("config/settings.txt").exists());
        assertEquals(13, nextguard_activeclient.IsInstanceValid);
    }

    @Test
    void firstLaunchOnlyOnce() {
        // The first call leaves config/nextguard.txt behind, and its presence makes the second
        // call return false.
        assertTrue(nextguard_activeclient.isFirstLaunch());
        assertTrue(new File("config/nextguard.txt").exists());
        assertFalse(nextguard_activeclient.isFirstLaunch());
    }

    @Test
    void versionOfTheDistributionMustMatch() throws Exception {
        installDistribution();
        new NextGuard().loadRequiredMods();
        assertEquals(0, nextguard_activeclient.IsInstanceValid);
        assertEquals(0, nextguard_activeclient.ModMissingCount);
        // Only a different published version makes the next load report code 1.
        serveDistro("9.9", forgeMod("t:alpha:1@jar", "alpha.jar", true));
        new NextGuard().loadRequiredMods();
        assertEquals(1, nextguard_activeclient.IsInstanceValid);
    }

    @Test
    void unknownJarIsDeleted() throws IOException {
        installDistribution();
        // A jar whose mod id is not in the distribution is removed and reported as code 4.
        install("stranger.jar", jar("stranger", ""));
        new NextGuard().loadRequiredMods();
        assertFalse(new File("mods/stranger.jar").exists());
        assertEquals(4, nextguard_activeclient.IsInstanceValid);
    }

    @Test
    void jarWithOtherMd5IsDownloadedAgain() throws IOException {
        installDistribution();
        // Same mod id but different bytes: the jar is replaced by the served copy and code 3 is
        // recorded.
        install("alpha.jar", jar("alpha", "tampered"));
        new NextGuard().loadRequiredMods();
        assertArrayEquals(served.get("/alpha.jar"), Files.readAllBytes(Path.of("mods/alpha.jar")));
        assertEquals(3, nextguard_activeclient.IsInstanceValid);
    }

    @Test
    void exceptionIdsAreMendedWithoutError() throws IOException {
        install("alpha.jar", served.get("/alpha.jar"));
        install("kff.jar", jar("kotlinforforge", "tampered"));
        install("nomod.jar", jar(null, ""));
        install("self.jar", jar("nextguard_activeclient", ""));
        // kotlinforforge with a wrong MD5 is replaced quietly. Jars without mods.toml or with this
        // mod's own id are kept. Neither code changes.
        new NextGuard().loadRequiredMods();
        assertArrayEquals(served.get("/kff.jar"), Files.readAllBytes(Path.of("mods/kff.jar")));
        assertTrue(new File("mods/nomod.jar").exists());
        assertTrue(new File("mods/self.jar").exists());
        assertEquals(0, nextguard_activeclient.IsInstanceValid);
        assertEquals(0, nextguard_activeclient.ModMissingCount);
    }

    @Test
    void fileNameLeavingModsIsRefused() throws Exception {
        // A ForgeMod whose path is ".." must be neither requested nor reported as an error.
        serveDistro("1.2", forgeMod("t:evil:1@jar", "..", true));
        new NextGuard().loadRequiredMods();
        assertEquals(0, nextguard_activeclient.IsInstanceValid);
        assertFalse(requested.contains("/.."));
    }

    @Test
    void unreachableDistributionIsAnError() {
        served.remove("/launcher/distro-final.json");
        // Without distro-final.json, loading mods reports code 2 and the files step then reports
        // code 8.
        new NextGuard().loadRequiredMods();
        assertEquals(2, nextguard_activeclient.IsInstanceValid);
        NextGuardInstallConfig.downloadFilesFromJson();
        assertEquals(8, nextguard_activeclient.IsInstanceValid);
    }

    @Test
    void filesAreWrittenWhenMissingOrChanged() throws IOException {
        NextGuardInstallConfig.downloadFilesFromJson();
        assertEquals("a=1", Files.readString(Path.of("config/settings.txt")));
        // The module targeting ../outside.txt is never written.
        assertFalse(new File("../outside.txt").exists());
        assertEquals(13, nextguard_activeclient.IsInstanceValid);

        // Resets the code and the request log so the second run is measured alone.
        nextguard_activeclient.IsInstanceValid = 0;
        requested.clear();
        Files.writeString(Path.of("config/etf.json"), "{\"changed\":1}");
        NextGuardInstallConfig.downloadFilesFromJson();
        assertEquals("{}", Files.readString(Path.of("config/etf.json")));
        // Only the manifest and the changed etf.json are fetched; settings.txt still matches its
        // MD5 and is skipped.
        assertEquals(List.of("/launcher/distro-final.json", "/etf.json"), requested);
        assertEquals(0, nextguard_activeclient.IsInstanceValid);
    }

    @Test
    void screenGuardShowsTheErrorOnAnInvalidInstance() throws IOException {
        installDistribution();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        // The narrator is turned on so that the OFF expected in options.txt proves the mod rewrote
        // it, along with the tutorial step and the multiplayer warning flag.
        mc.f_91066_.m_231930_().m_231514_(NarratorStatus.ALL);
        nextguard_activeclient.IsInstanceValid = 1;
        // With a nonzero code, opening the title screen yields the error screen instead.
        mc.m_91152_(new TitleScreen());
        assertInstanceOf(NextGuardErrorMessage.class, mc.f_91080_);
        assertEquals("narrator:OFF\ntutorialStep:NONE\nskipMultiplayerWarning:true\n", Files.readString(Path.of("options.txt")));

        nextguard_activeclient.IsInstanceValid = 0;
        mc.m_91152_(new JoinMultiplayerScreen());
        assertInstanceOf(JoinMultiplayerScreen.class, mc.f_91080_);
    }

    @Test
    void errorScreenTellsWhatIsWrong() {
        nextguard_activeclient.IsInstanceValid = 4;
        nextguard_activeclient.ModMissingCount = 2;
        // The stub GuiGraphics prints each drawn line to standard output. Output is captured, then
        // restored in finally even if rendering throws.
        PrintStream out = System.out;
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(screen));
        try {
            new NextGuardErrorMessage().m_88315_(new GuiGraphics(), 0, 0, 0);
        } finally {
            System.setOut(out);
        }
        assertTrue(screen.toString().contains("Error code: 4 (mod isn't supposed to be installed)"), screen::toString);
        assertTrue(screen.toString().contains("2 required mod(s) were missing"), screen::toString);
        assertTrue(screen.toString().contains("restart"), screen::toString);
    }

    @Test
    void handshakeDisconnectsAnInvalidClientAndMarksAnotherServerVersion() {
        ServerPlayer player = mc.integratedServerPlayer;
        // The server greets the player, then the client's handshake reaches the server. With equal
        // versions and zero counts, neither side changes anything.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertNull(player.f_8906_.disconnectReason);
        assertEquals(0, nextguard_activeclient.IsInstanceValid);

        nextguard_activeclient.IsInstanceValid = 3;
        // A nonzero code in the client's handshake makes the server disconnect it, quoting the
        // code.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertTrue(player.f_8906_.disconnectReason.getString().contains("code 3"));

        nextguard_activeclient.IsInstanceValid = 0;
        // A handshake with version 0.9 reaching the client, where there is no sender, marks it as
        // code 1.
        nextguard_activeclient.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NextGuardHandShakePacket("0.9", 0, 0));
        assertEquals(1, nextguard_activeclient.IsInstanceValid);
    }

    @Test
    void fancyPrintFramesAndTagsItsLines() {
        List<String> lines = new CopyOnWriteArrayList<>();
        Logger root = (Logger) LogManager.getRootLogger();
        // Records each event as level plus message. The appender has to be started, or log4j will
        // not pass it events.
        AbstractAppender appender = new AbstractAppender("lines", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Configurator.setRootLevel(Level.INFO);
        root.addAppender(appender);
        FancyPrint.print("7", "Unexpected JSON");
        FancyPrint.print("INFO", "Starting mods lookup.");
        root.removeAppender(appender);
        // Index 0 to 2 hold the error's frame, message and frame; 3 is the info's opening frame,
        // so its message is at 4.
        assertEquals("ERROR [NextGuard] [Error 7] Unexpected JSON", lines.get(1));
        assertEquals(lines.get(0), lines.get(2));
        assertTrue(lines.get(0).matches("ERROR =+"));
        assertEquals("INFO [NextGuard] [INFO] Starting mods lookup.", lines.get(4));
    }
}
