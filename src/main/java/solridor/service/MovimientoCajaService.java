/*
 * Client calls for cash movements: a filtered GET that returns a list of MovimientoCajaDto and a
 * POST that saves one movement and returns the stored copy. Both build a Request and check
 * isError. They then either report the error or wrap the decoded body under ESTADO.OK.VALUE();
 * exceptions are logged and returned as failed results. No constructor is declared, so the default
 * one is used.
 */
package solridor.service;

import solridor.model.MovimientoCajaDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class MovimientoCajaService
{    
    /**
     * All four arguments become path segments in template order: idSucursal, fechaIni, fechaFin,
     * tipo. The date strings are sent as given, with no formatting here, so their format must be
     * one the backend path accepts.
     */
    public Respuesta getMovimientosCajaFiltro(Integer idSucursal, String inicio, String fin, String tipo)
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
            Request request = new Request("movimiento/caja/filtro", "/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}", parametros);            
            request.get();

            if (request.isError())
            {
                // A 404 becomes a fixed connection message; other error statuses carry the
                // server's body text.
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            List<MovimientoCajaDto> lista = request.readEntity(new GenericType<List<MovimientoCajaDto>>() {});
            
            // The list was read through an anonymous GenericType so its element type survives
            // erasure.
            r = new Respuesta(true, "", "",ESTADO.OK.VALUE(), lista);
            
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(MovimientoCajaService.class.getName()).log(Level.SEVERE, "Error obteniendo los movimientos", ex);
            r = new Respuesta(false, "Error obteniendo los movimientos", "getMovimientoInventarioFiltro " + ex.getMessage());
        }        
        
        return r;         
    }    
    
    public Respuesta save(MovimientoCajaDto mov)
    {
        Respuesta r;
        try
        {
            //Defino la request
            Request request = new Request("movimiento/caja");            
            request.post(mov);
            
            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;                
            }
                         
            // Returns the MovimientoCajaDto read from the reply, not the argument that was posted.
            MovimientoCajaDto obj = request.readEntity(MovimientoCajaDto.class);
            r = new Respuesta(true, "", "", ESTADO.OK.VALUE(), obj);
            return r;
                        
        }
        catch(Exception ex)
        {
            Logger.getLogger(MovimientoCajaService.class.getName()).log(Level.SEVERE, "Error guardando el movimiento de caja.", ex);
            r = new Respuesta(false, "Error guardando el movimiento de caja.", "saveMov " + ex.getMessage());
        }
        
        return r;
    }

}
