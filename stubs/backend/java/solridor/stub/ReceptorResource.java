/*
 * STAND-IN for the backend's customer (receptor) service: Receptor/* and the paged api/v1/receptores, kept in table
 * "receptores" (ReceptorDto rows with their emisor {id} and empresa {id}).
 */
package solridor.stub;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ReceptorDto;

@Path("Receptor")
public class ReceptorResource {

    static List<ReceptorDto> receptores() {
        return Db.list("receptores", ReceptorDto.class);
    }

    @GET
    @Path("receptorIdentificacion/{idEmisor}/{numero}")
    @Produces(MediaType.APPLICATION_JSON)
    public ReceptorDto porIdentificacion(@PathParam("idEmisor") Integer idEmisor, @PathParam("numero") String numero) {
        return receptores().stream()
                .filter(r -> idEmisor.equals(ref(r, "emisor")) && numero.trim().equals(r.getNumeroIdentificacion()))
                .findFirst().map(r -> Db.copy(r, ReceptorDto.class))
                .orElseThrow(() -> Db.error("No existe un cliente con la identificación " + numero + "."));
    }

    /** Id null or 0 = a new customer; otherwise the stored one is replaced by what the client sends. */
    @POST
    @Path("receptor")
    @Produces(MediaType.APPLICATION_JSON)
    public ReceptorDto guardar(ReceptorDto receptor) {
        Integer idEmisor = ref(receptor, "emisor");
        if (idEmisor == null) {
            throw Db.error("Seleccione un emisor.");
        }
        if (blank(receptor.getNumeroIdentificacion()) || blank(receptor.getNombre())) {
            throw Db.error("La identificación y el nombre del cliente son requeridos.");
        }
        boolean nuevo = receptor.getId() == null || receptor.getId() == 0;
        for (ReceptorDto r : receptores()) {
            if (idEmisor.equals(ref(r, "emisor")) && receptor.getNumeroIdentificacion().trim().equals(r.getNumeroIdentificacion())
                    && (nuevo || !r.getId().equals(receptor.getId()))) {
                throw Db.error("Ya existe un cliente con la identificación " + r.getNumeroIdentificacion() + ".");
            }
        }
        ReceptorDto fila = Db.copy(receptor, ReceptorDto.class);
        fila.setNumeroIdentificacion(receptor.getNumeroIdentificacion().trim());
        Comprobantes.poner(fila, "estado", "A");
        if (nuevo) {
            fila.setId(Db.nextId("receptores"));
            receptores().add(fila);
        } else {
            receptores().set(receptores().indexOf(buscar(receptor.getId())), fila);
        }
        return Db.copy(fila, ReceptorDto.class);
    }

    @GET
    @Path("id/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ReceptorDto porId(@PathParam("id") Integer id) {
        return Db.copy(buscar(id), ReceptorDto.class);
    }

    @GET
    @Path("receptores/{idEmisor}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ReceptorDto> delEmisor(@PathParam("idEmisor") Integer idEmisor) {
        return receptores().stream().filter(r -> idEmisor.equals(ref(r, "emisor")) && "A".equals(r.getEstado()))
                .sorted(Comparator.comparing(r -> texto(r.getNombre())))
                .map(r -> Db.copy(r, ReceptorDto.class)).collect(Collectors.toList());
    }

    /** The invoice's customer search: active customers whose name or identification contains the text ("%" = all). */
    @GET
    @Path("receptoresbusquedalte/{idEmisor}/{nombre}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ReceptorDto> busqueda(@PathParam("idEmisor") Integer idEmisor, @PathParam("nombre") String nombre) {
        return delEmisor(idEmisor).stream().filter(r -> contiene(nombre, r.getNombre(), r.getNumeroIdentificacion()))
                .collect(Collectors.toList());
    }

    /** A customer used by a comprobante is inactivated; one never used is removed. */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.TEXT_PLAIN)
    public String eliminar(@PathParam("id") Integer id) {
        ReceptorDto receptor = buscar(id);
        boolean usado = Db.list("comprobantes", ComprobanteElectronicoDto.class).stream()
                .anyMatch(c -> c.getReceptor() != null && id.equals(c.getReceptor().getId()));
        if (usado) {
            Comprobantes.poner(receptor, "estado", "I");
            return "Cliente inactivado.";
        }
        receptores().remove(receptor);
        return "Cliente eliminado.";
    }

    static ReceptorDto buscar(Integer id) {
        return receptores().stream().filter(r -> r.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("El cliente no existe."));
    }

    /** The id of a nested {id} object of a stored row (the DTOs keep no getter for some of them). */
    static Integer ref(Object fila, String campo) {
        return Comprobantes.idDe(Comprobantes.campo(fila, campo));
    }

    static boolean blank(String valor) {
        return valor == null || valor.trim().isEmpty();
    }

    /** Lower case without accents, for searching and sorting. */
    static String texto(String valor) {
        return valor == null ? "" : Normalizer.normalize(valor, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** True when the filter is empty or "%", or one of the values contains it. */
    static boolean contiene(String filtro, String... valores) {
        if (blank(filtro) || "%".equals(filtro.trim())) {
            return true;
        }
        String buscado = texto(filtro.trim());
        for (String valor : valores) {
            if (texto(valor).contains(buscado)) {
                return true;
            }
        }
        return false;
    }

    /** A PageResponse as the client reads it (page numbers from 0), written as JSON. */
    static Response pagina(List<?> filas, int page, int size) {
        int tamano = size <= 0 ? 20 : size;
        int total = filas.size();
        int paginas = (total + tamano - 1) / tamano;
        int desde = Math.min(Math.max(page, 0) * tamano, total);
        Map<String, Object> respuesta = new LinkedHashMap<>();
        respuesta.put("content", new ArrayList<>(filas.subList(desde, Math.min(desde + tamano, total))));
        respuesta.put("number", Math.max(page, 0));
        respuesta.put("size", tamano);
        respuesta.put("totalElements", total);
        respuesta.put("totalPages", paginas);
        respuesta.put("first", page <= 0);
        respuesta.put("last", page >= paginas - 1);
        return Response.ok(Db.GSON.toJson(respuesta), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
    }

    /** The customers screen: paged, filtered by name, identification or e-mail, sorted. */
    @Path("api/v1/receptores")
    public static class Paginado {

        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public Response receptores(@QueryParam("idEmisor") Integer idEmisor, @QueryParam("idEmpresa") Integer idEmpresa,
                @QueryParam("filtro") String filtro, @QueryParam("page") int page, @QueryParam("size") int size,
                @QueryParam("sortBy") String sortBy, @QueryParam("sortDir") String sortDir) {
            Comparator<ReceptorDto> orden = "recIdentificacion".equals(sortBy)
                    ? Comparator.comparing(r -> texto(r.getNumeroIdentificacion()))
                    : "recCorreo".equals(sortBy) ? Comparator.comparing(r -> texto(r.getCorreo()))
                    : Comparator.comparing(r -> texto(r.getNombre()));
            if ("DESC".equalsIgnoreCase(sortDir)) {
                orden = orden.reversed();
            }
            List<ReceptorDto> filas = ReceptorResource.receptores().stream()
                    .filter(r -> Objects.equals(idEmisor, ref(r, "emisor"))
                            && (idEmpresa == null || ref(r, "empresa") == null || idEmpresa.equals(ref(r, "empresa"))))
                    .filter(r -> contiene(filtro, r.getNombre(), r.getNumeroIdentificacion(), r.getCorreo()))
                    .sorted(orden).collect(Collectors.toList());
            return pagina(filas, page, size);
        }
    }
}
