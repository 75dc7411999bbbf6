// Stand-in for Forge's ModList (stubs/): the modId in META-INF/mods.toml of each jar in mods/.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private final List<IModInfo> mods = new ArrayList<>();

    /** The mods the game loaded at start: here those in mods/ when asked, as the mod asks before it changes any. */
    public static ModList get() {
        ModList list = new ModList();
        File[] jars = new File("mods").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry toml = file.getEntry("META-INF/mods.toml");
                Matcher id = MOD_ID.matcher(toml == null ? "" : new String(file.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8));
                if (id.find()) {
                    String modId = id.group(1);
                    list.mods.add(() -> modId);
                }
            } catch (IOException e) {
                System.out.println("[game] Not a mod: " + jar);
            }
        }
        return list;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
