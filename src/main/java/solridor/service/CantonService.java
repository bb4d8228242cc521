/*
 * Asks the remote API for the cantons of one province and returns them as a list inside a
 * Respuesta. HTTP errors and exceptions come back as failed responses instead of being thrown.
 */
package solridor.service;

import solridor.model.CantonDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

/**
 * Clase para manejar los servicios de la entidad Canton
 */
public class CantonService {

    /**
     * Método para obtener los cantones de una provincia
     *
     * @param idProvincia
     * @return
     */
    public Respuesta getCantonIdProvincia(Integer idProvincia) {

        try {
            // Se llama a la api de cantones
            Map<String, Object> uriVar = new HashMap<>();
            // The key "idprovincia" must match the {idprovincia} placeholder exactly, including
            // its lower case.
            uriVar.put("idprovincia", idProvincia);

            Request request = new Request("Canton/canton", "/{idprovincia}", uriVar);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, (request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class)), "");
            }

            List<CantonDto> lista = request.readEntity(new GenericType<List<CantonDto>>() {
            });
            // The fourth argument is the literal "Cantones", not the ESTADO.OK value that the
            // other services pass.
            return new Respuesta(true, "", "", "Cantones", lista);

        } catch (Exception ex) {
            Logger.getLogger(CantonService.class.getName()).log(Level.SEVERE, "Error obteniendo las provincias", ex);
            return new Respuesta(false, "Error obteniendo la información de las provinvias.", "getProvincias " + ex.getMessage());
        }

    }
}
