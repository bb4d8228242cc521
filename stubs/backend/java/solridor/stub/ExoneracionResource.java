/*
 * STAND-IN for the backend's exoneration catalogs (instituciones, TipoExoneracion/tipos) and its proxy of Hacienda's
 * exoneration look-up (api/v1/hacienda/exoneracion?autorizacion=): a registry of authorizations in data/exoneraciones.json.
 */
package solridor.stub;

import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import solridor.model.ExoneracionDto;
import solridor.model.InstitucionExoneracionDto;
import solridor.model.TipoExoneracionDto;

public class ExoneracionResource {

    /** A row of the registry: the authorization number and what Hacienda answers for it. */
    public static class Autorizacion {
        String autorizacion;
        ExoneracionDto exoneracion;
    }

    @Path("instituciones")
    public static class Instituciones {
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public List<InstitucionExoneracionDto> instituciones() {
            return Db.list("institucionesExoneracion", InstitucionExoneracionDto.class);
        }
    }

    @Path("TipoExoneracion")
    public static class Tipos {
        @GET
        @Path("tipos")
        @Produces(MediaType.APPLICATION_JSON)
        public List<TipoExoneracionDto> tipos() {
            return Db.list("tiposExoneracion", TipoExoneracionDto.class);
        }
    }

    @Path("api/v1/hacienda")
    public static class Hacienda {
        @GET
        @Path("exoneracion")
        @Produces(MediaType.APPLICATION_JSON)
        public ExoneracionDto exoneracion(@QueryParam("autorizacion") String autorizacion) {
            return Db.list("exoneraciones", Autorizacion.class).stream()
                    .filter(a -> a.autorizacion.equalsIgnoreCase(autorizacion == null ? "" : autorizacion.trim()))
                    .map(a -> a.exoneracion).findFirst()
                    .orElseThrow(() -> Db.error("El número de exoneración ingresado no existe."));
        }
    }
}
