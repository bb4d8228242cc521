/*
 * Sends reception-voucher operations to the REST backend: saving one, listing them by emitter,
 * listing expense summaries over a date range, listing those not yet accepted, and accepting or
 * rejecting one by id. Every method builds a Request, issues post, get or put, checks isError, and
 * only then reads the body, so a success entity is never decoded from an error reply. Exceptions
 * are logged and turned into a failed Respuesta whose detail text starts with a method or class
 * name.
 */
package solridor.service;

import solridor.model.ComprobanteRecepcionDto;
import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ComprobanteRecepcionService {

    /**
     * Unlike the purchase save, the reply body is read back as a ComprobanteRecepcionDto and
     * returned as the payload, so callers get the server's version of the saved record.
     */
    public Respuesta saveComprobanteRecepcion(ComprobanteRecepcionDto comprobante) {
        try {
            Request request = new Request("ComprobanteRecepcion/comprobanteRecepcion");
            request.post(comprobante);

            // 404 becomes a fixed connection message; other error statuses pass the server's own
            // body text to the caller.
            if (request.isError()) {
                return new Respuesta(
                        Boolean.FALSE,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                ComprobanteRecepcionDto comprobanteDto = request.readEntity(ComprobanteRecepcionDto.class);
                return new Respuesta(
                        Boolean.TRUE,
                        "",
                        "",
                        ESTADO.OK.VALUE(),
                        comprobanteDto
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante.", ex);
            return new Respuesta(
                    Boolean.FALSE,
                    "Error guardando el comprobante.",
                    "ComprobanteRecepcionService " + ex.getMessage()
            );
        }
    }

    /**
     * The single key idEmisor fills the {idEmisor} segment. A successful call returns success with
     * whatever list the server sent, empty included.
     */
    public Respuesta getComprobantesRecepcionIdEmisor(Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);

            Request request = new Request("ComprobanteRecepcion/comprobanteRecepcionIdEmisor", "/{idEmisor}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                // The anonymous GenericType subclass carries List<ComprobanteRecepcionDto> past
                // type erasure so the body decodes into typed items.
                List<ComprobanteRecepcionDto> lista = request.readEntity(new GenericType<List<ComprobanteRecepcionDto>>() {
                });

                return new Respuesta(
                        Boolean.TRUE,
                        "",
                        "",
                        ESTADO.OK.VALUE(),
                        lista
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(
                    Boolean.FALSE,
                    "Error obteniendo la información de los comprobantes.",
                    "getComprobanteRecepcionIdEmisor " + ex.getMessage()
            );
        }
    }

    /**
     * Targets the gastos resource with an emitter and a date range, and decodes summary records
     * (ComprobanteRecepcionResumenDto) rather than full DTOs.
     */
    public Respuesta getGastosEmisor(Integer idEmisor, String fechaIni, String fechaFin) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("fechaIni", fechaIni);
            parametros.put("fechaFin", fechaFin);

            Request request = new Request("ComprobanteRecepcion/gastos", "/{idEmisor}/{fechaIni}/{fechaFin}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                List<ComprobanteRecepcionResumenDto> lista = request.readEntity(new GenericType<List<ComprobanteRecepcionResumenDto>>() {
                });

                return new Respuesta(
                        Boolean.TRUE,
                        "",
                        "",
                        ESTADO.OK.VALUE(),
                        lista
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(
                    Boolean.FALSE,
                    "Error obteniendo la información de los comprobantes.",
                    "getComprobanteRecepcionIdEmisor " + ex.getMessage()
            );
        }
    }

    /**
     * Lists by emitter from the noAceptados resource; the items are full DTOs, as in the plain
     * emitter listing.
     */
    public Respuesta getNoAceptados(Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);

            Request request = new Request("ComprobanteRecepcion/noAceptados", "/{idEmisor}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                List<ComprobanteRecepcionDto> lista = request.readEntity(new GenericType<List<ComprobanteRecepcionDto>>() {
                });

                return new Respuesta(
                        Boolean.TRUE,
                        "",
                        "",
                        ESTADO.OK.VALUE(),
                        lista
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error obteniendo comprobantes no aceptados", ex);
            return new Respuesta(
                    false,
                    "Error obteniendo los comprobantes del correo.",
                    "getNoAceptados " + ex.getMessage()
            );
        }
    }

    /**
     * Accept and reject share the base path ComprobanteRecepcion and differ only in the last
     * segment, so with idComprobante 15 the template /{id}/aceptar is filled with 15 under key id.
     */
    public Respuesta aceptarNoAceptado(Integer idComprobante) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", idComprobante);

            Request request = new Request("ComprobanteRecepcion", "/{id}/aceptar", parametros);
            // put takes a body argument, so an empty map is sent; the action itself is named by
            // the path.
            request.put(new HashMap<>());

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                // The success reply body is not read: the payload is null and the message is
                // fixed.
                return new Respuesta(
                        Boolean.TRUE,
                        "Comprobante aceptado correctamente.",
                        "",
                        ESTADO.OK.VALUE(),
                        null
                );
            }

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error aceptando comprobante no aceptado", ex);
            return new Respuesta(
                    false,
                    "Error aceptando el comprobante.",
                    "aceptarNoAceptado " + ex.getMessage()
            );
        }
    }

    /**
     * Same shape as the accept call but with the rechazar segment; here the reply body is read as
     * a String and returned as the payload.
     */
    public Respuesta rechazarNoAceptado(Integer idComprobante) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", idComprobante);

            Request request = new Request("ComprobanteRecepcion", "/{id}/rechazar", parametros);
            request.put(new HashMap<>());

            if (request.isError()) {
                return new Respuesta(
                        false,
                        request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        ""
                );
            } else {
                // The server's text is passed on unchanged as the payload; its content is not
                // inspected here.
                String estado = request.readEntity(String.class);
                return new Respuesta(
                        Boolean.TRUE,
                        "Comprobante rechazado correctamente.",
                        "",
                        ESTADO.OK.VALUE(),
                        estado
                );
            }

        } catch (Exception ex) {
            // Exceptions, including a failed body read, are logged and reported as a failed
            // rejection, with the method name prefixed to the detail.
            Logger.getLogger(ComprobanteRecepcionService.class.getName()).log(Level.SEVERE, "Error rechazando comprobante no aceptado", ex);
            return new Respuesta(
                    false,
                    "Error rechazando el comprobante.",
                    "rechazarNoAceptado " + ex.getMessage()
            );
        }
    }
}
