/*
 * Queries voucher records on the REST backend in three ways: by branch with a type and a single
 * date, by branch with a type and a date range, or by branch with a reception date range. Each
 * result is a decoded list wrapped in a Respuesta labelled Comprobantes. These three list methods
 * share one flow: build a Request from a path template and parameter map, call get, check isError,
 * then read the body. A fourth method asks a different resource for a status number and returns a
 * bare Integer rather than a Respuesta.
 */
package solridor.service;

import solridor.model.ComprobanteHaciendaDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ComprobanteHaciendaService {

    /**
     * idSucursal is stored under key id to match the {id} placeholder, so the template
     * /{id}/{tipo}/{fecha} takes the branch, the type and one date in that order.
     */
    public Respuesta getComprobanteHaciendaIdSucursal(Integer idSucursal, String tipo, String fecha) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", idSucursal);
            parametros.put("tipo", tipo);
            parametros.put("fecha", fecha);

            Request request = new Request("ComprobanteHacienda/comprobanteHaciendaIdSucursal", "/{id}/{tipo}/{fecha}", parametros);
            request.get();

            // A 404 is reported as a connection failure; any other error status passes the
            // server's body text as the message instead.
            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                // Decoded through an anonymous GenericType so the list keeps
                // ComprobanteHaciendaDto as its element type despite erasure.
                List<ComprobanteHaciendaDto> lista = request.readEntity(new GenericType<List<ComprobanteHaciendaDto>>() {
                });

                return new Respuesta(
                        true,
                        "",
                        "",
                        "Comprobantes",
                        lista
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteHaciendaService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(
                    false,
                    "Error obteniendo la información de los comprobantes.",
                    "getComprobanteHaciendaIdSucursal " + ex.getMessage()
            );
        }
    }

    /**
     * Same flow as the single-date query, but the template takes two dates, so the backend
     * receives a range bounded by fechaIni and fechaFin on a separate resource path.
     */
    public Respuesta getComprobanteHaciendaFechas(Integer idSucursal, String tipo, String fechaIni, String fechaFin) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", idSucursal);
            parametros.put("tipo", tipo);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);

            Request request = new Request("ComprobanteHacienda/comprobanteHaciendaFechas", "/{id}/{tipo}/{fechaIni}/{fechaFin}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                List<ComprobanteHaciendaDto> lista = request.readEntity(new GenericType<List<ComprobanteHaciendaDto>>() {
                });

                return new Respuesta(
                        true,
                        "",
                        "",
                        "Comprobantes",
                        lista
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteHaciendaService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(
                    false,
                    "Error obteniendo la información de los comprobantes.",
                    "getComprobanteHaciendaIdSucursal " + ex.getMessage()
            );
        }
    }

    /**
     * Drops the type segment entirely: only the branch and the two dates go into
     * /{id}/{fechaIni}/{fechaFin}, on the reception-dates resource.
     */
    public Respuesta getComprobanteHaciendaRecepcion(Integer idSucursal, String fechaIni, String fechaFin) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", idSucursal);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);

            Request request = new Request("ComprobanteHacienda/comprobanteHaciendaRecepcionFechas", "/{id}/{fechaIni}/{fechaFin}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                List<ComprobanteHaciendaDto> lista = request.readEntity(new GenericType<List<ComprobanteHaciendaDto>>() {
                });

                return new Respuesta(
                        true,
                        "",
                        "",
                        "Comprobantes",
                        lista
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteHaciendaService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(
                    false,
                    "Error obteniendo la información de los comprobantes.",
                    "getComprobanteHaciendaIdSucursal " + ex.getMessage()
            );
        }
    }

    /**
     * Returns a plain Integer instead of a Respuesta: the number read from the response body, or 0
     * when an exception is thrown, because the empty catch leaves the initial value in place.
     */
    public Integer getVerificarEstadoComp(Integer idEmisor, Integer idSucursal) {
        Integer response = 0;
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("idSucursal", idSucursal);

            // Unlike the other queries, this uses the Comprobante resource rather than
            // ComprobanteHacienda, with emitter and branch filling the two placeholders.
            Request request = new Request("Comprobante/estadocomprobante", "/{idEmisor}/{idSucursal}", parametros);
            request.get();

            if (request.isError()) {
                response = 0;
            }

            return response = request.readEntity(Integer.class);

        } catch (Exception ex) {
        }
        return response;
    }
}
