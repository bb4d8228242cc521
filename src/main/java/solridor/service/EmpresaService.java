/*
 * Client calls for company data: one reads an EmpresaDto by id, one posts an EmpresaDto and
 * returns the stored version, and one reads the company's billing status as an EmpresaFacturacion.
 * Each call sends a Request and maps an error reply to a failed Respuesta, with a fixed connection
 * message for 404 and the server's body for any other status. Otherwise it wraps the decoded body
 * with a key. Exceptions are logged and returned as failed Respuesta objects, not thrown.
 */
package solridor.service;

import solridor.model.EmpresaDto;
import solridor.model.EmpresaFacturacion;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmpresaService
{
    public EmpresaService()
    {
        
    }
        
    /**
     * Reads one company; the id fills the {id} segment appended to Empresa/empresaId, and the
     * result goes out under the key "Empresa".
     */
    public Respuesta getEmpresa(Integer id)
    {
        Respuesta r;
        
        try
        {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<String, Object>();
            parametros.put("id", id);

            //Defino la request
            Request request = new Request("Empresa/empresaId", "/{id}", parametros);            
            request.get();

            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            EmpresaDto empresa = request.readEntity(EmpresaDto.class);
            
            r = new Respuesta(true, "", "","Empresa", empresa);
            
            return r;
        }
        catch(Exception ex)
        {
            // The log line carries the requested id in brackets, e.g. id 12 logs "...con el id
            // [12]".
            Logger.getLogger(EmpresaService.class.getName()).log(Level.SEVERE, "Error obteniendo la empresa con el id ["+ id + "]", ex);
            r = new Respuesta(false, "Error obteniendo la información de la empresa.", "getEmpresa " + ex.getMessage());
        }
        
        return r;         
    }
    
    public Respuesta saveEmpresa(EmpresaDto empresaDto)
    {
        Respuesta r;
        try
        {
            //Defino la request
            Request request = new Request("Empresa/empresa");            
            request.post(empresaDto);
            
            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;                
            }
                         
            EmpresaDto sed = request.readEntity(EmpresaDto.class);
            // Unlike getEmpresa, the saved company is keyed by ESTADO.OK.VALUE(), so callers read
            // it with that key and not with "Empresa".
            r = new Respuesta(true, "", "", ESTADO.OK.VALUE(), sed);
            return r;
                        
        }
        catch(Exception ex)
        {
            Logger.getLogger(SucursalEmisorService.class.getName()).log(Level.SEVERE, "Error guardando la información de la empresa.", ex);
            r = new Respuesta(false, "Error guardando la información de la empresa.", "saveEmpresa " + ex.getMessage());
        }
        
        return r;
    }

    /**
     * Takes a primitive int, so here the id can't be null, as it can be in getEmpresa.
     */
    public Respuesta getEmpresaStatus(int id)
    {
        Respuesta r;
        try {
            //Paso los parametros que necesito para esta llamada en una hash Map
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);

            //Defino la request
            Request request = new Request("Empresa/billing/{id}/status", "", parametros);
            request.get();

            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }
            //Si todo sale bien cargo la respuesta en un objeto generico de la forma que yo quiero
            EmpresaFacturacion response = request.readEntity(EmpresaFacturacion.class);

            r = new Respuesta(true, "", "",ESTADO.OK.VALUE(), response);

            return r;
        }catch(Exception ex)
        {
            Logger.getLogger(SucursalEmisorService.class.getName()).log(Level.SEVERE, "Error guardando la información de la empresa.", ex);
            r = new Respuesta(false, "Error guardando la información de la empresa.", "saveEmpresa " + ex.getMessage());
        }
        return r;
    }
}
