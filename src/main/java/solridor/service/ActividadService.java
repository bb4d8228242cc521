package solridor.service;

import solridor.model.ActividadDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Clase para manejar los servicios del catálogo de actividades económicas
 */
public class ActividadService {

    /**
     * Método para obtener una actividad económica por su código
     *
     * @param codigo código de la actividad
     * @return Respuesta con el ActividadDto en ESTADO.OK
     */
    public Respuesta getByActividad(String codigo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codigo", codigo);
            Request request = new Request("Actividad/actividad", "/{codigo}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
            }
            ActividadDto actividad = request.readEntity(ActividadDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), actividad);
        } catch (Exception ex) {
            Logger.getLogger(ActividadService.class.getName()).log(Level.SEVERE, "Error obteniendo la actividad [" + codigo + "]", ex);
            return new Respuesta(false, "Error obteniendo la actividad económica.", "getByActividad " + ex.getMessage());
        }
    }
}
