/*
 * Looks up a taxpayer by identification number and maps every outcome to a Respuesta. Errors carry
 * "HTTP" plus the status as detail. Their message is chosen by resolveErrorMessage, which prefers
 * a "message" field in the proxy's JSON body, then fixed texts for throttling or unavailability,
 * then the raw body. Exceptions are written both to java.util.logging and to AppFileLogger.
 */
package solridor.service;

import solridor.model.Customer;
import solridor.util.AppFileLogger;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cliente REST del proxy de consulta de contribuyentes.
 *
 * <p>Endpoint: {@code GET /api/v1/hacienda/contribuyente?identificacion={ident}}.
 */
public class CustomerService {

    private static final String TARGET = "api/v1/hacienda/contribuyente";

    public Respuesta getCustomer(String identificacion) {

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("identificacion", identificacion);

            // The identification number travels in the parameter map, which this overload pairs
            // with the target without a path template.
            Request request = new Request(TARGET, params);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        resolveErrorMessage(request),
                        "HTTP " + request.getStatus());
            }

            Customer customer = request.readEntity(Customer.class);
            return new Respuesta(
                    true,
                    "",
                    "",
                    ESTADO.OK.VALUE(),
                    customer);
        } catch (Exception ex) {
            Logger.getLogger(CustomerService.class.getName())
                    .log(Level.SEVERE, "Error obteniendo datos del contribuyente.", ex);
            // The same exception is also recorded through AppFileLogger, in addition to the JDK
            // logger above.
            AppFileLogger.severe("CustomerService", "getCustomer " + ex.getMessage(), ex);
            return new Respuesta(
                    false,
                    "Error consultando datos del contribuyente.",
                    "getCustomer " + ex.getMessage());
        }
    }

    /**
     * Picks the user message by priority. A 404 returns the fixed no-connection text without
     * reading the body. After that come a proxy "message" field, then the fixed texts for 429 and
     * for 502/503, then the raw body, then a generic text. For example, a 503 with body
     * {"message":"Timeout"} yields "Timeout", and a 503 with an empty body yields the fixed
     * unavailability text.
     */
    private String resolveErrorMessage(Request request) {
        int status = request.getStatus();
        if (status == 404) {
            return "No se pudo establecer conexión con el servidor.";
        }

        String body = null;
        // A body that cannot be read is treated as absent (null), so the status-based and generic
        // fallbacks still apply.
        try {
            body = request.readEntity(String.class);
        } catch (Exception ignored) {
        }

        String message = extractProxyMessage(body);
        if (message != null && !message.isEmpty()) {
            return message;
        }

        if (status == 429) {
            return "Demasiadas consultas a Hacienda. Intente de nuevo en unos segundos.";
        }
        if (status == 502 || status == 503) {
            return "El servicio de Hacienda no está disponible temporalmente. Intente más tarde.";
        }
        return body != null && !body.isEmpty() ? body : "Error consultando datos del contribuyente.";
    }

    /**
     * Pulls out the first "message" string by plain text search rather than a JSON parser. For
     * {"message":"Cedula invalida"}, it finds the colon after the marker and then the next two
     * double quotes, and returns Cedula invalida. The value ends at the next double quote,
     * whatever it is.
     */
    private String extractProxyMessage(String body) {
        if (body == null) {
            return null;
        }
        // Parser minimalista: buscar el campo "message" en el JSON devuelto por el proxy.
        String marker = "\"message\"";
        int idx = body.indexOf(marker);
        if (idx < 0) {
            return null;
        }
        int colon = body.indexOf(':', idx + marker.length());
        int startQuote = body.indexOf('"', colon + 1);
        int endQuote = body.indexOf('"', startQuote + 1);
        // If no opening or closing quote follows the marker, for example when "message" holds a
        // number, the result is null and the caller falls back.
        if (startQuote < 0 || endQuote < 0) {
            return null;
        }
        return body.substring(startQuote + 1, endQuote);
    }
}
