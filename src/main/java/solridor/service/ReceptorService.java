/*
 * Gives client-side access to the receptor endpoints: lookup by issuer and identification number,
 * save, fetch by id, list by issuer, two name searches, a paged and sorted listing, and deletion.
 * Each method fills a parameter map, builds a new Request for its route and sends it with get,
 * post or delete. It checks isError before reading the body into a ReceptorDto, a list of them or
 * a PageResponse. Error statuses and caught exceptions come back as a failed Respuesta. A 404 is
 * shown as a connection problem, and other statuses pass the server's text on. The class holds no
 * fields, so calls are independent and need no order.
 */
package solridor.service;

import solridor.model.PageResponse;
import solridor.model.ReceptorDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class ReceptorService {
    
    public ReceptorService() {
        
    }
    
    /**
     * Looks up one issuer's receptor by identification number. Both values fill path segments, so
     * numero is sent exactly as passed, with no trimming or blank check.
     */
    public Respuesta getReceptorIdenificacion(Integer idEmisor, String numero) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("numero", numero);
            Request request = new Request("Receptor/receptorIdentificacion", "/{idEmisor}/{numero}", parametros);
            request.get();
            if (request.isError()) {

                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            ReceptorDto receptor = (ReceptorDto) request.readEntity(ReceptorDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), receptor);
        }catch (Exception ex) {
            Logger.getLogger(ReceptorService.class.getName()).log(Level.SEVERE, "Error obteniendo el receptor con la cedula [" + numero + "]", ex);
            return new Respuesta(false, "Error obteniendo la información del receptor.", "getReceptorIdenificacion " + ex.getMessage());
        }
    }

    /**
     * Posts the receptor and makes the DTO read from the reply, not the argument, the payload,
     * labelled "Receptor".
     */
    public Respuesta saveReceptor(ReceptorDto receptor) {
        try {
            Request request = new Request("Receptor/receptor");
            request.post(receptor);
            if (request.isError()) {

                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            ReceptorDto receptorDto = (ReceptorDto) request.readEntity(ReceptorDto.class);
            return new Respuesta(true, "", "", "Receptor", receptorDto);
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error guardando el receptor.", ex);
            return new Respuesta(false, "Error guardando el receptor.", "saveComprobante " + ex.getMessage());
        }
    }

    public Respuesta getReceptorId(Integer id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);
            
            // The id is stored under the key id to fill the {id} placeholder, and the reply is
            // read as a single ReceptorDto.
            Request request = new Request("Receptor/id", "/{id}", parametros);
            request.get();

            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }
            ReceptorDto receptorDto = (ReceptorDto) request.readEntity(ReceptorDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), receptorDto);
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteService.class.getName()).log(Level.SEVERE, "Error obteniendo el receptor.", ex);
            return new Respuesta(false, "Error obteniendo el receptor.", "getReceptorId " + ex.getMessage());
        }
    }

    /**
     * Lists all receptors of an issuer in one call. The label here is "Receptor", whereas the name
     * searches below use the ESTADO.OK value.
     */
    public Respuesta getReceptorIdEmisor(Integer idEmisor) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            Request request = new Request("Receptor/receptores", "/{idEmisor}", parametros);
            request.get();
            
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            List<ReceptorDto> lista = (List<ReceptorDto>) request.readEntity(new GenericType<List<ReceptorDto>>() {
            });
            return new Respuesta(true, "", "", "Receptor", lista);
        } catch (Exception ex) {
            Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo los receptores.", ex);
            return new Respuesta(false, "Error obteniendo la información de los receptores.", "getReceptorIdEmisor " + ex.getMessage());
        }
    }

    public Respuesta getReceptorEmisorYNombre(Integer idEmisor, String nombre) {
        try {
            // A null or empty name becomes the value of ESTADO.EMPTY_PARAM so the {nombre} segment
            // is always filled. The server receives that marker in place of a blank search.
            if(nombre == null || nombre.isEmpty()) nombre = ESTADO.EMPTY_PARAM.VALUE();
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("nombre", nombre);
            Request request = new Request("Receptor/receptoresNombreYEmisor", "/{idEmisor}/{nombre}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }
            List<ReceptorDto> lista = (List<ReceptorDto>) request.readEntity(new GenericType<List<ReceptorDto>>() {
            });
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
        } catch (Exception ex) {
            Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo los receptores.", ex);
            return new Respuesta(false, "Error obteniendo la información de los receptores.", "getReceptorIdEmisor " + ex.getMessage());
        }
    }

    /**
     * Takes the same inputs and handles blank names the same way as getReceptorEmisorYNombre, but
     * calls the receptoresbusquedalte route; the two differ only in route and in the method name
     * they log.
     */
    public Respuesta buscarReceptoresLte(Integer idEmisor, String nombre) {
        try {
            if(nombre == null || nombre.isEmpty()) nombre = ESTADO.EMPTY_PARAM.VALUE();
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("nombre", nombre);
            Request request = new Request("Receptor/receptoresbusquedalte", "/{idEmisor}/{nombre}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            List<ReceptorDto> lista = (List<ReceptorDto>) request.readEntity(new GenericType<List<ReceptorDto>>() {
            });
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
        } catch (Exception ex) {
            Logger.getLogger(ReceptorService.class.getName()).log(Level.SEVERE, "Error obteniendo los receptores.", ex);
            return new Respuesta(false, "Error obteniendo la información de los receptores.", "buscarReceptoresLte " + ex.getMessage());
        }
    }

    /**
     * Obtiene una página de receptores del emisor con soporte de búsqueda y ordenación.
     *
     * @param idEmisor  id del emisor
     * @param idEmpresa id de la empresa del usuario
     * @param filtro    texto libre de búsqueda (puede ser null o vacío)
     * @param page      número de página
     * @param size      registros por página
     * @param sortBy    campo de ordenación
     * @param sortDir   ASC o DESC
     * @return Respuesta con PageResponse&lt;ReceptorDto&gt; en data
     */
    @SuppressWarnings("unchecked")
    public Respuesta getReceptoresPaginado(Integer idEmisor, Integer idEmpresa, String filtro,
                                            int page, int size, String sortBy, String sortDir) {
        try {
            // These values go to Request with a route but no path template, unlike the other
            // methods here, so none of them fills a {..} placeholder.
            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("idEmisor",  idEmisor);
            queryParams.put("idEmpresa", idEmpresa);
            // Blank search text is left out entirely rather than sent empty, and text with content
            // is trimmed. "  ana " is sent as "ana", while "   " adds no filtro entry at all.
            if (filtro != null && !filtro.trim().isEmpty()) {
                queryParams.put("filtro", filtro.trim());
            }
            // page and size are passed as given, with no bounds check, so zero or negative values
            // reach the server unchanged.
            queryParams.put("page",    page);
            queryParams.put("size",    size);
            // Missing or empty sort settings fall back to recNombre ascending. A non-empty sortDir
            // such as "desc" is sent unchanged, with no case or value check.
            queryParams.put("sortBy",  sortBy  != null && !sortBy.isEmpty()  ? sortBy  : "recNombre");
            queryParams.put("sortDir", sortDir != null && !sortDir.isEmpty() ? sortDir : "ASC");

            Request request = new Request("api/v1/receptores", queryParams);
            request.get();

            if (request.isError()) {
                String errorMsg = request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : (String) request.readEntity(String.class);
                return new Respuesta(false, errorMsg, "");
            }
            PageResponse<ReceptorDto> pageResponse =
                    (PageResponse<ReceptorDto>) request.readEntity(new GenericType<PageResponse<ReceptorDto>>() {});
            return new Respuesta(true, "", "", "PageResponse", pageResponse);

        } catch (Exception ex) {
            Logger.getLogger(ReceptorService.class.getName())
                  .log(Level.SEVERE, "Error obteniendo receptores paginados.", ex);
            return new Respuesta(false,
                    "Error obteniendo la información de los clientes.",
                    "getReceptoresPaginado " + ex.getMessage());
        }
    }

    /**
     * Elimina un receptor del sistema.
     *
     * @param id id del receptor a eliminar
     * @return Respuesta con estado OK si fue exitoso
     */
    public Respuesta deleteReceptor(Integer id) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("id", id);

            // Uses the bare Receptor route and sends with delete() rather than get(), so the {id}
            // value alone picks the record; for example, id 12 fills the segment with 12.
            Request request = new Request("Receptor", "/{id}", parametros);
            request.delete();

            if (request.isError()) {
                String errorMsg = request.getStatus() == 404
                        ? "No se pudo establecer conexión con el servidor."
                        : (String) request.readEntity(String.class);
                return new Respuesta(false, errorMsg, "");
            }
            // Success carries a fixed confirmation text as the payload. The reply body is never
            // read on this path.
            return new Respuesta(true, "", "", solridor.util.ESTADO.OK.VALUE(),
                    "Receptor eliminado correctamente.");

        } catch (Exception ex) {
            Logger.getLogger(ReceptorService.class.getName())
                  .log(Level.SEVERE, "Error eliminando el receptor.", ex);
            return new Respuesta(false, "Error eliminando el receptor.",
                    "deleteReceptor " + ex.getMessage());
        }
    }
}
