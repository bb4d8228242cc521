/*
 * Gives the sale-condition catalog through a cache. The public method hands CatalogCache a cache
 * key, the label "Condiciones" and a loader. The private loader performs the actual GET and wraps
 * the typed list in a Respuesta under that same label.
 */
package solridor.service;

import solridor.model.CondicionVentaDto;
import solridor.util.CatalogCache;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class CondicionVentaService {

    /**
     * Whether the endpoint is called or a stored answer is reused is decided inside CatalogCache,
     * which receives loadCondicionesVenta as a method reference.
     */
    public Respuesta getCondicionesVenta(){
        return CatalogCache.getOrLoad("condiciones-venta", "Condiciones", this::loadCondicionesVenta);
    }

    /**
     * Follows the usual sequence of GET, 404-or-body error message, then a typed list on success.
     * It never throws, so the cache always receives a Respuesta.
     */
    private Respuesta loadCondicionesVenta(){

        try{
            Request request = new Request("CondicionVenta/condicionesVenta");
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }   
            List<CondicionVentaDto> condiciones=request.readEntity(new GenericType<List<CondicionVentaDto>>() {});                 
            return new Respuesta(
                        true,
                        "", 
                        "",
                        "Condiciones", 
                        condiciones);           
        }catch(Exception ex){
            Logger.getLogger(CondicionVentaService.class.getName()).log(Level.SEVERE, "Error obteniendo las condiciones de venta", ex);
             return new Respuesta(
                        false, 
                        "Error obteniendo la información de las condiciones de venta.", 
                        "getCondicionesVenta "+ex.getMessage());          
        }
    }

}
