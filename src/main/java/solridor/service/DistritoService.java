/*
 * Retrieves district lists from the server in two ways: by a canton's numeric id, or by province
 * and canton codes. Each method fills a path template from a parameter map, issues a GET, and on
 * success binds the JSON array to a typed list keyed "Distritos". A 404 is reported as a
 * connection failure, other error statuses pass the body text through, and exceptions become a
 * failed Respuesta.
 */
package solridor.service;

import solridor.model.DistritoDto;
import solridor.model.VDistritoDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class DistritoService {
    
    /**
     * Fetches the districts of one canton by its numeric id. The result is returned as a list of
     * DistritoDto.
     */
    public Respuesta getDistritoIdCanton(Integer idCanton){
   
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("idcanton", idCanton);
            // The map key "idcanton" must match the "{idcanton}" placeholder exactly, or the
            // segment is not substituted.
            Request request = new Request("Distrito/distrito", "/{idcanton}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }   
            List<DistritoDto> lista=request.readEntity(new GenericType<List<DistritoDto>>() {});                 
            return new Respuesta(
                        true,
                        "", 
                        "",
                        "Distritos", 
                        lista);           
         }catch(Exception ex){
            Logger.getLogger(DistritoService.class.getName()).log(Level.SEVERE, "Error obteniendo los distritos", ex);
             return new Respuesta(
                        false, 
                        "Error obteniendo la información de los distritos.", 
                        "getDistritoIdCanton "+ex.getMessage());          
        }
    }
    
    /**
     * Fetches districts by province and canton codes passed as strings. The result is a list of
     * VDistritoDto, a different element type from getDistritoIdCanton.
     */
    public Respuesta getDistritos(String codigoProvincia, String codigoCanton){
   
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("codigoProvincia", codigoProvincia);
            parametros.put("codigoCanton", codigoCanton);
            // The two codes fill the path in order, province first, so province "1" and canton
            // "01" produce the segments /1/01 under Distrito/distritos.
            Request request = new Request("Distrito/distritos", "/{codigoProvincia}/{codigoCanton}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }   
            // As in getDistritoIdCanton, the anonymous GenericType keeps the element type at
            // runtime so that readEntity can build a typed list from the JSON array.
            List<VDistritoDto> lista=request.readEntity(new GenericType<List<VDistritoDto>>() {});                 
            return new Respuesta(
                        true,
                        "", 
                        "",
                        "Distritos", 
                        lista);           
         }catch(Exception ex){
            Logger.getLogger(DistritoService.class.getName()).log(Level.SEVERE, "Error obteniendo los distritos", ex);
             return new Respuesta(
                        false, 
                        "Error obteniendo la información de los distritos.", 
                        "getDistritoIdCanton "+ex.getMessage());          
        }
    }
    
}
