/*
 * STAND-IN for the backend's ComprobanteCompra/comprobanteElectronico (factura electrónica de compra, tipo 08): the purchase is
 * numbered from its branch's secuenciaFacturaCompra counter (consecutivo and clave as the sale documents, through Comprobantes)
 * and stored with its lines (table "comprobantesCompra", read back as an expense); no XML signing.
 */
package solridor.stub;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ComprobanteCompraDto;
import solridor.model.EmisorDto;
import solridor.model.SucursalEmisorDto;

@Path("ComprobanteCompra")
public class ComprobanteCompraResource {

    @POST
    @Path("comprobanteElectronico")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String comprobanteElectronico(ComprobanteCompraDto compra) {
        if (compra.getListaDetalleComprobantes() == null || compra.getListaDetalleComprobantes().isEmpty()) {
            throw Db.error("El comprobante no tiene líneas de detalle.");
        }
        if (compra.getReceptor() == null || compra.getReceptor().getCorreo() == null) {
            throw Db.error("El dato del Emisor es obligatorio en facturas electrónicas de compra.");
        }
        SucursalEmisorDto sucursal = SecurityResource.sucursal(compra.getSucursal().getId());
        EmisorDto emisor = SecurityResource.emisor(compra.getEmisor().getId());
        String consecutivo = Comprobantes.consecutivo(sucursal, emisor, "08", Comprobantes.siguienteNumero(sucursal, "08"));
        compra.setNumeroConsecutivo(consecutivo);
        compra.setClave(Comprobantes.clave(emisor, compra.getFechaEmision(), consecutivo));
        compra.setId(Db.nextId("comprobantesCompra"));
        Db.list("comprobantesCompra", ComprobanteCompraDto.class).add(compra);
        return compra.getNumeroConsecutivo();
    }
}
