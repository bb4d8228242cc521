/*
 * Sends purchase-voucher operations to a REST backend through Request and turns each reply into a
 * Respuesta. Every method follows the same order: build a Request for a resource path (optionally
 * with a path template and a parameter map), call post or get, check isError, and only then read
 * the entity. An error status of 404 becomes a fixed connection message. Any other error passes
 * the server's body text through as the message. A thrown exception is logged and reported as a
 * failed Respuesta instead of escaping to the caller.
 */
package solridor.service;

import solridor.model.ComprobanteCompraDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteResumenDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ComprobanteCompraService {

    /**
     * Posts the DTO and returns no payload on success, since the reply body is never read here;
     * callers only learn whether the save went through.
     */
    public Respuesta saveComprobante(ComprobanteCompraDto comprobante) {
        try {
            Request request = new Request("ComprobanteCompra/comprobanteElectronico");
            request.post(comprobante);

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                return new Respuesta(
                        true,
                        "",
                        "",
                        ESTADO.OK.VALUE(),
                        ""
                );
            }

        } catch (Exception ex) {
            // The catch covers failures while building the request, sending it or reading an error
            // body, logs them at SEVERE and prefixes the method name to the detail text.
            Logger.getLogger(ComprobanteCompraService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(
                    false,
                    "Error guardando el comprobante electronico.",
                    "saveComprobante " + ex.getMessage()
            );
        }
    }

    /**
     * The map key clave matches the {clave} placeholder of the path template. On success the body
     * is decoded into a single ComprobanteCompraDto and returned alongside the label
     * ComprobanteElectronico.
     */
    public Respuesta getComprobanteClave(String clave) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("clave", clave);

            Request request = new Request("ComprobanteCompra/comprobanteclave", "/{clave}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                ComprobanteCompraDto com = (ComprobanteCompraDto) request.readEntity(ComprobanteCompraDto.class);
                return new Respuesta(
                        true,
                        "",
                        "",
                        "ComprobanteElectronico",
                        com
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error obteniendo el comprobante con la clave [" + clave + "]", ex);
            return new Respuesta(
                    false, "Error obteniendo el comprobante con la clave [" + clave + "]", "getComprobanteClave " + ex.getMessage()
            );
        }
    }

    /**
     * The map keys are the placeholder names rather than the Java parameter names: inicio is
     * stored as fechaIni and fin as fechaFin, to match {fechaIni} and {fechaFin} in the template.
     */
    public Respuesta getComprobanteFiltro(Integer idSucursal, String inicio, String fin, String tipo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("fechaIni", inicio);
            parametros.put("fechaFin", fin);
            parametros.put("tipo", tipo);

            Request request = new Request("ComprobanteCompra/comprobantesFiltro", "/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                // The anonymous GenericType subclass keeps the List element type at runtime, which
                // List.class alone could not, so the body decodes as ComprobanteResumenDto items.
                List<ComprobanteResumenDto> lista = request.readEntity(new GenericType<List<ComprobanteResumenDto>>() {
                });

                return new Respuesta(
                        true,
                        "",
                        "",
                        ESTADO.OK.VALUE(),
                        lista
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteCompraService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(
                    false,
                    "Error obteniendo los comprobantes",
                    "getComprobanteFiltro " + ex.getMessage()
            );
        }
    }
}
