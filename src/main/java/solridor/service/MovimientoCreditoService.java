/*
 * Client calls for credit movements between one emisor and one client: a GET that lists
 * MovimientoCreditoDto and a POST that saves one movement and returns the stored copy. Each builds
 * a Request and checks isError. It then either reports the error or wraps the decoded body under
 * ESTADO.OK.VALUE(), while exceptions are logged and turned into failed results.
 */
package solridor.service;

import solridor.model.MovimientoCreditoDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class MovimientoCreditoService {
    
    public MovimientoCreditoService()
    {
        
    }
    
    /**
     * Both ids fill the path in template order, idEmisor then idCliente, so swapping the arguments
     * queries a different pair.
     */
    public Respuesta getMovimientos(Integer idEmisor, Integer idCliente)
    {
        Respuesta r; 
        
        try
        {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("idCliente", idCliente);
    
            //Defino la request
            Request request = new Request("credito/movimientos", "/{idEmisor}/{idCliente}", parametros);            
            request.get();

            if (request.isError())
            {
                // A 404 gets a fixed connection message; any other error status passes the
                // server's body text through.
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            List<MovimientoCreditoDto> lista = request.readEntity(new GenericType<List<MovimientoCreditoDto>>() {});
            
            // The list was read with an anonymous GenericType so the element type survives
            // erasure.
            r = new Respuesta(true, "", "",ESTADO.OK.VALUE(), lista);
            
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(MovimientoCreditoService.class.getName()).log(Level.SEVERE, "Error obteniendo los movimientos de credito", ex);
            r = new Respuesta(false, "Error obteniendo los movimientos de credito", "getMovimientos " + ex.getMessage());
        }        
        
        // Reached only after an exception; the other paths return inside the try.
        return r;         
    }
    
     /**
      * Posts the movement to credito/movimiento, singular unlike the list path, and returns the
      * MovimientoCreditoDto read from the reply.
      */
     public Respuesta save(MovimientoCreditoDto mov)
    {
        Respuesta r;
        try
        {
            //Defino la request
            Request request = new Request("credito/movimiento");            
            request.post(mov);
            
            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;                
            }
                         
            MovimientoCreditoDto obj = request.readEntity(MovimientoCreditoDto.class);
            r = new Respuesta(true, "", "", ESTADO.OK.VALUE(), obj);
            return r;
                        
        }
        catch(Exception ex)
        {
            Logger.getLogger(MovimientoCreditoService.class.getName()).log(Level.SEVERE, "Error guardando el movimiento de credito.", ex);
            r = new Respuesta(false, "Error guardando el movimiento de credito.", "saveCredito " + ex.getMessage());
        }
        
        return r;
    }
    
}
