/*
 * STAND-IN for the backend's api/v2/comprobantes/simplificado/{id}/reenviar-correo: mails a simplified-regime sale (stored in
 * table "comprobantes") to the given addresses, into the mail outbox.
 */
package solridor.stub;

import java.util.List;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("api/v2/comprobantes")
public class ComprobanteSimplificadoCorreoResource {

    @POST
    @Path("simplificado/{id}/reenviar-correo")
    @Produces(MediaType.TEXT_PLAIN)
    public String reenviar(@PathParam("id") Integer id, @QueryParam("destinatarios") List<String> destinatarios) {
        return ComprobanteConsultaResource.enviarCorreo(Comprobantes.porId(id), ComprobanteConsultaResource.destinos(destinatarios));
    }
}
