package solridor.util;

import solridor.model.TokenDto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Cliente HTTP reutilizable para las llamadas hacia los microservicios REST.
 *
 * <p>Cada instancia representa una petición concreta. El target se define con la URL base y
 * la ruta del recurso; opcionalmente se añaden query params y headers antes de ejecutar la
 * llamada.</p>
 *
 * <p>La llamada se ejecuta con {@code get()}, {@code post(Object)},
 * {@code put(Object)} o {@code delete()}.</p>
 *
 * <p>Los headers Content-Type / Accept / Authorization (token desde AppContext)
 * se arman de forma homogénea en cada request.</p>
 */
public final class ExternalRequest {

    private final Client client;

    private Invocation.Builder builder;

    private WebTarget webTarget;

    private Response response;

    private boolean responseClosed;

    private Future<Response> responseFuture;

    /** Headers extra aplicados al builder, para volver a aplicarlos si se reconstruye. */
    private final List<Consumer<Invocation.Builder>> headerOps = new ArrayList<>();

    /** Inicializa SslConfiguration antes de crear el Client. */
    static {
        SslConfiguration.init();
    }

    public ExternalRequest() {
        // The Client is shared across instances. This class never closes it and only closes the
        // Response.
        client = SslConfiguration.sharedClient();
    }

    /**
     * Crea la petición apuntando a la ruta {@code target} sobre {@code urlBase}.
     */
    public ExternalRequest(String urlBase, String target) {
        this();
        setTarget(urlBase, target);
    }

    /** Define el target del request y construye el builder (path + headers de token/content-type). */
    public void setTarget(String urlBase, String target) {
        webTarget = client.target(urlBase).path(target);
        builder = createBuilder();
    }

    /** Construye el builder con path acumulado, query params, Content-Type, Accept y Authorization. */
    private Invocation.Builder createBuilder() {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.add("Content-Type", "application/json; charset=UTF-8");
        // The token is read when the builder is created. If a token is stored in AppContext later,
        // it is only sent after the builder is rebuilt. With no token, no Authorization header is
        // sent.
        TokenDto token = (TokenDto) AppContext.getInstance().get("Token");
        if (token != null) {
            headers.add("Authorization", "Bearer " + token.getToken());
        }
        // request(APPLICATION_JSON) sets the Accept header.
        return webTarget.request(MediaType.APPLICATION_JSON).headers(headers);
    }

    /**
     * Agrega headers extra a la petición.
     */
    public void addHeaders(Map<String, Object> headers) {
        headers.forEach((key, value) -> {
            builder.header(key, value);
            headerOps.add(b -> b.header(key, value));
        });
    }

    /**
     * Pone el header {@code nombre} con este valor, en lugar del que tuviera.
     */
    public void setHeader(String nombre, String valor) {
        // In JAX-RS, a null value removes every value of that header. Setting the new value
        // afterwards therefore replaces the old one instead of adding a second one.
        builder.header(nombre, null).header(nombre, valor);
        headerOps.add(b -> b.header(nombre, null).header(nombre, valor));
    }

    /**
     * Valor del header {@code nombre} de la respuesta, o null.
     */
    public String getHeader(String nombre) {
        // This reads the last synchronous response, so get, post, put or delete must have run
        // first. It does not see the result of getAsync.
        return response.getHeaderString(nombre);
    }

    /**
     * Agrega query params a la URL ya definida. Soporta valores simples o listas.
     */
    public void addQueryParams(Map<String, Object> queryParams) {
        queryParams.forEach((key, value) -> {
            // Each list item becomes a repeated parameter, e.g. {"id": [1, 2]} gives ?id=1&id=2.
            // An empty list adds nothing.
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    webTarget = webTarget.queryParam(key, item);
                }
            } else {
                webTarget = webTarget.queryParam(key, value);
            }
        });
        // WebTarget is immutable and queryParam returns a new target. The old builder still points
        // at the URL without the params, so it must be rebuilt.
        builder = createBuilder();
        // The headers are replayed in their original order, so a later setHeader still wins over
        // an earlier value.
        headerOps.forEach(op -> op.accept(builder));
    }

    /**
     * Realiza una petición GET.
     */
    public void get() {
        response = builder.get();
    }

    /**
     * Realiza una petición GET asíncrona. El futuro queda en {@code responseFuture}
     * y se consume desde {@link #getStatusAsync()} (bloquea hasta terminar).
     */
    public void getAsync() {
        // Only responseFuture is set here. The response field keeps the last synchronous response.
        responseFuture = builder.async().get();
    }

    /**
     * Realiza una petición POST con el objeto {@code object} como cuerpo (JSON).
     *
     * @param object Objeto a enviar.
     */
    public void post(Object object) {
        response = builder.post(Entity.entity(object, MediaType.APPLICATION_JSON));
    }

    /**
     * Realiza una petición PUT con el objeto {@code object} como cuerpo (JSON).
     *
     * @param object Objeto a enviar.
     */
    public void put(Object object) {
        response = builder.put(Entity.entity(object, MediaType.APPLICATION_JSON));
    }

    /**
     * Realiza una petición DELETE.
     */
    public void delete() {
        response = builder.delete();
    }

    /**
     * Resultado de realizar una petición.
     *
     * @return El estado en formato entero.
     */
    public int getStatus() {
        return response.getStatus();
    }

    /**
     * Resultado de la petición asíncrona. Bloquea hasta terminar y retorna el status.
     *
     * @return El estado en formato entero.
     * @throws InterruptedException Si el hilo se interrumpe esperando el response.
     * @throws ExecutionException   Si el servicio falla durante la ejecución.
     */
    public int getStatusAsync() throws InterruptedException, ExecutionException {
        return responseFuture.get().getStatus();
    }

    /**
     * Indica si la respuesta del servicio es un error según el status HTTP.
     *
     * @return true si la respuesta es 4xx (cliente) o 5xx (servidor).
     */
    public boolean isError() {
        // The threshold is 400, so 1xx to 3xx count as success.
        return getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * Lee el cuerpo de una respuesta con error. Solo tiene sentido cuando {@link #isError()}
     * es true. El cuerpo se lee como {@link String}.
     *
     * @return El texto del cuerpo, o null si la respuesta no es un error.
     */
    public String getErrorMessage() {
        // A non-error response is left open, so it can still be read with readEntity.
        if (!isError()) {
            return null;
        }
        try {
            return response.readEntity(String.class);
        } finally {
            // The response is closed after reading, so it cannot be read again.
            closeResponse(response);
        }
    }

    /**
     * Procesa el body del response y lo convierte a un objeto Java.
     *
     * @param <T>   Explicita el tipo de dato.
     * @param clazz Tipo de dato al que se convierte la entidad.
     * @return El objeto recuperado en la respuesta.
     */
    public <T> T readEntity(Class<T> clazz) {
        try {
            if (clazz == InputStream.class) {
                // The body is copied fully into memory so the returned stream stays readable after
                // the response is closed in the finally block. A null body gives an empty stream.
                byte[] data = response.readEntity(byte[].class);
                return clazz.cast(new ByteArrayInputStream(data == null ? new byte[0] : data));
            }
            return response.readEntity(clazz);
        } finally {
            closeResponse(response);
        }
    }

    /**
     * Procesa el body del response para tipos genéricos (ej. {@code List<FacturaDto>}).
     *
     * @param <T>         Explicita el tipo de dato.
     * @param genericType Tipo genérico al que se convierte la entidad.
     * @return El objeto recuperado en la respuesta.
     */
    public <T> T readEntity(GenericType<T> genericType) {
        try {
            return response.readEntity(genericType);
        } finally {
            closeResponse(response);
        }
    }

    private void closeResponse(Response toClose) {
        // The flag makes repeated reads close the response at most once.
        if (toClose == null || responseClosed) {
            return;
        }
        responseClosed = true;
        try {
            // Exceptions from close are swallowed so they don't replace the read result or the
            // exception thrown in the try block.
            toClose.close();
        } catch (Exception ignored) {

        }
    }
}
