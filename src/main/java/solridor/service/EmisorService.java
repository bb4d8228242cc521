/*
 * Wraps the backend's emisor endpoints in methods that return a Respuesta and do not throw. Two
 * lookups by company id fetch a list of EmisorDto from different paths. Two saves post an
 * EmisorDto and read back the stored copy. Each method builds a Request, sends it and checks
 * isError, then either turns the error into a failed Respuesta or reads the body into a typed
 * object and wraps it with a key; any exception is logged and folded into a failed Respuesta as
 * well.
 */
package solridor.service;

import solridor.model.EmisorDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class EmisorService
{
    public EmisorService()
    {
        
    }
        
    /**
     * Fetches the emisores of one company; the id is carried as the {idempresa} path segment, so
     * the map key has to match that placeholder name exactly.
     */
    public Respuesta getEmisorIdEmpresa(Integer idEmpresa)
    {
        Respuesta r;
        
        try
        {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("idempresa", idEmpresa);

            //Defino la request
            Request request = new Request("Emisor/emisores", "/{idempresa}", parametros);            
            request.get();

            if (request.isError())
            {
                // On an error reply, status 404 is reported with a fixed connection message, while
                // any other status passes the server's body text through as the message; the
                // detail argument stays empty.
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            List<EmisorDto> lista = request.readEntity(new GenericType<List<EmisorDto>>() {});
            
            // The list above was read through an anonymous GenericType subclass, which keeps the
            // List<EmisorDto> element type at run time despite erasure; it goes out under the key
            // "Emisores".
            r = new Respuesta(true, "", "","Emisores", lista);
            
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo los emisores.", ex);
            // Any failure ends here, including a body that can't be mapped to the list; the detail
            // string is the method name plus the exception text, e.g. "getEmisorIdEmpresa "
            // followed by the message.
            r = new Respuesta(false, "Error obteniendo la información de los emisores.", "getEmisorIdEmpresa " + ex.getMessage());
        }
        
        // Reached only from the catch block; the success and error paths return inside the try.
        return r;         
    }
    
    /**
     * Same flow as getEmisorIdEmpresa against the Emisor/emisoreslte path, returning the same kind
     * of list under the same key.
     */
    public Respuesta getEmisoresLte(Integer idEmpresa)
    {
        Respuesta r;
        
        try
        {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("idempresa", idEmpresa);

            //Defino la request
            Request request = new Request("Emisor/emisoreslte", "/{idempresa}", parametros);            
            request.get();

            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            List<EmisorDto> lista = request.readEntity(new GenericType<List<EmisorDto>>() {});
            
            r = new Respuesta(true, "", "","Emisores", lista);
            
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo los emisores.", ex);
            r = new Respuesta(false, "Error obteniendo la información de los emisores.", "getEmisoresLte " + ex.getMessage());
        }
        
        return r;         
    }
    
    /**
     * Posts the whole EmisorDto as the request body and, on success, returns the EmisorDto read
     * from the reply, not the argument passed in, under the key "Emisor".
     */
    public Respuesta saveEmisor(EmisorDto emisorDto)
    {
        Respuesta r;
        try
        {
            //Defino la request
            Request request = new Request("Emisor/emisor");            
            request.post(emisorDto);
            
            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;                
            }
                         
            EmisorDto pse = request.readEntity(EmisorDto.class);
            r = new Respuesta(true, "", "", "Emisor", pse);
            return r;
                        
        }
        catch(Exception ex)
        {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error guardando el Emisor.", ex);
            r = new Respuesta(false, "Error guardando el emisor.", "saveEmisor " + ex.getMessage());
        }
        
        return r;
    }
    
    /**
     * Posts the EmisorDto to Emisor/actividades instead of Emisor/emisor; the error handling, the
     * returned payload and its key match saveEmisor.
     */
    public Respuesta saveEmisorActividades(EmisorDto emisorDto)
    {
        Respuesta r;
        try
        {
            //Defino la request
            Request request = new Request("Emisor/actividades");            
            request.post(emisorDto);
            
            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;                
            }
                         
            EmisorDto pse = request.readEntity(EmisorDto.class);
            r = new Respuesta(true, "", "", "Emisor", pse);
            return r;
                        
        }
        catch(Exception ex)
        {
            Logger.getLogger(ProductoServicioService.class.getName()).log(Level.SEVERE, "Error guardando el Emisor.", ex);
            r = new Respuesta(false, "Error guardando el emisor.", "saveEmisor " + ex.getMessage());
        }
        
        return r;
    }
}
