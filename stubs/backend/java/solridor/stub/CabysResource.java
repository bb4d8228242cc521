/*
 * STAND-IN for the backend's proxy of Hacienda's CABYS catalogue (api/v1/hacienda/cabys): searched in a small
 * catalogue kept in table "cabys" (data/cabys.json), by code (prefix) and/or by words of the description.
 */
package solridor.stub;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.CabysDto;

@Path("api/v1/hacienda")
public class CabysResource {

    private static final int TOP = 50;

    /** Hacienda's reply shape: {"cabys": [...], "cantidad": n, "total": n}; every word of q must be in the description. */
    @GET
    @Path("cabys")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cabys(@QueryParam("codigo") String codigo, @QueryParam("q") String q) {
        if (ReceptorResource.blank(codigo) && ReceptorResource.blank(q)) {
            throw Db.error("Debe indicar un código o una descripción para buscar.");
        }
        List<String> palabras = ReceptorResource.blank(q) ? Collections.emptyList()
                : Arrays.asList(ReceptorResource.texto(q.trim()).split("\\s+"));
        List<CabysDto> encontrados = Db.list("cabys", CabysDto.class).stream()
                .filter(c -> ReceptorResource.blank(codigo) || c.getCodigo().startsWith(codigo.trim()))
                .filter(c -> palabras.stream().allMatch(ReceptorResource.texto(c.getDescripcion())::contains))
                .collect(Collectors.toList());
        Map<String, Object> respuesta = new LinkedHashMap<>();
        respuesta.put("cabys", encontrados.subList(0, Math.min(TOP, encontrados.size())));
        respuesta.put("cantidad", Math.min(TOP, encontrados.size()));
        respuesta.put("total", encontrados.size());
        return Response.ok(Db.GSON.toJson(respuesta), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
    }
}
