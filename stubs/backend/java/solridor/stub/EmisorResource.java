/*
 * STAND-IN for the backend's emisor service (Emisor/*): lists a company's emisores (with the days left on their certificate computed
 * from the stored expiry), creates an emisor or merges an edit into the stored one, and replaces an emisor's economic activities.
 * Table: emisores.
 */
package solridor.stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ActividadEmisorDto;
import solridor.model.EmisorDto;

@Path("Emisor")
public class EmisorResource {

    static final DateTimeFormatter FECHA_CERT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @GET
    @Path("emisores/{idempresa}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<EmisorDto> emisores(@PathParam("idempresa") Integer idEmpresa) {
        return Db.list("emisores", EmisorDto.class).stream().filter(e -> idEmpresa.equals(Merge.idEmpresa(e)))
                .map(EmisorResource::copia).collect(Collectors.toList());
    }

    /** The lighter list the invoice screens load: the same emisores without the Hacienda and certificate credentials. */
    @GET
    @Path("emisoreslte/{idempresa}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<EmisorDto> emisoresLte(@PathParam("idempresa") Integer idEmpresa) {
        List<EmisorDto> lista = emisores(idEmpresa);
        for (EmisorDto emisor : lista) {
            emisor.setPassHacienda(null);
            emisor.setPassCertificado(null);
        }
        return lista;
    }

    @POST
    @Path("emisor")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EmisorDto save(EmisorDto emisor) {
        List<EmisorDto> emisores = Db.list("emisores", EmisorDto.class);
        if (emisor.getNombre() == null || emisor.getNombre().isBlank() || emisor.getNumeroIdentificacion() == null
                || emisor.getNumeroIdentificacion().isBlank()) {
            throw Db.error("El nombre y la identificación del emisor son requeridos.");
        }
        if (emisores.stream().anyMatch(e -> !e.getId().equals(emisor.getId()) && e.getNumeroIdentificacion().equals(emisor.getNumeroIdentificacion()))) {
            throw Db.error("Ya existe un emisor con la identificación " + emisor.getNumeroIdentificacion() + ".");
        }
        if (emisor.getId() == null) {
            emisor.setId(Db.nextId("emisores"));
            emisor.setInventarioActivo(emisor.getInventarioActivo() == null ? "N" : emisor.getInventarioActivo());
            emisor.setInventarioCompartido(emisor.getInventarioCompartido() == null ? "N" : emisor.getInventarioCompartido());
            emisor.setInvNotificaStock(emisor.getInvNotificaStock() == null ? "N" : emisor.getInvNotificaStock());
            emisor.setActividadesEconomicas(emisor.getActividadesEconomicas() == null ? new ArrayList<>() : emisor.getActividadesEconomicas());
            emisores.add(emisor);
            return copia(emisor);
        }
        return copia(Merge.into(SecurityResource.emisor(emisor.getId()), emisor));
    }

    @POST
    @Path("actividades")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EmisorDto actividades(EmisorDto emisor) {
        List<ActividadEmisorDto> actividades = emisor.getActividadesEconomicas() == null ? new ArrayList<>() : emisor.getActividadesEconomicas();
        if (actividades.stream().filter(a -> "S".equalsIgnoreCase(a.getPrincipal())).count() != 1) {
            throw Db.error("Debe de existir una sola actividad económica marcada como principal.");
        }
        for (ActividadEmisorDto actividad : actividades) {
            actividad.setId(Db.nextId("actividadesEmisor"));
        }
        EmisorDto guardado = SecurityResource.emisor(emisor.getId());
        guardado.setActividadesEconomicas(actividades);
        return copia(guardado);
    }

    /** A copy of the stored emisor with the certificate's days left counted from today. */
    static EmisorDto copia(EmisorDto emisor) {
        EmisorDto copia = Db.copy(emisor, EmisorDto.class);
        if (copia.getFechaExpiracionCert() != null && !copia.getFechaExpiracionCert().isBlank()) {
            Comprobantes.poner(copia, "expiraEnCert", (int) ChronoUnit.DAYS.between(LocalDateTime.now(), LocalDateTime.parse(copia.getFechaExpiracionCert(), FECHA_CERT)));
        }
        return copia;
    }
}
