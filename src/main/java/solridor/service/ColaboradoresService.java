/*
 * Manages staff members ("colaboradores") through the remote API: listing them by company, reading
 * one member's sales detail for a date range, saving, deleting, and downloading a member's report
 * as a JasperPrint. Each method builds a Request from a path and a placeholder map, sends it, and
 * turns a 404, any other error status or a thrown exception into a failed Respuesta. Callers
 * therefore only inspect the returned object. The class keeps no state between calls.
 */
package solridor.service;

import solridor.model.ColaboradorDto;
import solridor.model.DetalleVentasColaboradorTv;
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

/**
 * Clase para manejar los servicios de la entidad Colaborador
 */
public class ColaboradoresService {

    public Respuesta getColaboradores(Integer idEmpresa) {
        try {
            // Se llama a la api de colaboradores
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("id", idEmpresa);

            // The company id fills {id}, and the result is the list of members the server returns
            // for that company.
            Request request = new Request("colaborador/empresa", "/{id}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }
            
            List<ColaboradorDto> lista = request.readEntity(new GenericType<List<ColaboradorDto>>() {
            });
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);

        } catch (Exception ex) {
            Logger.getLogger(ColaboradoresService.class.getName()).log(Level.SEVERE, "Error obteniendo los colaboradores.", ex);
            return new Respuesta(false, "Error obteniendo los colaboradores", "getColaboradores " + ex.getMessage());
        }
    }
    
    /**
     * inicio and fin are placed in the path as given, so their format is up to the caller. The
     * body is read as a list of DetalleVentasColaboradorTv rows.
     */
    public Respuesta getDetalleColaborador(Integer idColaborador, String inicio, String fin) {
        try {
            // Se llama a la api de colaboradores
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("idColaborador", idColaborador);
            uriVar.put("fechaIni", inicio);
            uriVar.put("fechaFin", fin);

            Request request = new Request("colaborador/detalle", "/{idColaborador}/{fechaIni}/{fechaFin}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }
            
            List<DetalleVentasColaboradorTv> lista = request.readEntity(new GenericType<List<DetalleVentasColaboradorTv>>() {
            });
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);

        } catch (Exception ex) {
            Logger.getLogger(ColaboradoresService.class.getName()).log(Level.SEVERE, "Error obteniendo el detalle del colaborador.", ex);
            return new Respuesta(false, "Error obteniendo el detalle del colaborador.", "getDetalleColaborador " + ex.getMessage());
        }
    }
    
    public Respuesta save(ColaboradorDto col) {
        try {
            // Se llama a la api de colaboradores
            Request request = new Request("colaborador");
            // The member is sent as the post body with no path variables. The returned
            // ColaboradorDto is the one the server sends back, which may differ from col.
            request.post(col);

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            ColaboradorDto obj = request.readEntity(ColaboradorDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), obj);

        } catch (Exception ex) {
            Logger.getLogger(ColaboradoresService.class.getName()).log(Level.SEVERE, "Error guardando el colaborador.", ex);
            return new Respuesta(false, "Error guardando el colaborador.", "saveColaborador " + ex.getMessage());
        }
    }
    
    /**
     * Takes a primitive int, so a null id can never reach the map. On success the delete response
     * body is never read, and the Respuesta carries no payload.
     */
    public Respuesta deleteColaborador(int id) {

        try {

            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("id", id);

            Request request = new Request("colaborador", "/{id}", uriVar);
            request.delete();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            return new Respuesta(true, "", "");

        } catch (Exception ex) {
            Logger.getLogger(ColaboradoresService.class.getName()).log(Level.SEVERE, "Error eliminado el colaborador.", ex);
            return new Respuesta(false, "Error eliminado el colaborador.", "deleteColaborador " + ex.getMessage());
        }
    }
    
        /**
         * Builds four path segments in the order member, company, start, end. The body is read as
         * a stream only after the error check, and ComprobanteService.readJasperPrint turns it
         * into a JasperPrint.
         */
        public Respuesta getReporte(Integer idColaborador, Integer idEmpresa, String inicio, String fin) {
        try {
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("idColaborador", idColaborador);
            uriVar.put("idEmpresa", idEmpresa);
            uriVar.put("fechaIni", inicio);
            uriVar.put("fechaFin", fin);

            // Se llama a la api del reporte del colaborador
            Request request = new Request("colaborador/reporte", "/{idColaborador}/{idEmpresa}/{fechaIni}/{fechaFin}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }
            InputStream responseStream = request.readEntity(InputStream.class);
            JasperPrint reporte = ComprobanteService.readJasperPrint(responseStream);

            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            // Any failure while fetching or building the report, including one raised inside
            // readJasperPrint, is logged and returned as a failed Respuesta.
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte del colaborador", ex);
            return new Respuesta(false, "Error obteniendo el reporte del colaborador", "getReporte " + ex.getMessage());
        }
    }
}
