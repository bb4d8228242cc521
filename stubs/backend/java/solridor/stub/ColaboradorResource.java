/*
 * STAND-IN for the backend's collaborator service (colaborador CRUD and colaborador/empresa): lists a company's collaborators,
 * creates one or merges an edit into the stored one (name required, commission between 0 and 100 %), deletes one.
 * Table: colaboradores.
 */
package solridor.stub;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ColaboradorDto;
import solridor.model.EmpresaDto;

@Path("colaborador")
public class ColaboradorResource {

    @GET
    @Path("empresa/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ColaboradorDto> colaboradores(@PathParam("id") Integer idEmpresa) {
        return Db.list("colaboradores", ColaboradorDto.class).stream().filter(c -> idEmpresa.equals(Merge.idEmpresa(c)))
                .map(c -> Db.copy(c, ColaboradorDto.class)).collect(Collectors.toList());
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ColaboradorDto save(ColaboradorDto colaborador) {
        if (colaborador.getNombre() == null || colaborador.getNombre().isBlank()) {
            throw Db.error("El nombre del colaborador es requerido.");
        }
        if (colaborador.getPorcentaje() == null || colaborador.getPorcentaje().signum() < 0
                || colaborador.getPorcentaje().compareTo(new BigDecimal(100)) > 0) {
            throw Db.error("El porcentaje de comisión debe estar entre 0 y 100.");
        }
        colaborador.setEmpresa(new EmpresaDto(Merge.idEmpresa(colaborador)));
        if (colaborador.getId() != null) {
            return Db.copy(Merge.into(guardado(colaborador.getId()), colaborador), ColaboradorDto.class);
        }
        Comprobantes.poner(colaborador, "id", Db.nextId("colaboradores"));
        Db.list("colaboradores", ColaboradorDto.class).add(colaborador);
        return Db.copy(colaborador, ColaboradorDto.class);
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@PathParam("id") Integer id) {
        Db.list("colaboradores", ColaboradorDto.class).remove(guardado(id));
        return "Colaborador eliminado.";
    }

    static ColaboradorDto guardado(Integer id) {
        return Db.list("colaboradores", ColaboradorDto.class).stream().filter(c -> c.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("El colaborador no existe."));
    }
}
