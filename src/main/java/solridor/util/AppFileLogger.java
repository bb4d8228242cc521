/*
 * Appends timestamped lines to logs/solridor.log under the working directory. Each call creates
 * the folder if it is missing, then opens, appends to and closes the file. Input and output errors
 * are swallowed, so logging never throws into its callers.
 */
package solridor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public final class AppFileLogger {

    private static final String LOG_DIR = "logs";
    private static final String LOG_FILE = "solridor.log";

    private AppFileLogger() {
    }

    public static void info(String source, String message) {
        write(Level.INFO, source, message, null);
    }

    public static void warning(String source, String message) {
        write(Level.WARNING, source, message, null);
    }

    public static void severe(String source, String message, Throwable error) {
        write(Level.SEVERE, source, message, error);
    }

    /**
     * Resolves the same relative path that write uses, against the current working directory.
     */
    public static Path getLogFilePath() {
        return Paths.get(LOG_DIR, LOG_FILE).toAbsolutePath();
    }

    private static void write(Level level, String source, String message, Throwable error) {
        try {
            Path logDir = Paths.get(LOG_DIR);
            Files.createDirectories(logDir);
            Path logPath = logDir.resolve(LOG_FILE);
            // A fresh formatter on each call, since SimpleDateFormat is not thread-safe.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Line shape: "timestamp [LEVEL] source: message".
            StringBuilder line = new StringBuilder()
                    .append(timestamp)
                    .append(" [")
                    .append(level.getName())
                    .append("] ")
                    .append(source)
                    .append(": ")
                    .append(message);
            // A stack trace goes on the following lines and already ends with a line break.
            if (error != null) {
                StringWriter sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                line.append(System.lineSeparator()).append(sw.toString());
            } else {
                line.append(System.lineSeparator());
            }
            // CREATE with APPEND adds to an existing file or starts a new one.
            Files.write(logPath, line.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
