/*
 * Wraps the cash-register ("caja") endpoints of the remote API so that callers get a Respuesta
 * instead of handling HTTP themselves. Each method follows the same steps: it puts the arguments
 * in a map whose keys match the placeholders of a path template, builds a Request, sends it with
 * get or post, checks isError, and then reads the body as the expected type. No exception escapes.
 * A 404 becomes a fixed connection message, any other error status passes the server's text
 * through, and a thrown exception is logged and returned as a failed Respuesta. The class has no
 * fields, so calls share no state and can run in any order.
 */
package solridor.service;

import solridor.model.CajaDto;
import solridor.model.CierreCajaDto;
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

public class CajasService {

    /**
     * Lists the registers of one branch between two dates. The strings inicio and fin go into the
     * path exactly as given, so their format must be the one the server expects, and neither value
     * is checked or parsed here.
     */
    public Respuesta getCajasSucursalEmisor(Integer idSucursal, String inicio, String fin) {
        try {
            // Se llama a la api de la caja
            Map<String, Object> uriVar = new HashMap<>();
            // Each key must spell its placeholder exactly: "id" for {id}, "fechaIni" for
            // {fechaIni} and "fechaFin" for {fechaFin}.
            uriVar.put("id", idSucursal);
            uriVar.put("fechaIni", inicio);
            uriVar.put("fechaFin", fin);

            // The template orders the segments as branch id, start, end. If a caller swaps inicio
            // and fin, nothing here detects it.
            Request request = new Request("caja/sucursalEmisor/", "/{id}/{fechaIni}/{fechaFin}", uriVar);
            request.get();

            // The status is checked before any body is read. A 404 is reported as an unreachable
            // server with a fixed message. Any other error status returns the body read as a
            // String, so the user sees the server's own message.
            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            // The anonymous GenericType subclass keeps the List<CajaDto> element type at runtime,
            // which a plain List.class cannot express, so the entries deserialize as CajaDto.
            List<CajaDto> lista = request.readEntity(new GenericType<List<CajaDto>>() {
            });
            // On success the list is the payload and ESTADO.OK.VALUE() fills the status argument.
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);

        } catch (Exception ex) {
            // Any exception from building the request, sending it or deserializing the body ends
            // here. It is logged at SEVERE with its stack trace, and the caller gets a failed
            // Respuesta whose third argument carries the exception message.
            Logger.getLogger(CajasService.class.getName()).log(Level.SEVERE, "Error obteniendo las cajas", ex);
            return new Respuesta(false, "Error obteniendo los movimientos", "getMovimientoInventarioFiltro " + ex.getMessage());
        }
    }

    /**
     * Asks for the latest register of a branch and returns it as a single CajaDto rather than a
     * list.
     */
    public Respuesta getUltimaCaja(Integer idSucursal) {
        try {
            // Se llama a la api de la caja
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("idSucursal", idSucursal);

            Request request = new Request("caja/last", "/{idSucursal}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            CajaDto cajaDto = request.readEntity(CajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), cajaDto);

        } catch (Exception ex) {
            Logger.getLogger(CajasService.class.getName()).log(Level.SEVERE, "Error obteniendo la última caja.", ex);
            return new Respuesta(false, "Error obteniendo la última caja.", "getUltimaCaja " + ex.getMessage());
        }
    }

    /**
     * Fetches the closing summary of one register by the register's id. The body is read as a
     * CierreCajaDto, the same type that getCierreById and the three-argument getReporteCierreMes
     * return.
     */
    public Respuesta getReporteCierre(Integer idCaja) {
        try {
            // Se llama a la api de la caja
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("idCaja", idCaja);

            Request request = new Request("caja/reporte", "/{idCaja}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            CierreCajaDto cierreCajaDto = request.readEntity(CierreCajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), cierreCajaDto);

        } catch (Exception ex) {
            Logger.getLogger(CajasService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de la caja.", ex);
            return new Respuesta(false, "Error obteniendo el reporte de la caja.", "getReporteCierre " + ex.getMessage());
        }
    }

    /**
     * Looks up a stored closing by the closing's own id, unlike getReporteCierre, which is keyed
     * by the register id.
     */
    public Respuesta getCierreById(Integer idCierre) {
        try {
            // Se llama a la api de la caja
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("id", idCierre);

            Request request = new Request("caja/cierre/id", "/{id}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            CierreCajaDto cierreCajaDto = request.readEntity(CierreCajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), cierreCajaDto);

        } catch (Exception ex) {
            Logger.getLogger(CajasService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de la caja.", ex);
            return new Respuesta(false, "Error obteniendo el reporte de la caja.", "getReporteCierre " + ex.getMessage());
        }
    }

    /**
     * Overloads getReporteCierreMes(Integer, Integer) below, and Java picks between them by
     * argument types. A call with (4, "a", "b") comes here and returns a CierreCajaDto, while (4,
     * 9) goes to the report version and returns a JasperPrint.
     */
    public Respuesta getReporteCierreMes(Integer idSucursal, String inicio, String fin) {
        try {
            // Se llama a la api de la caja
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("idSucursal", idSucursal);
            uriVar.put("fechaIni", inicio);
            uriVar.put("fechaFin", fin);

            Request request = new Request("caja/reporte/mes", "/{idSucursal}/{fechaIni}/{fechaFin}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            CierreCajaDto cierreCajaDto = request.readEntity(CierreCajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), cierreCajaDto);

        } catch (Exception ex) {
            Logger.getLogger(CajasService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de la caja.", ex);
            return new Respuesta(false, "Error obteniendo el reporte de la caja.", "getReporteCierre " + ex.getMessage());
        }
    }

    /**
     * Returns the month closings of a branch as a list. No date range is sent, so the server alone
     * decides which months are included.
     */
    public Respuesta getCierresMes(Integer idSucursal) {
        try {
            // Se llama a la api de la caja
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("idSucursal", idSucursal);

            Request request = new Request("caja/cierre/mes", "/{idSucursal}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            List<CierreCajaDto> lista = request.readEntity(new GenericType<List<CierreCajaDto>>() {
            });
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);

        } catch (Exception ex) {
            Logger.getLogger(CajasService.class.getName()).log(Level.SEVERE, "Error obteniendo los cierres de mes.", ex);
            return new Respuesta(false, "Error obteniendo los cierres de mes.", "getCierresMes " + ex.getMessage());
        }
    }

    /**
     * Posts the register as the request body. accion only fills the path segment after "caja", so
     * the same CajaDto can go to different actions. The payload is the CajaDto the server sends
     * back, not the argument.
     */
    public Respuesta save(CajaDto caja, String accion) {
        try {
            // Se llama a la api de la caja
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("accion", accion);

            Request request = new Request("caja", "/{accion}", uriVar);
            // Unlike the lookups, this sends a body with post; the error check that follows is the
            // same.
            request.post(caja);

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            CajaDto obj = request.readEntity(CajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), obj);

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando la caja.", ex);
            return new Respuesta(false, "Error guardando la caja.", "save " + ex.getMessage());
        }
    }

    /**
     * Posts a closing through the single-argument Request constructor, with no path variables. The
     * returned CierreCajaDto is the server's copy of the saved record.
     */
    public Respuesta saveCierre(CierreCajaDto cierre) {
        try {
            // Se llama a la api del cierre de caja
            Request request = new Request("caja/cierre");
            request.post(cierre);

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            CierreCajaDto obj = request.readEntity(CierreCajaDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), obj);

        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el cierre de caja.", ex);
            return new Respuesta(false, "Error guardando el cierre de caja.", "saveCierre " + ex.getMessage());
        }
    }

    /**
     * Downloads the day-closing report for one closing and company and returns it as a
     * JasperPrint.
     */
    public Respuesta getReporteCierreDia(Integer idCierre, Integer idEmpresa) {
        try {
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("id", idCierre);
            uriVar.put("idEmpresa", idEmpresa);

            // Se llama a la api del reporte de cierre de dia
            Request request = new Request("caja/reporte/cierre/dia", "/{id}/{idEmpresa}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }
            // The body is taken as a raw stream only after the error check, because error bodies
            // are read as text instead. The stream is then handed to
            // ComprobanteService.readJasperPrint, which builds the JasperPrint placed in the
            // payload.
            InputStream responseStream = request.readEntity(InputStream.class);
            JasperPrint reporte = ComprobanteService.readJasperPrint(responseStream);

            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte del cierre de dia", ex);
            return new Respuesta(false, "Error obteniendo el reporte del cierre de dia", "getReporte " + ex.getMessage());
        }
    }

    /**
     * Same flow as the day report, but against the month endpoint. The first argument here is a
     * closing id, not a branch id as in the three-argument overload.
     */
    public Respuesta getReporteCierreMes(Integer idCierre, Integer idEmpresa) {
        try {
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("id", idCierre);
            uriVar.put("idEmpresa", idEmpresa);

            // Se llama a la api del reporte de cierre de mes
            Request request = new Request("caja/reporte/cierre/mes", "/{id}/{idEmpresa}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }
            InputStream responseStream = request.readEntity(InputStream.class);
            JasperPrint reporte = ComprobanteService.readJasperPrint(responseStream);

            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), reporte);
        } catch (Exception ex) {
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte del cierre de mes", ex);
            return new Respuesta(false, "Error obteniendo el reporte del cierre de mes", "getReporte " + ex.getMessage());
        }
    }
}
