package ixrovio.NextGuardCore;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FancyPrint {
    private static final Logger LOGGER = LogManager.getLogger("NextGuard");
    private static final String FRAME = "=".repeat(60);

    // Writes the message to the log framed and tagged; a numeric code is an error, "INFO" is information.
    public static void print(String code, String message) {
        boolean info = "INFO".equals(code);
        Level level = info ? Level.INFO : Level.ERROR;
        LOGGER.log(level, FRAME);
        LOGGER.log(level, "[NextGuard] [" + (info ? "INFO" : "Error " + code) + "] " + message);
        LOGGER.log(level, FRAME);
    }
}
