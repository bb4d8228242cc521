/*
 * Client-side wrappers for the server's voucher endpoints: saving vouchers, fetching them by key
 * or id, reprinting them as reports, resending emails, sending accounting summaries and filtering
 * lists. Each public method builds a Request for one endpoint, sends it, and converts the outcome
 * into a Respuesta. Errors are signalled only through that Respuesta's first argument, never by
 * throwing. A 404 status is reported as a connection failure, and any other error status passes
 * the server's body text through as the message. Report responses go through readJasperPrint, and
 * exceptions are logged and turned into a failed Respuesta.
 */
package solridor.service;

import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.ResumenContableDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

import net.sf.jasperreports.engine.JasperPrint;

public class ComprobanteService {
    
    /**
     * Deserialization filter shared by every report read in this class. Classes under java.* or
     * net.sf.jasperreports.* and their subpackages are accepted, and the trailing !* rejects
     * everything else. A rejected class makes readObject throw InvalidClassException.
     */
    private static final ObjectInputFilter REPORTE_FILTER =
            ObjectInputFilter.Config.createFilter("java.**;net.sf.jasperreports.**;!*");
    
    /**
     * Turns a Java-serialized stream into a JasperPrint. The caller owns the stream, and it is not
     * closed here. Any IOException, a rejected class or a failed cast propagates to the caller's
     * catch block.
     */
    static JasperPrint readJasperPrint(InputStream in) throws Exception {
        ObjectInputStream objectinputstream = new ObjectInputStream(in);
        // The filter has to be installed before the first readObject call, because
        // ObjectInputStream refuses a filter once reading has begun.
        objectinputstream.setObjectInputFilter(REPORTE_FILTER);
        // If the stream holds an allowed object that is not a JasperPrint, this cast throws
        // ClassCastException, which the calling methods report as a generic error.
        return (JasperPrint) objectinputstream.readObject();
    }
    
    /**
     * Posts the voucher and expects a serialized report in the success body. The report becomes
     * the Respuesta payload, ready for printing.
     */
    public Respuesta saveComprobante(ComprobanteElectronicoDto c){
   
        try{
            Request request = new Request("Comprobante/comprobanteElectronico");
            request.post(c);
            // Status 404 is shown as "no connection" without reading the body. Any other error
            // status uses the server's body text as the message, so a 500 with body "X" gives
            // message "X".
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }   
            // The body is read as a raw stream rather than JSON because the server sends a
            // Java-serialized JasperPrint.
            InputStream in = request.readEntity(InputStream.class);          
            JasperPrint reporte = readJasperPrint(in);
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        reporte);   
         }catch(Exception ex){
            // Every failure lands here, including a failed post, an unreadable stream or a
            // filtered class. The method returns a failed Respuesta carrying the exception text
            // instead of throwing.
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(
                        false, 
                        "Error guardando el comprobante electronico.", 
                        "saveComprobante "+ex.getMessage());          
        }
    
    }
    
    /**
     * Same post-and-check flow as saveComprobante, but against the draft endpoint. On success no
     * body is read, and the payload is an empty string rather than a report.
     */
    public Respuesta saveRegistroInterno(ComprobanteElectronicoDto c){
   
        try{
            Request request = new Request("Comprobante/borrador");
            request.post(c);
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }   
                      
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        "");   
         }catch(Exception ex){
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(
                        false, 
                        "Error guardando el comprobante electronico.", 
                        "saveComprobante "+ex.getMessage());          
        }
    
    }
    
    /**
     * Identical to saveComprobante except for the endpoint. The success body must again be a
     * serialized JasperPrint.
     */
    public Respuesta saveSimplificado(ComprobanteElectronicoDto c){
   
        try{
            Request request = new Request("Comprobante/simplificado");
            request.post(c);
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }   
            
            InputStream in = request.readEntity(InputStream.class);          
            JasperPrint reporte = readJasperPrint(in);

           
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        reporte);   
         }catch(Exception ex){
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el comprobante electronico.", ex);
            return new Respuesta(
                        false, 
                        "Error guardando el comprobante electronico.", 
                        "saveComprobante "+ex.getMessage());          
        }
    
    }
    
    
    /**
     * Looks up one voucher by its key, which is placed as a path segment through the "/{clave}"
     * template filled from the parameter map. The JSON result is read as a
     * ComprobanteElectronicoDto and keyed "ComprobanteElectronico" in the Respuesta.
     */
    public Respuesta getComprobanteClave(String clave){
  
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("clave", clave);
            Request request = new Request("Comprobante/comprobanteclave", "/{clave}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." :  request.readEntity(String.class), 
                        ""); 
            }   
            ComprobanteElectronicoDto com=request.readEntity(ComprobanteElectronicoDto.class);                 
            return new Respuesta(
                        true,
                        "", 
                        "",
                        "ComprobanteElectronico", 
                        com);           
        }catch(Exception ex){
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error obteniendo el comprobante con la clave ["+clave+"]", ex);
             return new Respuesta(
                        false, 
                        "Error obteniendo el comprobante con la clave ["+clave+"]", 
                        "getComprobanteClave "+ex.getMessage());          
        }
    }
    
     /**
      * Same lookup as getComprobanteClave but by numeric id. The id is boxed into the map and
      * substituted for "{id}" in the path.
      */
     public Respuesta getComprobanteById(int id){
  
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("id", id);
            Request request = new Request("Comprobante/comprobanteId", "/{id}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." :  request.readEntity(String.class), 
                        ""); 
            }   
            ComprobanteElectronicoDto com=request.readEntity(ComprobanteElectronicoDto.class);                 
            return new Respuesta(
                        true,
                        "", 
                        "",
                        "ComprobanteElectronico", 
                        com);           
        }catch(Exception ex){
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error obteniendo el comprobante con el id ["+id+"]", ex);
             return new Respuesta(
                        false, 
                        "Error obteniendo el comprobante con el ["+id+"]", 
                        "getComprobanteClave "+ex.getMessage());          
        }
    }
     
    /**
     * Fetches a stored voucher for reprinting. Like the save methods, it reads the success body as
     * a serialized JasperPrint and returns it as the payload.
     */
    public Respuesta getInvoiceId(Integer idComp){
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("id", idComp);
            Request request = new Request("Comprobante/invoice", "/{id}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }   
            InputStream in = request.readEntity(InputStream.class);          
            JasperPrint reporte = readJasperPrint(in);
           
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        reporte);   
            
        }catch(Exception ex){
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error reimprimiendo el comprobante conel id ["+idComp+"]", ex);
             return new Respuesta(
                        false, 
                        "Error reimprimiendo el comprobante con el id ["+idComp+"]", 
                        "getInvoiceId "+ex.getMessage());          
        }
    }
    
    
    /**
     * Takes the same path as getInvoiceId, only against the invoicepdf endpoint. The body is still
     * deserialized into a JasperPrint, not returned as raw PDF bytes.
     */
    public Respuesta getcomprobantePDF(Integer idComp){
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("id", idComp);
            Request request = new Request("Comprobante/invoicepdf", "/{id}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        "");
                
            }   
                    InputStream in = request.readEntity(InputStream.class);          
                    JasperPrint reporte = readJasperPrint(in);
           
                    return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        reporte);   
         }catch(Exception ex){
            Logger.getLogger(MovimientoInventarioService.class.getName()).log(Level.SEVERE, "Error obteniendo el reporte de movimientos", ex);
            return new Respuesta(
                        false, 
                        "Error obteniendo el reporte de movimientos", 
                        "getReporteMovimiento "+ex.getMessage());          
        }
    }
    
    /**
     * Asks the server to resend a voucher by email using a GET. Both the voucher id and the
     * destination address go into the path, in that order. On success the server's text reply is
     * returned as the payload.
     */
    public Respuesta getEnviarCorreoComp(Integer idComprobante, String destino){
        
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("idComprobante", idComprobante);
            parametros.put("destino", destino);
            Request request = new Request("Comprobante/reenviocomprobantecorreo", "/{idComprobante}/{destino}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }  
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        request.readEntity(String.class));   

        }catch(Exception ex){
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
             return new Respuesta(
                        false, 
                        "Error obteniendo los comprobantes", 
                        "getComprobanteFiltro "+ex.getMessage());          
        }
    } 

    /**
     * Resends a simplified voucher to one or more recipients through the v2 endpoint. The
     * recipient list travels in the parameter map and the POST body is an empty JSON object.
     */
    public Respuesta reenviarCorreoSimplificado(Integer idComprobante, List<String> destinatarios){

        try{
            // A null or empty recipient list fails immediately without any network call, and the
            // method name is returned as the detail text.
            if (destinatarios == null || destinatarios.isEmpty()) {
                return new Respuesta(
                        false,
                        "El parámetro destinatarios es requerido.",
                        "reenviarCorreoSimplificado");
            }
            var queryParams = new HashMap<String, Object>();
            queryParams.put("destinatarios", destinatarios);
            // The voucher id is concatenated straight into the path. For id 15 the target is
            // api/v2/comprobantes/simplificado/15/reenviar-correo.
            String target = "api/v2/comprobantes/simplificado/" + idComprobante + "/reenviar-correo";
            // Unlike the path-template constructor, this overload takes only the map, so the
            // entries are not substituted into a path template here.
            Request request = new Request(target, queryParams);
            request.post("{}");
            if(request.isError()){
                return new Respuesta(
                        false,
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class),
                        "");
            }
            return new Respuesta(
                    true,
                    "",
                    "",
                    ESTADO.OK.VALUE(),
                    request.readEntity(String.class));
        }catch(Exception ex){
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error reenviando correo simplificado.", ex);
            return new Respuesta(
                    false,
                    "Error reenviando correo simplificado.",
                    "reenviarCorreoSimplificado "+ex.getMessage());
        }
    } 


    
    /**
     * Posts the summary DTO so the server emails the accounting summary. The server's text reply
     * becomes the success payload.
     */
    public Respuesta getEnviarCorreoResumenContable(ResumenContableDto resumenContableDto){
        
        try{                 
            Request request = new Request("Reporte/envioresumencontable");
            request.post(resumenContableDto);
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }  
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        request.readEntity(String.class));   

        }catch(Exception ex){
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error enviando resumen contable.", ex);
             return new Respuesta(
                        false, 
                        "Error enviando resumen contable.", 
                        "getEnviarCorreoResumenContable "+ex.getMessage());          
        }
    }
    
    
    /**
     * Same flow as getEnviarCorreoResumenContable, but posts to the expenses report endpoint with
     * the same DTO type.
     */
    public Respuesta getEnviarCorreoResumenGastos(ResumenContableDto resumenContableDto){
        
        try{                 
            Request request = new Request("Reporte/gastos");
            request.post(resumenContableDto);
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }  
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        request.readEntity(String.class));   

        }catch(Exception ex){
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error enviando resumen contable de gastos.", ex);
             return new Respuesta(
                        false, 
                        "Error enviando resumen contable de gastos.", 
                        "getEnviarCorreoResumenGastos "+ex.getMessage());          
        }
    }

    
    /**
     * Lists voucher summaries for a branch, date range, type and activity. All five values fill
     * the path template in the order given, so the strings are sent exactly as passed, with no
     * date parsing here.
     */
    public Respuesta getComprobanteFiltro(Integer idSucursal, String inicio, String fin, String tipo, String actividad){
        
        try{
            Map<String,Object> parametros=new HashMap<>();                       
            parametros.put("idSucursal", idSucursal);
            parametros.put("fechaIni", inicio);
            parametros.put("fechaFin", fin);
            parametros.put("tipo", tipo);
            parametros.put("actividad", actividad);
            Request request = new Request("Comprobante/comprobantesFiltro", "/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}/{actividad}", parametros);
            request.get();
            if(request.isError()){
                return new Respuesta(
                        false, 
                        request.getStatus()==404? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), 
                        ""); 
            }  
            // The anonymous GenericType subclass keeps the element type
            // List<ComprobanteResumenDto> available at runtime, which lets readEntity bind a JSON
            // array to a typed list.
            List<ComprobanteResumenDto> lista=request.readEntity(new GenericType<List<ComprobanteResumenDto>>() {});                 
            return new Respuesta(
                        true,
                        "", 
                        "",
                        ESTADO.OK.VALUE(), 
                        lista);           
         }catch(Exception ex){
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo los comprobantes", ex);
             return new Respuesta(
                        false, 
                        "Error obteniendo los comprobantes", 
                        "getComprobanteFiltro "+ex.getMessage());          
        }
    }
       
}
