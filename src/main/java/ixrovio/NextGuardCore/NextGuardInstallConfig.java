/*
 * Syncs "File" modules from the distribution JSON into the game directory. downloadFilesFromJson
 * walks every server's modules, resolves each artifact path under the game root, skips files whose
 * local MD5 already matches, and downloads the rest. Every successful download of a file not in
 * FileExceptions sets IsInstanceValid to 13, so a run that had to fetch anything, including a
 * first install, flags the instance; fetch and download failures set codes 8 and 9.
 */
package ixrovio.NextGuardCore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;

import ixrovio.nextguard_activeclient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NextGuardInstallConfig {

    private static final String JSON_URL = System.getProperty("nextguard.distro", "https://distro.example/launcher/") + "distro-final.json";
    private static final Logger LOGGER = LogManager.getLogger();
/**
 * Filled at the start of each downloadFilesFromJson call; downloadFile compares module names, not
 * paths, against it.
 */
private static final ArrayList<String> FileExceptions = new ArrayList<>();
    public static void downloadFilesFromJson() {
FileExceptions.add("item_obliterator.json5");
FileExceptions.add("entity_texture_features.json");
        try {
            File mcRoot = Minecraft.m_91087_().f_91069_;

            // Fetch the JSON data from the provided URL
            JsonObject rootNode = fetchJson(JSON_URL);
            // fetchJson sets code 101 on network failure, but this branch then overwrites it with
            // 8.
            if (rootNode == null || !rootNode.has("servers")) {
                FancyPrint.print("8","Error fetching json Array");
                nextguard_activeclient.IsInstanceValid = 8;
                return;
            }

            JsonArray servers = rootNode.getAsJsonArray("servers");
            for (JsonElement serverElement : servers) {
                JsonObject server = serverElement.getAsJsonObject();
                if (!server.has("modules")) {
                    continue;
                }

                JsonArray modules = server.getAsJsonArray("modules");
                for (JsonElement moduleElement : modules) {
                    JsonObject module = moduleElement.getAsJsonObject();
                    if (!module.has("type") || !"File".equals(module.get("type").getAsString())) {
                        continue;
                    }

                    JsonObject artifact = module.getAsJsonObject("artifact");
                    // Modules lacking url, path or MD5 are skipped silently; "name" is read
                    // without a check, so an entry missing it throws and ends the loop through the
                    // outer catch.
                    if (!artifact.has("url") || !artifact.has("path") || !artifact.has("MD5")) {
                        continue;
                    }

                    String fileUrl = artifact.get("url").getAsString();
                    String fileName = module.get("name").getAsString();
                    String relativePath = artifact.get("path").getAsString();
                    String expectedMd5 = artifact.get("MD5").getAsString();

                    // Resolve the save path relative to the Minecraft game directory
                    Path gameRoot = mcRoot.toPath().toAbsolutePath().normalize();
                    Path savePath = gameRoot.resolve(relativePath).normalize();
                    // Normalizing after resolve means a path like "../x.json" escapes the root and
                    // is skipped, and an empty path equals the root and is skipped too.
                    if (!savePath.startsWith(gameRoot) || savePath.equals(gameRoot)) {
                        LOGGER.warn("Skipping file outside the game directory: " + relativePath);
                        continue;
                    }

                    // Check if file already exists
                    if (Files.exists(savePath)) {
                        String localMd5 = calculateMD5(savePath);
                        // Skip download if the MD5 checksum matches
                        if (localMd5 != null && localMd5.equalsIgnoreCase(expectedMd5)) {
                            continue;
                        }
                    }

                    // Download the file if it doesn't exist or checksum mismatches
                    downloadFile(fileUrl, savePath, fileName);
                }
            }
        } catch (Exception e) {
            // Any exception here stops processing the remaining modules without setting a status
            // code.
            e.printStackTrace();
        }
    }

    private static JsonObject fetchJson(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            // The reader is closed by try-with-resources; a body that is not a JSON object makes
            // Gson throw, which is not caught here and reaches the caller's catch.
            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
                return new Gson().fromJson(reader, JsonObject.class);
            }
        } catch (IOException e) {
           nextguard_activeclient.IsInstanceValid = 101;
            return null;
        }
    }

    /**
     * Creates missing parent directories, then overwrites savePath with the response body.
     */
    private static void downloadFile(String fileUrl, Path savePath, String fileName) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Create parent directories if they don't exist
            Files.createDirectories(savePath.getParent());
            LOGGER.warn("Downloading file.");
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, savePath, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Successfully downloaded file.");
// Code 13 marks that a file had to be fetched; only names listed in FileExceptions avoid it.
if (!FileExceptions.contains(fileName)) {
    nextguard_activeclient.IsInstanceValid = 13;
}else {LOGGER.info("Canceled, file is an exception.");}
            }
        } catch (IOException e) {
         nextguard_activeclient.IsInstanceValid = 9;
         FancyPrint.print("9","Failed to download file: "+e);
            e.printStackTrace();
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
}
