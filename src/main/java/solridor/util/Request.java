package solridor.util;

import com.google.gson.Gson;

import solridor.model.TokenDto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Cliente REST del backend que usan los servicios.
 *
 * <p>La URL es {@code urlBase} (de {@link Parametros}) + el recurso, más una ruta con plantillas
 * ({@code "/{id}"}) que se llenan con un mapa, o más query params. Las partes se unen como texto,
 * así que una doble barra ({@code "caja/sucursalEmisor/" + "/{id}"}) llega tal cual al servidor.</p>
 *
 * <p>Cada llamada lleva Content-Type / Accept JSON y, si hay sesión, {@code Authorization: Bearer}
 * con el "Token" de AppContext. Cuando una respuesta trae el header {@code Token} (el ingreso),
 * se guarda como el "Token" de la sesión.</p>
 */
public final class Request {

    /** URL base del backend, terminada en "/". */
    public String urlBase = Parametros.getUrlBase();

    private final Client client;

    private Invocation.Builder builder;

    private WebTarget webTarget;

    private Response response;

    private boolean responseClosed;

    static {
        SslConfiguration.init();
    }

    public Request() {
        client = SslConfiguration.sharedClient();
    }

    public Request(String target) {
        this();
        webTarget = client.target(urlBase + target);
        builder = createBuilder();
    }

    /**
     * Recurso {@code target} + {@code parametros}; las plantillas {@code {nombre}} de ambos se llenan
     * con {@code valores} (codificados como segmento de ruta).
     */
    public Request(String target, String parametros, Map<String, Object> valores) {
        this();
        Map<String, Object> textos = new HashMap<>();
        valores.forEach((clave, valor) -> textos.put(clave, String.valueOf(valor)));
        webTarget = client.target(urlBase + target + parametros).resolveTemplates(textos);
        builder = createBuilder();
    }

    /** Recurso {@code target} con query params; un valor List da el parámetro repetido. */
    public Request(String target, Map<String, Object> queryParams) {
        this();
        webTarget = client.target(urlBase + target);
        queryParams.forEach((clave, valor) -> {
            if (valor instanceof List) {
                for (Object item : (List<?>) valor) {
                    webTarget = webTarget.queryParam(clave, item);
                }
            } else {
                webTarget = webTarget.queryParam(clave, valor);
            }
        });
        builder = createBuilder();
    }

    private Invocation.Builder createBuilder() {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.add("Content-Type", "application/json; charset=UTF-8");
        headers.add("Accept", MediaType.APPLICATION_JSON);
        TokenDto token = (TokenDto) AppContext.getInstance().get("Token");
        if (token != null) {
            headers.add("Authorization", "Bearer " + token.getToken());
        }
        return webTarget.request().headers(headers);
    }

    /** Pone el header {@code nombre} con este valor, en lugar del que tuviera (el Authorization del ingreso). */
    public void setHeader(String nombre, String valor) {
        builder.header(nombre, null).header(nombre, valor);
    }

    public void get() {
        recibir(builder.get());
    }

    public void post(Object object) {
        recibir(builder.post(cuerpo(object)));
    }

    public void put(Object object) {
        recibir(builder.put(cuerpo(object)));
    }

    /**
     * El cuerpo JSON; MOXy no escribe un Map (p. ej. {@code put(new HashMap<>())}), se escribe con Gson, y una lista
     * se envía como arreglo de su tipo de elementos.
     */
    private Entity<?> cuerpo(Object object) {
        if (object instanceof List) {
            List<?> lista = (List<?>) object;
            object = lista.isEmpty() ? "[]" : lista.toArray((Object[]) java.lang.reflect.Array.newInstance(lista.get(0).getClass(), 0));
        }
        return Entity.entity(object instanceof Map ? new Gson().toJson(object) : object, MediaType.APPLICATION_JSON);
    }

    public void delete() {
        recibir(builder.delete());
    }

    /** Guarda la respuesta y, si trae el header "Token", la sesión que abre. */
    private void recibir(Response respuesta) {
        response = respuesta;
        String token = response.getHeaderString("Token");
        if (token != null) {
            AppContext.getInstance().set("Token", new TokenDto(token));
        }
    }

    public int getStatus() {
        return response.getStatus();
    }

    /** true si el status es 4xx o 5xx. */
    public boolean isError() {
        return getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /** El cuerpo de una respuesta con error, como texto. */
    public String getError() {
        return readEntity(String.class);
    }

    /**
     * Lee el cuerpo como {@code clazz}. Un {@link InputStream} (reportes JasperPrint) se entrega
     * con los bytes ya leídos.
     */
    public <T> T readEntity(Class<T> clazz) {
        try {
            if (clazz == InputStream.class) {
                byte[] data = response.readEntity(byte[].class);
                return clazz.cast(new ByteArrayInputStream(data == null ? new byte[0] : data));
            }
            return response.readEntity(clazz);
        } finally {
            closeResponse();
        }
    }

    public <T> T readEntity(GenericType<T> genericType) {
        try {
            if (genericType.getType() instanceof ParameterizedType && !Collection.class.isAssignableFrom(genericType.getRawType())) {
                // MOXy no conoce el tipo de los elementos de una clase genérica (PageResponse<T>): se lee con Gson
                return new Gson().fromJson(response.readEntity(String.class), genericType.getType());
            }
            return response.readEntity(genericType);
        } finally {
            closeResponse();
        }
    }

    private void closeResponse() {
        if (responseClosed) {
            return;
        }
        responseClosed = true;
        try {
            response.close();
        } catch (Exception ignored) {

        }
    }
}
