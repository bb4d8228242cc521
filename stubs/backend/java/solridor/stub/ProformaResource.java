/*
 * STAND-IN for the backend's Proforma resource (quotes, no Hacienda): stores each proforma with its lines (table "proformas",
 * a new id or the edited one), lists them by branch, dates and customer, deletes them, and renders the stored proforma as a
 * JasperPrint, which is also the PDF attached when it is e-mailed (into the mail outbox).
 */
package solridor.stub;

import static solridor.stub.Comprobantes.dinero;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import net.sf.jasperreports.engine.JasperPrint;
import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteResumenDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.EmisorDto;
import solridor.model.SucursalEmisorDto;

@Path("Proforma")
public class ProformaResource {

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** Stores a new proforma, or replaces the one with the same id (edit); answers the stored proforma as a report. */
    @POST
    @Path("proforma")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response proforma(ComprobanteProformaDto proforma) {
        if (proforma.getListaDetalleComprobantes() == null || proforma.getListaDetalleComprobantes().isEmpty()) {
            throw Db.error("La proforma no tiene líneas de detalle.");
        }
        List<ComprobanteProformaDto> proformas = Db.list("proformas", ComprobanteProformaDto.class);
        if (proforma.getId() == null) {
            proforma.setId(Db.nextId("proformas"));
            proformas.add(proforma);
        } else {
            proformas.set(proformas.indexOf(guardada(proforma.getId())), proforma);
        }
        return Reports.response(reporte(proforma));
    }

    @GET
    @Path("id/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ComprobanteProformaDto id(@PathParam("id") Integer id) {
        return Db.copy(guardada(id), ComprobanteProformaDto.class);
    }

    @GET
    @Path("remove/{id}")
    @Produces(MediaType.TEXT_PLAIN)
    public String remove(@PathParam("id") Integer id) {
        Db.list("proformas", ComprobanteProformaDto.class).remove(guardada(id));
        return "Proforma eliminada.";
    }

    /** The branch's proformas dated fechaIni to fechaFin (inclusive) whose customer name contains the text ("%" = all). */
    @GET
    @Path("proformasFiltro/{idSucursal}/{fechaIni}/{fechaFin}/{cliente}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ComprobanteResumenDto> proformasFiltro(@PathParam("idSucursal") Integer idSucursal, @PathParam("fechaIni") String fechaIni,
            @PathParam("fechaFin") String fechaFin, @PathParam("cliente") String cliente) {
        String texto = "%".equals(cliente) ? "" : cliente.toLowerCase();
        return Db.list("proformas", ComprobanteProformaDto.class).stream()
                .filter(p -> idSucursal.equals(Comprobantes.idDe(Comprobantes.campo(p, "sucursal"))))
                .filter(p -> ComprobanteConsultaResource.enRango(p.getFechaEmision(), fechaIni, fechaFin))
                .filter(p -> texto.isEmpty() || p.getReceptor() != null && p.getReceptor().getNombre().toLowerCase().contains(texto))
                .sorted(Comparator.comparing(ComprobanteProformaDto::getFechaEmision))
                .map(ProformaResource::resumen).collect(Collectors.toList());
    }

    /** E-mails the stored proforma's PDF to the address(es) given. */
    @GET
    @Path("reenvioproformacorreo/{idProforma}/{destino}")
    @Produces(MediaType.TEXT_PLAIN)
    public String reenvioproformacorreo(@PathParam("idProforma") Integer idProforma, @PathParam("destino") String destino) {
        ComprobanteProformaDto proforma = guardada(idProforma);
        List<String> correos = ComprobanteConsultaResource.destinos(List.of(destino));
        String emisor = SecurityResource.emisor(Comprobantes.idDe(Comprobantes.campo(proforma, "emisor"))).getNombre();
        Mail.send(String.join(", ", correos), "Proforma N° " + proforma.getId() + " de " + emisor,
                "Adjuntamos la proforma N° " + proforma.getId() + " de " + emisor + " del " + proforma.getFechaEmision().toLocalDate()
                + " por un total de " + dinero(proforma.getTotalComprobanteResumen()) + ".",
                Map.of("Proforma-" + proforma.getId() + ".pdf", Reports.pdf(reporte(proforma))));
        return "Correo enviado a " + String.join(", ", correos) + ".";
    }

    private static ComprobanteProformaDto guardada(Integer id) {
        return Db.list("proformas", ComprobanteProformaDto.class).stream().filter(p -> p.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("La proforma no existe."));
    }

    private static ComprobanteResumenDto resumen(ComprobanteProformaDto proforma) {
        ComprobanteResumenDto fila = new ComprobanteResumenDto();
        Comprobantes.poner(fila, "id", proforma.getId());
        Comprobantes.poner(fila, "numeroConsecutivo", String.valueOf(proforma.getId()));
        Comprobantes.poner(fila, "tipoCom", proforma.getTipoCom() == null ? "01" : proforma.getTipoCom());
        Comprobantes.poner(fila, "fechaEmision", proforma.getFechaEmision());
        Comprobantes.poner(fila, "receptor", proforma.getReceptor());
        Comprobantes.poner(fila, "totalComprobanteResumen", proforma.getTotalComprobanteResumen());
        Comprobantes.poner(fila, "reversadoTotal", "N");
        return fila;
    }

    /** The proforma document, built from the stored proforma. */
    private static JasperPrint reporte(ComprobanteProformaDto proforma) {
        EmisorDto emisor = SecurityResource.emisor(Comprobantes.idDe(Comprobantes.campo(proforma, "emisor")));
        SucursalEmisorDto sucursal = SecurityResource.sucursal(Comprobantes.idDe(Comprobantes.campo(proforma, "sucursal")));
        List<String> lineas = new ArrayList<>();
        lineas.add(emisor.getNombre() + " - Cédula " + emisor.getNumeroIdentificacion() + " - Sucursal: " + sucursal.getNombre());
        lineas.add("Fecha: " + proforma.getFechaEmision().format(FECHA) + "   Moneda: " + Comprobantes.campo(proforma, "codigoMonedaResumen")
                + " (tipo de cambio " + dinero((BigDecimal) Comprobantes.campo(proforma, "tipoCambioResumen")) + ")");
        lineas.add("Cliente: " + (proforma.getReceptor() == null ? "Sin cliente"
                : proforma.getReceptor().getNombre() + " (" + proforma.getReceptor().getNumeroIdentificacion() + ")"));
        lineas.add("----------------------------------------------------------------------------------------------");
        for (DetalleComProformaDto linea : proforma.getListaDetalleComprobantes()) {
            lineas.add(linea.getCantidad().stripTrailingZeros().toPlainString() + " x " + linea.getDetalle() + " @ "
                    + dinero(linea.getPrecioUnitario()) + " = " + dinero(linea.getMontoTotalLinea()));
            if (linea.getMontoDescuento() != null && linea.getMontoDescuento().signum() != 0) {
                lineas.add("      Descuento: -" + dinero(linea.getMontoDescuento()));
            }
            lineas.add("      Impuesto: " + dinero(linea.getMontoImpuesto()));
        }
        lineas.add("----------------------------------------------------------------------------------------------");
        lineas.add("Subtotal: " + dinero(proforma.getTotalVentaResumen()));
        lineas.add("Descuentos: " + dinero(proforma.getTotalDescuentosResumen()));
        lineas.add("Impuestos: " + dinero(proforma.getMontoImpuestoResumen()));
        lineas.add("TOTAL: " + dinero(proforma.getTotalComprobanteResumen()));
        if (proforma.getDocumentoReferencia() != null && !proforma.getDocumentoReferencia().isBlank()) {
            lineas.add("Referencia: " + proforma.getDocumentoReferencia());
        }
        lineas.add("Documento sin valor fiscal: cotización.");
        return Reports.print("Proforma N° " + proforma.getId(), lineas);
    }
}
