/*
 * Loads the list of exoneration institutions from the backend in one GET and returns it wrapped in
 * a Respuesta, turning error replies and exceptions into failed results.
 */
package solridor.service;

import solridor.model.InstitucionExoneracionDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class InstitucionesExoneracionService 
{
    public InstitucionesExoneracionService()
    {
        
    }
        
    public Respuesta getInstituciones()
    {
        Respuesta r;
        try
        {
            //Defino la request
            Request request = new Request("instituciones");            
            request.get();
            
            if (request.isError())
            {
                // A 404 gets a fixed connection message; other error statuses pass the server's
                // body text through as the message.
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;                
            }
                         
            // The anonymous GenericType subclass keeps the element type InstitucionExoneracionDto
            // at run time; the list is keyed by ESTADO.OK.VALUE().
            List<InstitucionExoneracionDto> lista = request.readEntity(new GenericType<List<InstitucionExoneracionDto>>(){});
            r = new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
            return r;
                        
        }
        catch(Exception ex)
        {
            Logger.getLogger(InstitucionesExoneracionService.class.getName()).log(Level.SEVERE, "Error obteniendo Instituciones exoneracion.", ex);
            r = new Respuesta(false, "Error obteniendo Instituciones exoneracion.", "getInstituciones " + ex.getMessage());
        }
        
        return r;
    }
}
