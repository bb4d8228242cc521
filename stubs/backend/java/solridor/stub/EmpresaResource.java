/*
 * STAND-IN for the backend's company resource (Empresa/*): the stored company (table "empresas"), its saving (which never
 * touches the account state) and its monthly billing status, computed from the account state: only a paid company
 * ("A") is "Activo"; the state changes only in-process (BackendStub.setPaid, tests).
 */
package solridor.stub;

import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.EmpresaDto;
import solridor.model.EmpresaFacturacion;

@Path("Empresa")
public class EmpresaResource {

    /** Monthly fee of the plan, in colones. */
    static final BigDecimal MENSUALIDAD = new BigDecimal("15000");

    @GET
    @Path("empresaId/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public EmpresaDto empresa(@PathParam("id") Integer id) {
        return Db.copy(SecurityResource.empresa(id), EmpresaDto.class);
    }

    /** Saves what the company screen edits; estado and the plan flags stay as stored. */
    @POST
    @Path("empresa")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EmpresaDto guardar(EmpresaDto datos) {
        if (datos.getId() == null) {
            throw Db.error("Debe indicar la empresa.");
        }
        if (datos.getNombre() == null || datos.getNombre().trim().isEmpty()) {
            throw Db.error("El nombre de la empresa es obligatorio.");
        }
        EmpresaDto empresa = SecurityResource.empresa(datos.getId());
        empresa.setNombre(datos.getNombre().trim());
        empresa.setIdentificacion(datos.getIdentificacion());
        empresa.setTelefono(datos.getTelefono());
        empresa.setImpresoraService(datos.getImpresoraService());
        empresa.setImgaeBase64(datos.getImgaeBase64());
        return Db.copy(empresa, EmpresaDto.class);
    }

    @GET
    @Path("billing/{id}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public EmpresaFacturacion billing(@PathParam("id") Integer id) {
        EmpresaDto empresa = SecurityResource.empresa(id);
        LocalDate hoy = LocalDate.now();
        String mes = hoy.format(DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "CR")));
        boolean pagada = "A".equalsIgnoreCase(empresa.getEstado());
        JsonObject estado = new JsonObject();
        estado.addProperty("mes", mes.substring(0, 1).toUpperCase() + mes.substring(1));
        estado.addProperty("monto", MENSUALIDAD);
        estado.addProperty("estado", pagada ? "Activo" : "Vencido");
        estado.addProperty("mensaje", pagada ? "Mensualidad de " + mes + " pagada."
                : "La mensualidad de " + mes + " está vencida. Realice el pago para seguir facturando.");
        return Db.GSON.fromJson(estado, EmpresaFacturacion.class);
    }
}
