/*
 * Loads the list of provinces from the Provincia/provincias route and returns it in a Respuesta
 * labelled "Provincias". An error status or a caught exception becomes a failed Respuesta, with a
 * 404 reported using the fixed connection message.
 */
package solridor.service;

import solridor.model.ProvinciaDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ProvinciaService {

    public ProvinciaService() {

    }

    public Respuesta getProvincias() {
        try {
            Request request = new Request("Provincia/provincias");
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }
            // The GenericType subclass carries the element type so the body is read as a
            // List<ProvinciaDto>.
            List<ProvinciaDto> lista = (List<ProvinciaDto>) request.readEntity(new GenericType<List<ProvinciaDto>>() {});
            return new Respuesta(true, "", "", "Provincias", lista);
        } catch (Exception ex) {
            Logger.getLogger(ProvinciaService.class.getName()).log(Level.SEVERE, "Error obteniendo las provincias", ex);
            return new Respuesta(false, "Error obteniendo la información de las provinvias.", "getProvincias " + ex.getMessage());
        }
    }
}
