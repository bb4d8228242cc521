/*
 * STAND-IN for the backend's ComprobanteHacienda/* (Hacienda's state of documents): the answers the Hacienda stand-in gave to the
 * branch's issued documents (table "comprobantesHacienda", kept by Comprobantes) and to the receiver's confirmations of supplier
 * documents (table "comprobantesRecepcion"), each with Hacienda's answer XML (base64) once answered.
 */
package solridor.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ComprobanteHaciendaDto;
import solridor.model.EmisorDto;

@Path("ComprobanteHacienda")
public class ComprobanteHaciendaResource {

    @GET
    @Path("comprobanteHaciendaFechas/{idSucursal}/{tipo}/{fechaIni}/{fechaFin}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ComprobanteHaciendaDto> emitidos(@PathParam("idSucursal") Integer idSucursal, @PathParam("tipo") String tipo,
            @PathParam("fechaIni") String fechaIni, @PathParam("fechaFin") String fechaFin) {
        return ComprobanteConsultaResource.filtrar(idSucursal, fechaIni, fechaFin, "%").stream().filter(c -> tipo.equals(c.getTipoCom()))
                .map(c -> Comprobantes.hacienda(c.getClave())).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @GET
    @Path("comprobanteHaciendaRecepcionFechas/{idSucursal}/{fechaIni}/{fechaFin}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ComprobanteHaciendaDto> recibidos(@PathParam("idSucursal") Integer idSucursal, @PathParam("fechaIni") String fechaIni,
            @PathParam("fechaFin") String fechaFin) {
        return ComprobanteRecepcionResource.recibidos().stream()
                .filter(r -> idSucursal.equals(r.idSucursal) && r.fechaConfirmacion != null
                        && ComprobanteConsultaResource.enRango(r.fechaConfirmacion, fechaIni, fechaFin))
                .map(ComprobanteHaciendaResource::respuesta).collect(Collectors.toList());
    }

    private static ComprobanteHaciendaDto respuesta(ComprobanteRecepcionResource.Recibido r) {
        String confirmacion = switch (r.mensaje) {
            case "1" -> "aceptación";
            case "2" -> "aceptación parcial";
            default -> "rechazo";
        };
        boolean respondido = "aceptado".equals(r.estadoHacienda);
        String detalle = "La confirmación de " + confirmacion + " N° " + r.consecutivoReceptor + " del comprobante con clave " + r.clave
                + (respondido ? " fue aceptada." : " está en proceso.");
        ComprobanteHaciendaDto dto = new ComprobanteHaciendaDto();
        Comprobantes.poner(dto, "clave", r.clave);
        Comprobantes.poner(dto, "tipo", r.tipo);
        Comprobantes.poner(dto, "fecha", r.fechaConfirmacion.withNano(0).toString());
        Comprobantes.poner(dto, "enviado", "S");
        Comprobantes.poner(dto, "interno", "N");
        Comprobantes.poner(dto, "estadoComprobante", r.estadoHacienda);
        Comprobantes.poner(dto, "reversadoTotal", "N");
        Comprobantes.poner(dto, "respuestaEnvio", detalle);
        if (respondido) {
            EmisorDto receptor = SecurityResource.emisor(r.idEmisor);
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MensajeHacienda><Clave>" + r.clave + "</Clave><NombreEmisor>"
                    + Comprobantes.xml(r.nombreEmisor) + "</NombreEmisor><NombreReceptor>" + Comprobantes.xml(receptor.getNombre())
                    + "</NombreReceptor><Mensaje>" + r.mensaje + "</Mensaje><DetalleMensaje>" + Comprobantes.xml(detalle)
                    + "</DetalleMensaje><MontoTotalImpuesto>"
                    + r.totalImpuesto.toPlainString() + "</MontoTotalImpuesto><TotalFactura>" + r.totalComprobante.toPlainString()
                    + "</TotalFactura></MensajeHacienda>";
            Comprobantes.poner(dto, "respuestaXml", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        }
        return dto;
    }
}
