package solridor.service;

import solridor.model.CabysQueryDto;
import solridor.model.CabysTv;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Consultas al catálogo CABYS de Hacienda a través del backend: GET api/v1/hacienda/cabys con
 * {@code codigo} y/o {@code q} (texto de la descripción). La respuesta tiene la forma de Hacienda:
 * {@code {"cabys": [{codigo, descripcion, impuesto}]}}.
 */
public class CabysService {

    /**
     * Busca códigos CABYS por código y/o por texto de la descripción.
     *
     * @return Respuesta con la lista de CabysTv en ESTADO.OK
     */
    public Respuesta getCabysQuery(String codigo, String descripcion) {
        try {
            Map<String, Object> queryParams = new HashMap<>();
            if (codigo != null && !codigo.trim().isEmpty()) {
                queryParams.put("codigo", codigo.trim());
            }
            if (descripcion != null && !descripcion.trim().isEmpty()) {
                queryParams.put("q", descripcion.trim());
            }
            Request request = new Request("api/v1/hacienda/cabys", queryParams);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
            }
            List<CabysTv> lista = request.readEntity(CabysQueryDto.class).getCabys().stream()
                    .map(CabysTv::new).collect(Collectors.toList());
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
        } catch (Exception ex) {
            Logger.getLogger(CabysService.class.getName()).log(Level.SEVERE, "Error consultando CABYS.", ex);
            return new Respuesta(false, "No se pudo consultar el catálogo CABYS.", "getCabysQuery " + ex.getMessage());
        }
    }

    /**
     * Obtiene el código CABYS {@code codigo} del catálogo de Hacienda.
     *
     * @return Respuesta con el CabysTv en ESTADO.OK
     */
    public Respuesta getCabysByCodigoExternal(String codigo) {
        try {
            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("codigo", codigo);
            Request request = new Request("api/v1/hacienda/cabys", queryParams);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
            }
            List<CabysTv> lista = request.readEntity(CabysQueryDto.class).getCabys().stream()
                    .map(CabysTv::new).collect(Collectors.toList());
            if (lista.isEmpty()) {
                return new Respuesta(false, "No existe el código CABYS [" + codigo + "].", "");
            }
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista.get(0));
        } catch (Exception ex) {
            Logger.getLogger(CabysService.class.getName()).log(Level.SEVERE, "Error consultando el CABYS [" + codigo + "]", ex);
            return new Respuesta(false, "No se pudo consultar el código CABYS.", "getCabysByCodigoExternal " + ex.getMessage());
        }
    }
}
