/*
 * STAND-IN for the backend's sale endpoints Comprobante/comprobanteElectronico and Comprobante/simplificado:
 * the document is numbered, stored and given its side effects by Comprobantes; the reply is the ticket (JasperPrint).
 */
package solridor.stub;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.ComprobanteElectronicoDto;

@Path("Comprobante")
public class ComprobanteResource {

    @POST
    @Path("comprobanteElectronico")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response comprobanteElectronico(ComprobanteElectronicoDto comprobante) {
        validar(comprobante);
        return Reports.response(Comprobantes.tiquete(Comprobantes.emitir(comprobante)));
    }

    @POST
    @Path("simplificado")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response simplificado(ComprobanteElectronicoDto comprobante) {
        validar(comprobante);
        return Reports.response(Comprobantes.tiquete(Comprobantes.registrarSimplificado(comprobante)));
    }

    private static void validar(ComprobanteElectronicoDto comprobante) {
        if (comprobante.getListaDetalleComprobantes() == null || comprobante.getListaDetalleComprobantes().isEmpty()) {
            throw Db.error("El comprobante no tiene líneas de detalle.");
        }
        if ("01".equals(comprobante.getTipoCom()) && comprobante.getReceptor() == null) {
            throw Db.error("El dato del cliente es obligatorio en facturas electrónicas.");
        }
    }
}
