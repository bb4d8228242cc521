/*
 * STAND-IN for the backend's proxy of Hacienda's taxpayer registry (api/v1/hacienda/contribuyente?identificacion=): answers the
 * registered taxpayer (name, identification type, activities) from a small registry kept in the stand-in's data; an identification
 * Hacienda does not know gives an error. Table: contribuyentes.
 */
package solridor.stub;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("api/v1/hacienda")
public class HaciendaContribuyenteResource {

    @GET
    @Path("contribuyente")
    @Produces(MediaType.APPLICATION_JSON)
    public Contribuyente contribuyente(@QueryParam("identificacion") String identificacion) {
        String buscada = identificacion == null ? "" : identificacion.replaceAll("[^0-9]", "");
        return Db.list("contribuyentes", Contribuyente.class).stream().filter(c -> c.identificacion.equals(buscada)).findFirst()
                .map(c -> Db.copy(c, Contribuyente.class))
                .orElseThrow(() -> Db.error("La identificación [" + identificacion + "] no está inscrita en Hacienda."));
    }
}
