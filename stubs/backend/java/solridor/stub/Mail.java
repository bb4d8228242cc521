/*
 * STAND-IN for the backend's mail service: each message it would send is written into the outbox folder
 * (system property backend.outbox, default target/outbox): one folder per message with message.txt and the attachments.
 */
package solridor.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class Mail {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private Mail() {
    }

    public static Path outbox() {
        return Paths.get(System.getProperty("backend.outbox", "target/outbox")).toAbsolutePath();
    }

    /** Writes one message; answers its folder. */
    public static Path send(String to, String subject, String body, Map<String, byte[]> attachments) {
        try {
            Path dir = outbox().resolve(System.currentTimeMillis() + "-" + COUNT.incrementAndGet());
            Files.createDirectories(dir);
            String text = "To: " + to + "\nSubject: " + subject + "\nAttachments: " + String.join(", ", attachments.keySet())
                    + "\n\n" + body + "\n";
            Files.write(dir.resolve("message.txt"), text.getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
                Files.write(dir.resolve(attachment.getKey()), attachment.getValue());
            }
            return dir;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
