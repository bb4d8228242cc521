/*
 * Wraps the server's proforma endpoints: saving a proforma and getting its report back, fetching
 * or removing one by id, resending it by mail, and listing summaries by branch, date range and
 * client. Each method fills a map keyed by the placeholder names of its path template and builds a
 * fresh Request for the route. It sends the request, and on an error status it returns a failed
 * Respuesta; otherwise it reads the body into the expected type and returns it as the payload of a
 * successful Respuesta. No fields are kept between calls, so the methods are independent and need
 * no order. Caught exceptions are logged and answered with a failed Respuesta instead of being
 * rethrown.
 */
package solridor.service;

import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteResumenDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

import net.sf.jasperreports.engine.JasperPrint;

public class ProformaService {

    public ProformaService() {

    }

    public Respuesta saveComprobante(ComprobanteProformaDto comprobante) {
        try {
            Request request = new Request("Proforma/proforma");
            request.post(comprobante);
            if (request.isError()) {
                // A 404 status gets the fixed connection message. Any other error status passes
                // the server's body text on as the message, with an empty third argument.
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }
            // El servidor responde con el reporte JasperPrint serializado
            InputStream responseStream = (InputStream) request.readEntity(InputStream.class);
            // The stream goes to ComprobanteService.readJasperPrint, which yields the JasperPrint
            // used as the payload. A failure while reading it lands in the catch below, just like
            // a failed call.
            JasperPrint reporte = ComprobanteService.readJasperPrint(responseStream);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(false, "Error guardando el comprobante electronico.", "saveComprobante " + ex.getMessage());
        }
    }

    public Respuesta getProformaId(Integer id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);
            // The id is stored under the key id so that it fills the {id} placeholder of the
            // template, and the body is then read as a single ComprobanteProformaDto.
            Request request = new Request("Proforma/id", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            ComprobanteProformaDto com = (ComprobanteProformaDto) request.readEntity(ComprobanteProformaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), com);
        } catch (Exception ex) {
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error obteniendo el comprobante con la clave [" + id.toString() + "]", ex);
            return new Respuesta(false, "Error obteniendo el comprobante con la clave [" + id.toString() + "]", "getComprobanteClave " + ex.getMessage());
        }
    }

    public Respuesta removeProformaId(Integer id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);
            // Removal is requested with get() on the Proforma/remove route. On success the payload
            // is null, so callers can only rely on the success flag.
            Request request = new Request("Proforma/remove", "/{id}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), null);
        } catch (Exception ex) {
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error eliminando el comprobante con la clave [" + id.toString() + "]", ex);
            return new Respuesta(false, "Error eliminando el comprobante con la clave [" + id.toString() + "]", "getComprobanteClave " + ex.getMessage());
        }
    }

    public Respuesta getEnviarCorreoComp(Integer id, String destino) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            // The id is stored under idProforma, not id, because the key must match the
            // {idProforma} placeholder. destino fills the second segment exactly as passed.
            parametros.put("idProforma", id);
            parametros.put("destino", destino);
            Request request = new Request("Proforma/reenvioproformacorreo", "/{idProforma}/{destino}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }
            // On success the reply is read as plain text and returned as the payload.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), request.readEntity(String.class));
        } catch (Exception ex) {
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(false, "Error obteniendo los comprobantes", "getComprobanteFiltro " + ex.getMessage());
        }
    }

    public Respuesta getComprobanteFiltro(Integer idSucursal, String inicio, String fin, String cliente) {
        try {
            // A null or empty client name is replaced with the value of ESTADO.EMPTY_PARAM so the
            // {cliente} segment is never blank; cliente "" and cliente null both send that marker.
            // The two dates are passed on as the caller's strings, without checks.
            if(cliente == null || cliente.isEmpty()) cliente = ESTADO.EMPTY_PARAM.VALUE();
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("fechaIni", inicio);
            parametros.put("fechaFin", fin);
            parametros.put("cliente", cliente);
            Request request = new Request("Proforma/proformasFiltro", "/{idSucursal}/{fechaIni}/{fechaFin}/{cliente}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }
            // The anonymous GenericType subclass keeps the element type so the body can be read as
            // a List<ComprobanteResumenDto>. The cast back to the list type is unchecked.
            List<ComprobanteResumenDto> lista = (List<ComprobanteResumenDto>) request.readEntity(new GenericType<List<ComprobanteResumenDto>>() {
            });
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
        } catch (Exception ex) {
            Logger.getLogger(ProformaService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
            return new Respuesta(false, "Error obteniendo los comprobantes", "getComprobanteFiltro " + ex.getMessage());
        }
    }

}
