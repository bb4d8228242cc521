/*
 * Fetches the neighbourhoods of one district with a GET that puts the province, canton and
 * district codes in the path, and returns them as a list of VBarrioDto inside a Respuesta. Errors
 * come back as a failed Respuesta rather than being thrown.
 */
package solridor.service;

import solridor.model.VBarrioDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

/**
 * Clase para manejar los servicios de la entidad Barrio
 */
public class BarrioService {

    /**
     * Método para obtener los barrios de un distrito
     *
     * @param codigoProvincia
     * @param codigoCanton
     * @param codigoDistrito
     * @return Respuesta con la lista de VBarrioDto en "Barrios"
     */
    public Respuesta getBarrios(String codigoProvincia, String codigoCanton, String codigoDistrito) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codigoProvincia", codigoProvincia);
            parametros.put("codigoCanton", codigoCanton);
            parametros.put("codigoDistrito", codigoDistrito);
            Request request = new Request("Barrio/barrios", "/{codigoProvincia}/{codigoCanton}/{codigoDistrito}", parametros);
            request.get();
            // On an error status, 404 gets a fixed connection message, and any other status passes
            // the response body through as the message.
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
            }
            // The anonymous GenericType subclass keeps the List<VBarrioDto> element type at
            // runtime, which a plain List.class would lose.
            List<VBarrioDto> lista = request.readEntity(new GenericType<List<VBarrioDto>>() {
            });
            return new Respuesta(true, "", "", "Barrios", lista);
        } catch (Exception ex) {
            Logger.getLogger(BarrioService.class.getName()).log(Level.SEVERE, "Error obteniendo los barrios", ex);
            return new Respuesta(false, "Error obteniendo la información de los barrios.", "getBarrios " + ex.getMessage());
        }
    }
}
