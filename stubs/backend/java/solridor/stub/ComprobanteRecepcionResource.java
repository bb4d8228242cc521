/*
 * STAND-IN for the backend's reception of supplier documents (ComprobanteRecepcion/*) and for its mail inbox: table
 * "comprobantesRecepcion" holds the documents suppliers e-mailed in (estado "P", from the data file) and those the user confirmed
 * from an XML file. A confirmation (1 accept, 2 partial, 3 reject) is numbered from the branch counters (secuenciaAcepta,
 * secuenciaAceptaParcial, secuenciaRechaza; tipo 05/06/07), sent to the Hacienda stand-in ("procesando" until
 * Comprobante/estadocomprobante answers it) and, unless rejected, filed as an expense. Expenses also list the own purchase
 * invoices (tipo 08, table "comprobantesCompra").
 */
package solridor.stub;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ComprobanteCompraDto;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.model.SucursalEmisorDto;

@Path("ComprobanteRecepcion")
public class ComprobanteRecepcionResource {

    private static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A stored supplier document. */
    public static class Recibido {
        Integer id;
        Integer idEmisor;
        Integer idSucursal;
        String clave;
        String tipo;
        String consecutivo;
        String nombreEmisor;
        String fechaComprobante;
        LocalDateTime fechaRegistro;
        BigDecimal totalComprobante;
        BigDecimal totalImpuesto;
        /** P in the inbox, A accepted (fully or partly), R rejected. */
        String estado;
        String mensaje;
        String consecutivoReceptor;
        LocalDateTime fechaConfirmacion;
        String estadoHacienda;
    }

    public static List<Recibido> recibidos() {
        return Db.list("comprobantesRecepcion", Recibido.class);
    }

    @POST
    @Path("comprobanteRecepcion")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ComprobanteRecepcionDto recepcion(ComprobanteRecepcionDto dto) {
        Recibido recibido = Db.copy(dto, Recibido.class);
        if (recibido.clave == null || !recibido.clave.matches("\\d{50}")) {
            throw Db.error("La clave del comprobante no es válida.");
        }
        if (recibidos().stream().anyMatch(r -> recibido.clave.equals(r.clave) && r.idEmisor.equals(recibido.idEmisor) && !"P".equals(r.estado))) {
            throw Db.error("El comprobante ya fue confirmado.");
        }
        if (recibido.totalImpuesto == null) {
            recibido.totalImpuesto = BigDecimal.ZERO;
        }
        recibido.id = Db.nextId("comprobantesRecepcion");
        recibido.fechaRegistro = LocalDateTime.now();
        confirmar(recibido, recibido.mensaje);
        recibidos().removeIf(r -> recibido.clave.equals(r.clave) && r.idEmisor.equals(recibido.idEmisor));
        recibidos().add(recibido);
        return Db.copy(recibido, ComprobanteRecepcionDto.class);
    }

    @GET
    @Path("noAceptados/{idEmisor}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ComprobanteRecepcionDto> noAceptados(@PathParam("idEmisor") Integer idEmisor) {
        return recibidos().stream().filter(r -> idEmisor.equals(r.idEmisor) && "P".equals(r.estado))
                .map(r -> Db.copy(r, ComprobanteRecepcionDto.class)).collect(Collectors.toList());
    }

    @PUT
    @Path("{id}/aceptar")
    @Produces(MediaType.TEXT_PLAIN)
    public String aceptar(@PathParam("id") Integer id) {
        return confirmar(pendiente(id), "1").estado;
    }

    @PUT
    @Path("{id}/rechazar")
    @Produces(MediaType.TEXT_PLAIN)
    public String rechazar(@PathParam("id") Integer id) {
        return confirmar(pendiente(id), "3").estado;
    }

    /** The emisor's accepted supplier documents dated in the range, and its own purchase invoices (08). */
    @GET
    @Path("gastos/{idEmisor}/{fechaIni}/{fechaFin}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ComprobanteRecepcionResumenDto> gastos(@PathParam("idEmisor") Integer idEmisor, @PathParam("fechaIni") String fechaIni,
            @PathParam("fechaFin") String fechaFin) {
        List<ComprobanteRecepcionResumenDto> gastos = new ArrayList<>();
        for (Recibido r : recibidos()) {
            LocalDateTime dia = LocalDate.parse(r.fechaComprobante.substring(0, 10)).atStartOfDay();
            if (idEmisor.equals(r.idEmisor) && "A".equals(r.estado) && ComprobanteConsultaResource.enRango(dia, fechaIni, fechaFin)) {
                gastos.add(gasto(r.tipo, r.consecutivo, r.nombreEmisor, r.fechaComprobante, r.fechaConfirmacion, r.totalComprobante,
                        r.totalImpuesto, "2".equals(r.mensaje) ? "Aceptado parcialmente" : "Aceptado", r.estadoHacienda));
            }
        }
        for (ComprobanteCompraDto compra : Db.list("comprobantesCompra", ComprobanteCompraDto.class)) {
            LocalDateTime emision = compra.getFechaEmision();
            if (idEmisor.equals(compra.getEmisor().getId()) && ComprobanteConsultaResource.enRango(emision, fechaIni, fechaFin)) {
                gastos.add(gasto("08", compra.getNumeroConsecutivo(), compra.getReceptor().getNombre(), emision.withNano(0).format(FECHA_HORA),
                        emision, compra.getTotalComprobanteResumen(), compra.getMontoImpuestoResumen(), "Factura de compra", "aceptado"));
            }
        }
        return gastos;
    }

    private static ComprobanteRecepcionResumenDto gasto(String tipo, String consecutivo, String emisor, String fechaComprobante,
            LocalDateTime recepcion, BigDecimal total, BigDecimal impuesto, String mensaje, String estadoHacienda) {
        ComprobanteRecepcionResumenDto gasto = new ComprobanteRecepcionResumenDto();
        Comprobantes.poner(gasto, "tipoCom", tipo);
        Comprobantes.poner(gasto, "consecutivo", consecutivo);
        Comprobantes.poner(gasto, "emisor", emisor);
        Comprobantes.poner(gasto, "fechaComprobante", fechaComprobante);
        Comprobantes.poner(gasto, "fechaRecepcion", recepcion.withNano(0).format(FECHA_HORA) + ".0");
        Comprobantes.poner(gasto, "totalComprobante", total);
        Comprobantes.poner(gasto, "totalImpuesto", impuesto == null ? BigDecimal.ZERO : impuesto);
        Comprobantes.poner(gasto, "mensaje", mensaje);
        Comprobantes.poner(gasto, "estadoHacienda", estadoHacienda);
        return gasto;
    }

    private static Recibido pendiente(Integer id) {
        return recibidos().stream().filter(r -> r.id.equals(id) && "P".equals(r.estado)).findFirst()
                .orElseThrow(() -> Db.error("El comprobante ya no está pendiente de aceptación."));
    }

    /** Numbers the receiver's message from the branch counter of its kind and sends it to the Hacienda stand-in. */
    private static Recibido confirmar(Recibido recibido, String mensaje) {
        String tipo = switch (mensaje == null ? "" : mensaje) {
            case "1" -> "05";
            case "2" -> "06";
            case "3" -> "07";
            default -> throw Db.error("Debe indicar si acepta, acepta parcialmente o rechaza el comprobante.");
        };
        SucursalEmisorDto sucursal = SecurityResource.sucursal(recibido.idSucursal);
        recibido.consecutivoReceptor = Comprobantes.consecutivo(sucursal, SecurityResource.emisor(recibido.idEmisor), tipo,
                Comprobantes.siguienteNumero(sucursal, tipo));
        recibido.mensaje = mensaje;
        recibido.estado = "3".equals(mensaje) ? "R" : "A";
        recibido.fechaConfirmacion = LocalDateTime.now();
        recibido.estadoHacienda = "procesando";
        return recibido;
    }
}
