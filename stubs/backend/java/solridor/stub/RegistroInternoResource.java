/*
 * STAND-IN for the backend's Comprobante/borrador (internal record): stored with its lines, each with its collaborator and
 * percentage, in table "comprobantes" with consecutivo and clave "0" (not sent to Hacienda), linked to the open cash box and
 * given the sale's side effects, through Comprobantes.
 */
package solridor.stub;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ComprobanteElectronicoDto;

@Path("Comprobante")
public class RegistroInternoResource {

    @POST
    @Path("borrador")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String borrador(ComprobanteElectronicoDto registro) {
        if (registro.getListaDetalleComprobantes() == null || registro.getListaDetalleComprobantes().isEmpty()) {
            throw Db.error("El registro no tiene líneas de detalle.");
        }
        return String.valueOf(Comprobantes.registrarSimplificado(registro).getId());
    }
}
