package solridor.util;

import com.google.gson.Gson;

import solridor.model.TokenDto;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.uri.UriComponent;

/**
 * Cliente REST del backend que usan los servicios: una {@link ExternalRequest} sobre {@code urlBase}.
 *
 * <p>La URL es {@code urlBase} (de {@link Parametros}) + el recurso, más una ruta con plantillas
 * ({@code "/{id}"}) que se llenan con un mapa, o más query params. Las partes se unen como texto,
 * así que una doble barra ({@code "caja/sucursalEmisor/" + "/{id}"}) llega tal cual al servidor.
 * Cuando una respuesta trae el header {@code Token} (el ingreso), se guarda como el "Token" de la sesión.</p>
 */
public final class Request {

    /** URL base del backend, terminada en "/". */
    public String urlBase = Parametros.getUrlBase();

    private ExternalRequest request;

    public Request() {
    }

    public Request(String target) {
        request = new ExternalRequest(urlBase + target, "");
    }

    /**
     * Recurso {@code target} + {@code parametros}; las plantillas {@code {nombre}} de ambos se llenan
     * con {@code valores} (codificados como segmento de ruta).
     */
    public Request(String target, String parametros, Map<String, Object> valores) {
        String url = urlBase + target + parametros;
        for (Map.Entry<String, Object> valor : valores.entrySet()) {
            url = url.replace("{" + valor.getKey() + "}",
                    UriComponent.encode(String.valueOf(valor.getValue()), UriComponent.Type.PATH_SEGMENT));
        }
        request = new ExternalRequest(url, "");
    }

    /** Recurso {@code target} con query params; un valor List da el parámetro repetido. */
    public Request(String target, Map<String, Object> queryParams) {
        this(target);
        request.addQueryParams(queryParams);
    }

    /** Pone el header {@code nombre} con este valor, en lugar del que tuviera (el Authorization del ingreso). */
    public void setHeader(String nombre, String valor) {
        request.setHeader(nombre, valor);
    }

    public void get() {
        request.get();
        guardarToken();
    }

    public void post(Object object) {
        request.post(cuerpo(object));
        guardarToken();
    }

    public void put(Object object) {
        request.put(cuerpo(object));
        guardarToken();
    }

    public void delete() {
        request.delete();
        guardarToken();
    }

    /**
     * El cuerpo JSON; MOXy no escribe un Map (p. ej. {@code put(new HashMap<>())}), se escribe con Gson, y una lista
     * se envía como arreglo de su tipo de elementos.
     */
    private Object cuerpo(Object object) {
        if (object instanceof List) {
            List<?> lista = (List<?>) object;
            return lista.isEmpty() ? "[]" : lista.toArray((Object[]) Array.newInstance(lista.get(0).getClass(), 0));
        }
        return object instanceof Map ? new Gson().toJson(object) : object;
    }

    /** Si la respuesta trae el header "Token" (el ingreso), es la sesión que abre. */
    private void guardarToken() {
        String token = request.getHeader("Token");
        if (token != null) {
            AppContext.getInstance().set("Token", new TokenDto(token));
        }
    }

    public int getStatus() {
        return request.getStatus();
    }

    public boolean isError() {
        return request.isError();
    }

    /** El cuerpo de una respuesta con error, como texto. */
    public String getError() {
        return request.getErrorMessage();
    }

    public <T> T readEntity(Class<T> clazz) {
        return request.readEntity(clazz);
    }

    public <T> T readEntity(GenericType<T> genericType) {
        if (genericType.getType() instanceof ParameterizedType && !Collection.class.isAssignableFrom(genericType.getRawType())) {
            // MOXy no conoce el tipo de los elementos de una clase genérica (PageResponse<T>): se lee con Gson
            return new Gson().fromJson(request.readEntity(String.class), genericType.getType());
        }
        return request.readEntity(genericType);
    }
}
