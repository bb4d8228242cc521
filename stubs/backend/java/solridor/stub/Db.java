/*
 * STAND-IN storage of the backend stand-in: in-memory tables, each loaded on first use from
 * stubs/backend/data/<table>.json (a JSON array of solridor.model objects).
 */
package solridor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public final class Db {

    private static final Map<String, List<?>> TABLES = new HashMap<>();
    private static final Map<String, AtomicInteger> IDS = new HashMap<>();

    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
                @Override
                public void write(JsonWriter out, LocalDateTime value) throws IOException {
                    if (value == null) out.nullValue(); else out.value(value.toString());
                }

                @Override
                public LocalDateTime read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
                    return LocalDateTime.parse(in.nextString());
                }
            })
            .registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
                @Override
                public void write(JsonWriter out, LocalDate value) throws IOException {
                    if (value == null) out.nullValue(); else out.value(value.toString());
                }

                @Override
                public LocalDate read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
                    return LocalDate.parse(in.nextString());
                }
            })
            .create();

    private Db() {
    }

    /** The table {@code name}: a live, mutable list, loaded from data/<name>.json the first time (empty if there is no file). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> List<T> list(String name, Class<T> type) {
        return (List<T>) TABLES.computeIfAbsent(name, n -> {
            List<T> rows = new ArrayList<>();
            InputStream in = Db.class.getResourceAsStream("/backend/" + n + ".json");
            if (in != null) {
                for (Object row : GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        (Class<Object[]>) java.lang.reflect.Array.newInstance(type, 0).getClass())) {
                    rows.add((T) row);
                }
            }
            return rows;
        });
    }

    /** Next id of a table: ids in the data files stay below 1000. */
    public static synchronized int nextId(String name) {
        return IDS.computeIfAbsent(name, n -> new AtomicInteger(1000)).incrementAndGet();
    }

    /** A deep copy through JSON, so that a reply never shares state with the stored row. */
    public static <T> T copy(Object source, Class<T> type) {
        return GSON.fromJson(GSON.toJson(source), type);
    }

    /** An error reply as the client reads it: short Spanish plain text, never 404 (the client shows 404 as "no connection"). */
    public static WebApplicationException error(String mensaje) {
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(mensaje).type(MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).build());
    }
}
