/*
 * STAND-IN for the backend's collaborator commission report (colaborador/detalle, colaborador/reporte): the lines of the stored
 * sales (table comprobantes, lines with idColaborador and porcentajeColaborador, written by the collaborator invoice) of one
 * collaborator in a date range, each with its commission = line total x % / 100; the report is a JasperPrint of the same figures.
 * Drafts, credit/debit notes and fully reversed documents earn no commission.
 */
package solridor.stub;

import static solridor.stub.Comprobantes.dinero;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.ColaboradorDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleVentasColaboradorTv;

@Path("colaborador")
public class ColaboradorReporteResource {

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** The collaborator's lines from fechaIni to fechaFin (both days included). */
    @GET
    @Path("detalle/{idColaborador}/{fechaIni}/{fechaFin}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<DetalleVentasColaboradorTv> detalle(@PathParam("idColaborador") Integer idColaborador,
            @PathParam("fechaIni") String fechaIni, @PathParam("fechaFin") String fechaFin) {
        List<DetalleVentasColaboradorTv> filas = new ArrayList<>();
        for (Object[] venta : ventas(idColaborador, null, LocalDate.parse(fechaIni), LocalDate.parse(fechaFin).plusDays(1))) {
            ComprobanteElectronicoDto comp = (ComprobanteElectronicoDto) venta[0];
            DetalleComElectronicoDto linea = (DetalleComElectronicoDto) venta[1];
            DetalleVentasColaboradorTv fila = new DetalleVentasColaboradorTv();
            fila.setDetalle(linea.getDetalle());
            fila.setFecha(comp.getFechaEmision().format(FECHA));
            fila.setCliente(cliente(comp));
            fila.setPorcentajeColaborador(((Integer) Comprobantes.campo(linea, "porcentajeColaborador")).doubleValue());
            fila.setMonto(comision(linea).doubleValue());
            fila.setClaveFactura(comp.getClave());
            fila.setIdComprobante(comp.getId());
            filas.add(fila);
        }
        return filas;
    }

    /** The commission report of the company's sales; fechaFin arrives already one day after the last day (exclusive). */
    @GET
    @Path("reporte/{idColaborador}/{idEmpresa}/{fechaIni}/{fechaFin}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response reporte(@PathParam("idColaborador") Integer idColaborador, @PathParam("idEmpresa") Integer idEmpresa,
            @PathParam("fechaIni") String fechaIni, @PathParam("fechaFin") String fechaFin) {
        ColaboradorDto colaborador = ColaboradorResource.guardado(idColaborador);
        LocalDate desde = LocalDate.parse(fechaIni);
        LocalDate hasta = LocalDate.parse(fechaFin);
        List<String> lineas = new ArrayList<>();
        lineas.add(SecurityResource.empresa(idEmpresa).getNombre());
        lineas.add("Colaborador: " + colaborador.getNombre() + " (" + colaborador.getRol() + ")");
        lineas.add("Período: del " + desde.format(DIA) + " al " + hasta.minusDays(1).format(DIA));
        lineas.add("----------------------------------------------------------------------------------------------");
        lineas.add("Fecha | Documento | Cliente | Detalle | Venta | % | Comisión");
        BigDecimal ventas = BigDecimal.ZERO;
        BigDecimal comisiones = BigDecimal.ZERO;
        for (Object[] venta : ventas(idColaborador, idEmpresa, desde, hasta)) {
            ComprobanteElectronicoDto comp = (ComprobanteElectronicoDto) venta[0];
            DetalleComElectronicoDto linea = (DetalleComElectronicoDto) venta[1];
            BigDecimal comision = comision(linea);
            ventas = ventas.add(linea.getMontoTotalLinea());
            comisiones = comisiones.add(comision);
            lineas.add(comp.getFechaEmision().format(FECHA) + " | " + ("0".equals(comp.getNumeroConsecutivo()) ? comp.getId()
                    : comp.getNumeroConsecutivo()) + " | " + cliente(comp) + " | " + linea.getDetalle() + " | "
                    + dinero(linea.getMontoTotalLinea()) + " | " + Comprobantes.campo(linea, "porcentajeColaborador") + " % | "
                    + dinero(comision));
        }
        lineas.add("----------------------------------------------------------------------------------------------");
        lineas.add("Total vendido: " + dinero(ventas));
        lineas.add("Total comisión: " + dinero(comisiones));
        return Reports.response(Reports.print("Reporte de comisiones del colaborador", lineas));
    }

    /** Pairs {comprobante, line} of the collaborator's sales with fechaEmision in [desde, hasta), oldest first. */
    private static List<Object[]> ventas(Integer idColaborador, Integer idEmpresa, LocalDate desde, LocalDate hasta) {
        List<Object[]> ventas = new ArrayList<>();
        Db.list("comprobantes", ComprobanteElectronicoDto.class).stream()
                .filter(c -> !"S".equals(Comprobantes.campo(c, "borrador")) && !"S".equals(c.getReversadoTotal())
                        && !"02".equals(c.getTipoCom()) && !"03".equals(c.getTipoCom())
                        && (idEmpresa == null || idEmpresa.equals(Comprobantes.idDe(Comprobantes.campo(c, "empresa"))))
                        && !c.getFechaEmision().toLocalDate().isBefore(desde) && c.getFechaEmision().toLocalDate().isBefore(hasta))
                .sorted(Comparator.comparing(ComprobanteElectronicoDto::getFechaEmision))
                .forEach(c -> c.getListaDetalleComprobantes().stream()
                        .filter(l -> idColaborador.equals(Comprobantes.campo(l, "idColaborador")))
                        .forEach(l -> ventas.add(new Object[] {c, l})));
        return ventas;
    }

    private static BigDecimal comision(DetalleComElectronicoDto linea) {
        return linea.getMontoTotalLinea().multiply(new BigDecimal((Integer) Comprobantes.campo(linea, "porcentajeColaborador")))
                .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    private static String cliente(ComprobanteElectronicoDto comp) {
        return comp.getReceptor() == null ? "Cliente contado" : comp.getReceptor().getNombre();
    }
}
