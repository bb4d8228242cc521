/*
 * STAND-IN for the backend's report mails (Reporte/envioresumencontable, Reporte/gastos): recomputes the period's sums from the
 * stored documents (sales of the branch and activity; the emisor's expenses) and mails them, with a PDF listing the documents,
 * into the mail outbox.
 */
package solridor.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteRecepcionResumenDto;
import solridor.model.ResumenContableDto;

@Path("Reporte")
public class ReporteResource {

    @POST
    @Path("envioresumencontable")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String resumenContable(ResumenContableDto resumen) {
        List<String> correos = ComprobanteConsultaResource.destinos(Arrays.asList(resumen.getCorreoDestino()));
        List<ComprobanteElectronicoDto> comprobantes = ComprobanteConsultaResource.filtrar(resumen.getIdSucursal(), resumen.getFechaIni(),
                resumen.getFechaFin(), resumen.getActividad());
        BigDecimal[] totales = ComprobanteConsultaResource.totales(comprobantes);
        String periodo = ComprobanteConsultaResource.fecha(resumen.getFechaIni()) + " al " + ComprobanteConsultaResource.fecha(resumen.getFechaFin());
        String emisor = SecurityResource.emisor(resumen.getIdEmisor()).getNombre();
        String cuerpo = "Resumen contable de " + emisor + ", sucursal " + SecurityResource.sucursal(resumen.getIdSucursal()).getNombre()
                + ", del " + periodo + ("%".equals(resumen.getActividad()) || resumen.getActividad() == null ? "" : ", actividad " + resumen.getActividad())
                + ":\nFacturas y tiquetes: " + totales[0] + "\nNotas de débito: " + totales[1] + "\nNotas de crédito: " + totales[2]
                + "\nTotal: " + totales[3];
        List<String> lineas = new ArrayList<>(List.of(cuerpo.split("\n")));
        lineas.add("");
        for (ComprobanteElectronicoDto c : comprobantes) {
            lineas.add(c.getFechaEmision().toLocalDate() + "  " + c.getTipoCom() + "  " + c.getNumeroConsecutivo() + "  "
                    + (c.getReceptor() == null ? "Cliente contado" : c.getReceptor().getNombre()) + "  " + c.getTotalComprobanteResumen());
        }
        Mail.send(String.join(", ", correos), "Resumen contable del " + periodo, cuerpo,
                Map.of("ResumenContable.pdf", Reports.pdf(Reports.print("Resumen contable del " + periodo, lineas))));
        return "Correo enviado a " + String.join(", ", correos) + ".";
    }

    @POST
    @Path("gastos")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String gastos(ResumenContableDto resumen) {
        List<String> correos = ComprobanteConsultaResource.destinos(Arrays.asList(resumen.getCorreoDestino()));
        List<ComprobanteRecepcionResumenDto> gastos = new ComprobanteRecepcionResource().gastos(resumen.getIdEmisor(),
                resumen.getFechaIni(), resumen.getFechaFin());
        BigDecimal total = gastos.stream().map(ComprobanteRecepcionResumenDto::getTotalComprobante).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal iva = gastos.stream().map(ComprobanteRecepcionResumenDto::getTotalImpuesto).reduce(BigDecimal.ZERO, BigDecimal::add);
        String periodo = ComprobanteConsultaResource.fecha(resumen.getFechaIni()) + " al " + ComprobanteConsultaResource.fecha(resumen.getFechaFin());
        String cuerpo = "Resumen de gastos de " + SecurityResource.emisor(resumen.getIdEmisor()).getNombre() + " del " + periodo
                + ":\nComprobantes: " + gastos.size() + "\nTotal de gastos: " + total + "\nTotal de IVA: " + iva;
        List<String> lineas = new ArrayList<>(List.of(cuerpo.split("\n")));
        lineas.add("");
        for (ComprobanteRecepcionResumenDto g : gastos) {
            lineas.add(g.getFechaComprobante().substring(0, 10) + "  " + g.getTipoCom() + "  " + g.getConsecutivo() + "  " + g.getEmisor()
                    + "  IVA " + g.getTotalImpuesto() + "  Total " + g.getTotalComprobante());
        }
        Mail.send(String.join(", ", correos), "Resumen de gastos del " + periodo, cuerpo,
                Map.of("ResumenGastos.pdf", Reports.pdf(Reports.print("Resumen de gastos del " + periodo, lineas))));
        return "Correo enviado a " + String.join(", ", correos) + ".";
    }
}
