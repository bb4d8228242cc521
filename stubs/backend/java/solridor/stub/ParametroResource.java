/*
 * STAND-IN for the backend's general parameters (Parametro/parametros/{codigoApp}/{estadoApp}): the rows of table
 * "parametros" (data/parametros.json), with the document version stamped in comprobantes and the current app version.
 */
package solridor.stub;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ParametrosGeneralesDto;

@Path("Parametro")
public class ParametroResource {

    @GET
    @Path("parametros/{codigoApp}/{estadoApp}")
    @Produces(MediaType.APPLICATION_JSON)
    public ParametrosGeneralesDto parametros(@PathParam("codigoApp") String codigoApp, @PathParam("estadoApp") String estadoApp) {
        return Db.list("parametros", ParametrosGeneralesDto.class).stream()
                .filter(p -> p.getCodigoApp().equalsIgnoreCase(codigoApp) && p.getEstadoApp().equalsIgnoreCase(estadoApp))
                .findFirst().map(p -> Db.copy(p, ParametrosGeneralesDto.class))
                .orElseThrow(() -> Db.error("No existen parámetros para la aplicación " + codigoApp + "."));
    }
}
