/*
 * Client calls for inventory movements and inventory reports. Two calls exchange
 * MovimientoInventarioTv data: a filtered GET that returns a list and a POST that saves one
 * movement and returns the stored copy. Two report calls send their filters as path segments and
 * read the reply as a raw InputStream. They hand that stream to
 * ComprobanteService.readJasperPrint, so their Respuesta payload is a JasperPrint, not DTOs. Every
 * call maps an error reply to a failed Respuesta, and exceptions are logged and returned as failed
 * results.
 */
package solridor.service;

import solridor.model.MovimientoInventarioTv;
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

public class MovimientoInventarioService
{    
    /**
     * The four arguments fill the path in template order: idSucursal, fechaIni, fechaFin, tipo.
     * The date strings go out unchanged, so their format has to suit the backend.
     */
    public Respuesta getMovimientoInventarioFiltro(Integer idSucursal, String inicio, String fin, String tipo)
    {
        Respuesta r; 
        
        try
        {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("fechaIni", inicio);
            parametros.put("fechaFin", fin);
            parametros.put("tipo", tipo);
            
            //Defino la request
            Request request = new Request("inventario/mov/filtro", "/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}", parametros);            
            request.get();

            if (request.isError())
            {
                // A 404 gets a fixed connection message; any other error status passes the
                // server's body text through.
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            List<MovimientoInventarioTv> lista = request.readEntity(new GenericType<List<MovimientoInventarioTv>>() {});
            
            // The list was read through an anonymous GenericType so its element type survives
            // erasure; it is keyed by ESTADO.OK.VALUE().
            r = new Respuesta(true, "", "",ESTADO.OK.VALUE(), lista);
            
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo los movimientos", ex);
            r = new Respuesta(false, "Error obteniendo los movimientos", "getMovimientoInventarioFiltro " + ex.getMessage());
        }        
        
        return r;         
    }    
    
    /**
     * Posts the movement and returns the MovimientoInventarioTv read from the reply, not the
     * argument.
     */
    public Respuesta save(MovimientoInventarioTv mov)
    {
        Respuesta r;
        try
        {
            //Defino la request
            Request request = new Request("inventario/mov");            
            request.post(mov);
            
            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;                
            }
                         
            MovimientoInventarioTv obj = request.readEntity(MovimientoInventarioTv.class);
            r = new Respuesta(true, "", "", ESTADO.OK.VALUE(), obj);
            return r;
                        
        }
        catch(Exception ex)
        {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el movimiento de inventario.", ex);
            r = new Respuesta(false, "Error guardando el movimiento de inventario.", "saveMov " + ex.getMessage());
        }
        
        return r;
    }
    
    // DE AQUI PA LANTE ES PARA REPORTES
    public Respuesta getReporteMovimiento(Integer idSucursal, String idProducto, String inicio, String fin, String tipo)
    {
        // Builds a movement report for one product over a period; the five values fill the path in
        // the order idSucursal, idProducto, fechaIni, fechaFin, tipo.
        Respuesta r; 
        
        try
        {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("idProducto", idProducto);
            parametros.put("fechaIni", inicio);
            parametros.put("fechaFin", fin);
            parametros.put("tipo", tipo);
            
            //Defino la request
            Request request = new Request("inventario/mov/reporte", "/{idSucursal}/{idProducto}/{fechaIni}/{fechaFin}/{tipo}", parametros);            
            request.get();

            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            InputStream responseStream = (InputStream) request.readEntity(InputStream.class);
            // The body is read as a raw stream instead of a DTO; decoding is left to
            // ComprobanteService.readJasperPrint, and any failure there lands in the catch below.
            JasperPrint reporte = ComprobanteService.readJasperPrint(responseStream);
            
            // The payload is the JasperPrint itself, so callers get a report object, not a list.
            r = new Respuesta(true, "", "",ESTADO.OK.VALUE(), reporte);
            
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de movimientos", ex);
            r = new Respuesta(false, "Error obteniendo el reporte de movimientos", "getReporteMovimiento " + ex.getMessage());
        }        
        
        return r;         
    }  
    
    /**
     * Builds an inventory report; idProducto is a String here, and tomafisica is passed through
     * unchanged as the third path segment.
     */
    public Respuesta getReporteInv(Integer idSucursal, String idProducto, String tomafisica)
    {
        Respuesta r; 
        
        try
        {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("idSucursal", idSucursal);
            parametros.put("idProducto", idProducto);
            parametros.put("tomafisica", tomafisica);
            
            //Defino la request
            Request request = new Request("inventario/reporte", "/{idSucursal}/{idProducto}/{tomafisica}", parametros);            
            request.get();

            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            InputStream responseStream = (InputStream) request.readEntity(InputStream.class);
            // Same decoding as getReporteMovimiento: the reply stream becomes a JasperPrint
            // returned under ESTADO.OK.VALUE().
            JasperPrint reporte = ComprobanteService.readJasperPrint(responseStream);
            
            r = new Respuesta(true, "", "",ESTADO.OK.VALUE(), reporte);
            
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de movimientos", ex);
            r = new Respuesta(false, "Error obteniendo el reporte de movimientos", "getReporteMovimiento " + ex.getMessage());
        }        
        
        // Reached only after an exception; every other path returns inside the try.
        return r;         
    } 
}
