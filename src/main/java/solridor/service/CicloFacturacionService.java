/*
 * Reads the billing cycles of an issuer from the remote API, either the single active cycle or the
 * full list, and wraps the result in a Respuesta. Both methods take the same steps: fill the {id}
 * placeholder, send a get, map a 404 to a connection message and any other error status to the
 * server's text, and otherwise deserialize the body. Exceptions are logged and returned as
 * failures.
 */
package solridor.service;

import solridor.model.CicloFacturacionDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

/**
 * Clase para manejar los servicios de la entidad CicloFacturacion
 */
public class CicloFacturacionService {

    /**
     * Método para obtener el ciclo de facturacion activo de un emisor derminado
     *
     * @param idEmisor
     * @return
     */
    public Respuesta getCicloFacturacionActivo(Integer idEmisor) {
        try {
            // Se llama a la api del ciclo de facturación
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("id", idEmisor);

            // The "activo" segment separates this endpoint from the list endpoint used by
            // getCiclosFacturacion, and the body here is a single CicloFacturacionDto.
            Request request = new Request("ciclofacturacion/emisor/activo", "/{id}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            CicloFacturacionDto cicloFacturacionDto = request.readEntity(CicloFacturacionDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), cicloFacturacionDto);

        } catch (Exception ex) {
            Logger.getLogger(CicloFacturacionService.class.getName()).log(Level.SEVERE, "Error obteniendo el ciclo de facturación.", ex);
            return new Respuesta(false, "Error obteniendo el ciclo de facturación.", "getCicloFacturacionActivo " + ex.getMessage());
        }
    }
    
    /**
     * Método para obtener todos los ciclos de facturación del emisor
     *
     * @param idEmisor
     * @return
     */
    public Respuesta getCiclosFacturacion(Integer idEmisor) {
        try {
            Map<String, Object> uriVar = new HashMap<>();
            uriVar.put("id", idEmisor);

            Request request = new Request("ciclofacturacion/emisor", "/{id}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            // The GenericType subclass keeps the element type at runtime, so each entry
            // deserializes as a CicloFacturacionDto.
            List<CicloFacturacionDto> lista = request.readEntity(new GenericType<List<CicloFacturacionDto>>() {
            });
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
        } catch (Exception ex) {
            // The issuer id is joined into both the log text and the user message, so a failure
            // for issuer 12 ends with "el id [12]".
            Logger.getLogger(EmpresaService.class.getName()).log(Level.SEVERE, "Error obteniendo los ciclos de facturación para el emisor el id [" + idEmisor + "]", ex);
            return new Respuesta(false, "Error obteniendo los ciclos de facturación para el emisor el id [" + idEmisor + "]", "getCiclosFacturacion " + ex.getMessage());
        }
    }
}
