/*
 * Enforces a server-defined mod and file set on a Forge client, using one distribution JSON and a
 * second JSON that supplies both a version string and extra mods. loadRequiredMods first compares
 * that version with the running mod's version, then merges both module lists into the static
 * modInfoMap keyed by short mod id. Next it deletes or re-downloads jars in the mods folder whose
 * id or MD5 does not fit, and finally downloads required entries that are absent. Problems are
 * reported only through the shared static fields IsInstanceValid and ModMissingCount on
 * nextguard_activeclient, which later decide whether the game shows an error screen.
 */
package ixrovio.NextGuardCore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

import ixrovio.nextguard_activeclient;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NextGuard {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Path MOD_FOLDER = Paths.get("mods");

    /**
     * Static, so entries accumulate across NextGuard instances; an "alt" entry whose short id
     * matches a "main" entry replaces it, because put overwrites.
     */
    private static final Map<String, ModInfo> modInfoMap = new HashMap<>();
    private static final String JSON_URL = System.getProperty("nextguard.distro", "https://distro.example/launcher/") + "distro-final.json";
    private static final String EXTRA_JSON_URL = System.getProperty("nextguard.distro", "https://distro.example/launcher/") + "distro-final-nextguard.json";
    /**
     * Entries in full group:name:version@ext form are matched whole against ModInfo.fullid, or
     * reduced to their name part when checking unknown jars; "EmptyModId" has no colon and is
     * compared as is.
     */
    private static final ArrayList<String> ModExceptions = new ArrayList<>(List.of(
            "generated.forgemod:configureddefaults:v8.0.1-1.20.1-Forge@jar",
            "EmptyModId",
            "generated.forgemod:kotlinforforge:4.11.0-all@jar",
            "net.idk.stilldk:nextguard_activeclient:9.1.1@jar"
    ));
    public void loadRequiredMods() {
        try {
            // getVersionFromJson returns null on any failure, and Objects.equals(null, "1.2") is
            // false, so an unreachable version endpoint also sets code 1.
            String latestVersion = getVersionFromJson(EXTRA_JSON_URL);

            if (!Objects.equals(latestVersion, nextguard_activeclient.ModVersion)){nextguard_activeclient.IsInstanceValid = 1;}



            // Fetch JSON arrays from both endpoints
            JsonArray modsArray = fetchJsonArray(JSON_URL);
            JsonArray extraModsArray = fetchJsonArray(EXTRA_JSON_URL);

            // fetchJsonArray has already set code 7 or 8 when it returns null; code 2 overwrites
            // it here.
            if (modsArray == null || extraModsArray == null) {


                FancyPrint.print("1", "Fatal error in ModLoading process");

nextguard_activeclient.IsInstanceValid = 2;
return;
            }

            // Combine both JSON arrays into a single set of allowed mods
            addModsFromJson(modsArray, "main");
            addModsFromJson(extraModsArray, "alt");

            // Populate installed mods
            Set<String> installedModIds = new HashSet<>();
            // These ids come from what Forge actually loaded, not from the jar files, so a jar
            // dropped in after startup is not counted here.
            ModList modList = ModList.get();
            for (IModInfo modContainer : modList.getMods()) {
                installedModIds.add(modContainer.getModId());
            }

            // Check for unauthorized mods and MD5 mismatch
            File[] installedMods = MOD_FOLDER.toFile().listFiles((dir, name) -> name.endsWith(".jar"));
            if (installedMods != null) {
                for (File modFile : installedMods) {
                    // The result is a real mod id, "EmptyModId" for a jar without
                    // META-INF/mods.toml, or null when reading the jar failed.
                    String actualModId = getModIdFromJar(modFile);
                    String actualMD5 = calculateMD5(modFile.toPath());

                    // A jar whose id could not be read is kept only if its hash equals the
                    // expected MD5 of any listed mod; a null actualMD5 never matches.
                    if (actualModId == null) {
                        boolean md5MatchFound = false;
                        // Check for MD5 match with any expected MD5 values in modInfoMap
                        for (ModInfo modInfo : modInfoMap.values()) {
                            if (modInfo.expectedMD5 != null && modInfo.expectedMD5.equalsIgnoreCase(actualMD5)) {
                                md5MatchFound = true;
                                break;
                            }
                        }
                        if (!md5MatchFound) {

                            LOGGER.warn("Unauthorized mod was found, deleting.");
                            Files.delete(modFile.toPath()); // Delete unauthorized mod
                            nextguard_activeclient.IsInstanceValid = 4;
                        }
                    } else if (modInfoMap.containsKey(actualModId)) {
                        ModInfo modInfo = modInfoMap.get(actualModId);
                        // When the list gives no MD5 for a mod, any file with that id is accepted.
                        if (modInfo.expectedMD5 != null && !modInfo.expectedMD5.equalsIgnoreCase(actualMD5)) {

                            LOGGER.warn("Mod with invalid MD5 was found, redownloading.");
                            Files.delete(modFile.toPath()); // Delete mod with incorrect MD5
                            downloadMod(modInfo.webAddress, MOD_FOLDER); // Redownload mod
// The exception test uses the full id from the JSON, so only an exact full-id match in
// ModExceptions suppresses code 3; the re-download above still happens.
if (ModExceptions.stream().anyMatch(modInfo.fullid::equalsIgnoreCase)) {
    LOGGER.info("Canceled, mod is an exception.");
    } else {
    nextguard_activeclient.IsInstanceValid = 3;}
                        }
                    } else {
// The warning is written before the exception check, so it also appears for jars that end up kept.
LOGGER.warn("Unauthorized mod was found, deleting.");
if (ModExceptions.stream().map(id -> id.contains(":") ? extractModId(id) : id).anyMatch(actualModId::equalsIgnoreCase)) {
    LOGGER.info("Canceled, mod is an exception.");
} else{
Files.delete(modFile.toPath()); // Delete unauthorized mod
nextguard_activeclient.IsInstanceValid = 4;
}
}
                }
            }

            // Check for missing or corrupted mods and redownload
            for (Map.Entry<String, ModInfo> entry : modInfoMap.entrySet()) {
                String requiredModId = entry.getKey();
                ModInfo modInfo = entry.getValue();
                // The expected file name is the URL's last path segment, e.g.
                // ".../mods/foo-1.0.jar" gives mods/foo-1.0.jar.
                Path modPath = MOD_FOLDER.resolve(modInfo.webAddress.substring(modInfo.webAddress.lastIndexOf("/") + 1));

                if (modInfo.isRequired) {
                    // Either condition triggers a download: not loaded by Forge, or the expected
                    // file name missing on disk.
                    if (!installedModIds.contains(requiredModId) || !Files.exists(modPath)) {

                        LOGGER.warn("Mod missing or corrupted, redownloading.");
                        downloadMod(modInfo.webAddress, MOD_FOLDER);


                        if (ModExceptions.stream().anyMatch(modInfo.fullid::equalsIgnoreCase)) {
                            LOGGER.info("Canceled, mod is an exception.");
                        } else {
                            // downloadMod decrements the counter when the file already exists, so
                            // a mod that Forge did not load but whose file is present nets -1 then
                            // +1, i.e. 0.
                            nextguard_activeclient.ModMissingCount++;
                        }
                    }
                }
            }
        } catch (Exception e) {

            // Any unexpected exception, including a malformed JSON entry or a failed delete, ends
            // the whole check here with code 6.
            e.printStackTrace();
            FancyPrint.print("6","Failed to load required mods. Exception: "+e.getMessage());
            nextguard_activeclient.IsInstanceValid = 6;
        }
    }

    /**
     * Only ForgeMod entries are stored; each needs "id" and "artifact.url", or a Gson exception
     * propagates to loadRequiredMods' catch.
     */
    private void addModsFromJson(JsonArray modsArray, String jsonName) {
        for (JsonElement element : modsArray) {
            JsonObject modObject = element.getAsJsonObject();
            if (modObject.has("type") && "ForgeMod".equals(modObject.get("type").getAsString())) {
                String modIdFull = modObject.get("id").getAsString();
                // This runs before the skip check below, so the skipped id must still contain a
                // colon.
                String modId = extractModId(modIdFull);
                if ("ixrovio:nextguard_activeclient:1.0@jar".equals(modIdFull)) continue; // Skip nextguard_activeclient

                // An entry without "required" counts as required; otherwise required.value
                // decides.
                boolean isRequired = !modObject.has("required") || modObject.getAsJsonObject("required").get("value").getAsBoolean();
                String webAddress = modObject.getAsJsonObject("artifact").get("url").getAsString();

                String expectedMD5 = modObject.getAsJsonObject("artifact").has("MD5") ?
                        modObject.getAsJsonObject("artifact").get("MD5").getAsString() : null;

                modInfoMap.put(modId, new ModInfo(isRequired, webAddress, expectedMD5,modIdFull));
            }
        }
    }

    /**
     * Flattens every server's ForgeMod modules into one array; anything other than a top-level
     * object with "servers" yields null and code 7, and network failure yields null and code 8.
     */
    private JsonArray fetchJsonArray(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            InputStreamReader reader = new InputStreamReader(connection.getInputStream());
            JsonElement jsonElement = new Gson().fromJson(reader, JsonElement.class);
            reader.close();

            // A missing or empty body makes Gson return null here, and the resulting
            // NullPointerException is not an IOException, so it reaches loadRequiredMods' catch
            // (code 6).
            if (jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (jsonObject.has("servers")) {
                    JsonArray serversArray = jsonObject.getAsJsonArray("servers");

                    // Collect all ForgeMod entries from each server's modules
                    JsonArray modulesArray = new JsonArray();
                    for (JsonElement serverElement : serversArray) {
                        JsonObject serverObject = serverElement.getAsJsonObject();
                        if (serverObject.has("modules")) {
                            for (JsonElement moduleElement : serverObject.getAsJsonArray("modules")) {
                                JsonObject moduleObject = moduleElement.getAsJsonObject();
                                if (moduleObject.has("type") && "ForgeMod".equals(moduleObject.get("type").getAsString())) {
                                    modulesArray.add(moduleObject);
                                }
                            }
                        }
                    }

                    return modulesArray;
                }
            }
            FancyPrint.print("7","Unexpected JSON format received from endpoint.");
            nextguard_activeclient.IsInstanceValid = 7;
            return null;
        } catch (IOException e) {

            FancyPrint.print("8","Error fetching json Array: " + e);
            nextguard_activeclient.IsInstanceValid = 8;
            return null;
        }
    }

    /**
     * Saves the URL's last path segment into savePath unless a file of that name already exists.
     */
    private void downloadMod(String url, Path savePath) {
        String filename = url.substring(url.lastIndexOf("/") + 1);
        Path modFilePath = savePath.resolve(filename);
        Path modFolder = savePath.toAbsolutePath().normalize();
        Path targetPath = modFilePath.toAbsolutePath().normalize();
        // Normalizing both paths rejects a name that climbs out of the folder, such as "..", and
        // an empty name (URL ending in "/"), which resolves to the folder itself.
        if (!targetPath.startsWith(modFolder) || targetPath.equals(modFolder)) {
            LOGGER.error("Invalid mod file name, skipping download: " + filename);
            return;
        }

        if (Files.exists(modFilePath)) {

            LOGGER.error("Mod already exists, skipping download: " + modFilePath);
            // Balances the increment done by the caller for required mods, so an already present
            // file does not count as missing.
            nextguard_activeclient.ModMissingCount--;
            return;
        } else {
            try {
                FileUtils.copyURLToFile(new URL(url), modFilePath.toFile());
                LOGGER.error("Successfully downloaded mod.");
            } catch (IOException e) {
                FancyPrint.print("9","Failed to download mod: " + e);
                // A failed download does not touch ModMissingCount; it is reported only through
                // code 9.
                nextguard_activeclient.IsInstanceValid = 9;
            }
        }
    }

    /**
     * Returns the first mods.toml line that, after trimming, starts with "modId", cleaned of
     * quotes and a " #mandatory" suffix.
     */
    private String getModIdFromJar(File jarFile) {
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            ZipEntry entry = zipFile.getEntry("META-INF/mods.toml");
            if (entry != null) {
                InputStream inputStream = zipFile.getInputStream(entry);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().startsWith("modId")) {
                        // Example: modId="examplemod" #mandatory splits to "examplemod"
                        // #mandatory, loses its quotes, then the suffix, giving examplemod. A
                        // matching line without "=" throws and lands in the catch.
                        return line.split("=")[1].trim().replace("\"", "").replace(" #mandatory", "");
                    }
                }
            }
            // Reached only when mods.toml is absent; a mods.toml with no modId line falls through
            // to return null.
            if (entry == null) {
                return "EmptyModId";
            }
        } catch (Exception e) {
            // Any read failure sets code 10 and returns null, which sends the jar to the MD5-only
            // branch.
            FancyPrint.print("10", "Failed to read ModId from: " + jarFile.getName()+ " with exception: "+e);
            nextguard_activeclient.IsInstanceValid = 10;
        }
        return null;
    }

    private String extractModId(String modIdFull) {
        return modIdFull.split(":")[1].split("@")[0];
    }

    /**
     * One allowed mod: whether it is required, where to fetch it, its expected MD5 (null if the
     * JSON gave none), and its full JSON id used for exception matching.
     */
    private static class ModInfo {
        boolean isRequired;
        String webAddress;
        String expectedMD5;
        String fullid;

        ModInfo(boolean isRequired, String webAddress, String expectedMD5,String fullid) {
            this.isRequired = isRequired;
            this.webAddress = webAddress;
            this.expectedMD5 = expectedMD5;
            this.fullid = fullid;
        }
    }

    /**
     * Streams the file in 1024-byte chunks and returns 32 lowercase hex characters, or null if the
     * file cannot be read.
     */
    private static String calculateMD5(Path filePath) {
        try (InputStream fis = Files.newInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            byte[] md5Bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md5Bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole response into one string and returns its top-level "version" field; any
     * failure, including a non-200 status (code 12), a missing field or bad JSON, returns null.
     */
    private static String getVersionFromJson(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            if (conn.getResponseCode() != 200) {
                nextguard_activeclient.IsInstanceValid = 12;
                FancyPrint.print("12","Failed to retrieve latest version.");
                throw new RuntimeException("Failed : HTTP error code : " + conn.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                response.append(output);
            }

            conn.disconnect();

            JsonObject jsonObject = new Gson().fromJson(response.toString(), JsonObject.class);

            return jsonObject.get("version").getAsString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
