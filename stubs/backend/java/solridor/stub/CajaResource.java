/*
 * STAND-IN for the backend's cash-box service (caja/*): opens a box per sucursal, computes the open box's totals from its opening
 * amount, the sales linked to it (comprobantes with its idCaja, by payment method; credit payments with its idCaja) and its cash
 * movements, stores daily closes (closing the box) and monthly closes (the sums of that month's daily closes), and builds their
 * reports as JasperPrint from the stored close. Tables: cajas, cierresCaja, cierresMes.
 */
package solridor.stub;

import static solridor.stub.Comprobantes.campo;
import static solridor.stub.Comprobantes.poner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.CajaDto;
import solridor.model.CierreCajaDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.MovimientoCajaDto;
import solridor.model.MovimientoCreditoDto;
import solridor.model.SucursalEmisorDto;

@Path("caja")
public class CajaResource {

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** The money fields a monthly close sums over the daily closes. */
    private static final String[] MONTOS = {"ventasEfectivo", "ventasBanco", "ventasTarjeta", "totalVentas", "otrosIngresos",
        "gastos", "retiros", "totalSistema", "totalFisico"};

    @GET
    @Path("sucursalEmisor/{id}/{fechaIni}/{fechaFin}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<CajaDto> cajas(@PathParam("id") Integer id, @PathParam("fechaIni") String fechaIni, @PathParam("fechaFin") String fechaFin) {
        return cajas(id).stream().filter(c -> ComprobanteConsultaResource.enRango(c.getFechaApertura(), fechaIni, fechaFin))
                .sorted(Comparator.comparing(CajaDto::getId).reversed()).map(c -> Db.copy(c, CajaDto.class)).collect(Collectors.toList());
    }

    @GET
    @Path("last/{idSucursal}")
    @Produces(MediaType.APPLICATION_JSON)
    public CajaDto last(@PathParam("idSucursal") Integer idSucursal) {
        return Db.copy(ultima(idSucursal), CajaDto.class);
    }

    @POST
    @Path("{accion}")
    @Produces(MediaType.APPLICATION_JSON)
    public CajaDto save(@PathParam("accion") String accion, CajaDto caja) {
        if (!"A".equals(accion)) {
            throw Db.error("Acción de caja no válida.");
        }
        if (cajas(((SucursalEmisorDto) campo(caja, "sucursal")).getId()).stream().anyMatch(c -> "A".equals(c.getEstado()))) {
            throw Db.error("Ya existe una caja abierta, debe cerrar la caja actual para continuar.");
        }
        CajaDto nueva = Db.copy(caja, CajaDto.class);
        poner(nueva, "id", Db.nextId("cajas"));
        poner(nueva, "fechaApertura", LocalDateTime.now().withNano(0));
        nueva.setEstado("A");
        nueva.setMontoCierre(BigDecimal.ZERO);
        Db.list("cajas", CajaDto.class).add(nueva);
        return Db.copy(nueva, CajaDto.class);
    }

    /** The open box's figures: its sales by payment method and its cash movements. */
    @GET
    @Path("reporte/{idCaja}")
    @Produces(MediaType.APPLICATION_JSON)
    public CierreCajaDto reporte(@PathParam("idCaja") Integer idCaja) {
        CajaDto caja = caja(idCaja);
        CierreCajaDto cierre = new CierreCajaDto();
        cierre.setIdCaja(idCaja);
        cierre.setIdSucursal(((SucursalEmisorDto) campo(caja, "sucursal")).getId());
        cierre.setMontoApertura(caja.getMontoApertura());
        BigDecimal efectivo = BigDecimal.ZERO;
        BigDecimal tarjeta = BigDecimal.ZERO;
        BigDecimal banco = BigDecimal.ZERO;
        for (ComprobanteElectronicoDto c : Db.list("comprobantes", ComprobanteElectronicoDto.class)) {
            // Drafts and credit sales bring no money into the box (a credit sale's money comes with its payments);
            // a credit note ("03") gives money back.
            if (idCaja.equals(campo(c, "idCaja")) && !"S".equals(campo(c, "borrador")) && !"02".equals(campo(c, "condicionVenta"))) {
                BigDecimal signo = "03".equals(c.getTipoCom()) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                efectivo = efectivo.add(monto(c, "montoEfectivo").multiply(signo));
                tarjeta = tarjeta.add(monto(c, "montoTarjeta").multiply(signo));
                banco = banco.add(monto(c, "montoTransferencia").multiply(signo));
            }
        }
        for (MovimientoCreditoDto m : Db.list("movimientosCredito", MovimientoCreditoDto.class)) {
            if (idCaja.equals(campo(m, "idCaja")) && "A".equals(campo(m, "tipo"))) {
                efectivo = efectivo.add(monto(m, "montoEfectivo"));
                tarjeta = tarjeta.add(monto(m, "montoTarjeta"));
                banco = banco.add(monto(m, "montoTransferencia"));
            }
        }
        poner(cierre, "ventasEfectivo", efectivo);
        poner(cierre, "ventasTarjeta", tarjeta);
        poner(cierre, "ventasBanco", banco);
        poner(cierre, "totalVentas", efectivo.add(tarjeta).add(banco));
        List<MovimientoCajaDto> movimientos = Db.list("movimientosCaja", MovimientoCajaDto.class).stream()
                .filter(m -> idCaja.equals(campo(m, "idCaja"))).collect(Collectors.toList());
        movimientos(cierre, movimientos, "I", "otrosIngresos", "canOtrosIngresos");
        movimientos(cierre, movimientos, "E", "gastos", "canGastos");
        movimientos(cierre, movimientos, "R", "retiros", "canRetiros");
        return cierre;
    }

    /** Stores a daily close ("C", which closes its box) or a monthly close ("M"), and answers it with its id. */
    @POST
    @Path("cierre")
    @Produces(MediaType.APPLICATION_JSON)
    public CierreCajaDto saveCierre(CierreCajaDto cierre) {
        CierreCajaDto nuevo = Db.copy(cierre, CierreCajaDto.class);
        if ("M".equals(campo(cierre, "tipo"))) {
            poner(nuevo, "id", Db.nextId("cierresMes"));
            Db.list("cierresMes", CierreCajaDto.class).add(nuevo);
            return Db.copy(nuevo, CierreCajaDto.class);
        }
        CajaDto caja = caja((Integer) campo(cierre, "idCaja"));
        if (!"A".equals(caja.getEstado())) {
            throw Db.error("La caja ya está cerrada.");
        }
        poner(nuevo, "id", Db.nextId("cierresCaja"));
        poner(nuevo, "idSucursal", ((SucursalEmisorDto) campo(caja, "sucursal")).getId());
        Db.list("cierresCaja", CierreCajaDto.class).add(nuevo);
        caja.setEstado("C");
        poner(caja, "fechaCierre", nuevo.getFechaFin());
        poner(caja, "usuarioCierre", nuevo.getUsuario());
        caja.setMontoCierre(nuevo.getTotalFisico());
        poner(caja, "idCierre", nuevo.getId());
        return Db.copy(nuevo, CierreCajaDto.class);
    }

    @GET
    @Path("cierre/id/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public CierreCajaDto cierre(@PathParam("id") Integer id) {
        return Db.copy(cierreDia(id), CierreCajaDto.class);
    }

    /** A month's figures for a sucursal: the sums of the daily closes made in the range. */
    @GET
    @Path("reporte/mes/{idSucursal}/{fechaIni}/{fechaFin}")
    @Produces(MediaType.APPLICATION_JSON)
    public CierreCajaDto reporteMes(@PathParam("idSucursal") Integer idSucursal, @PathParam("fechaIni") String fechaIni,
            @PathParam("fechaFin") String fechaFin) {
        CierreCajaDto mes = new CierreCajaDto();
        mes.setIdSucursal(idSucursal);
        mes.setTipo("M");
        mes.setFecha(LocalDate.parse(fechaIni).atStartOfDay());
        mes.setFechaFin(LocalDate.parse(fechaFin).atStartOfDay());
        mes.setMontoApertura(BigDecimal.ZERO);
        List<CierreCajaDto> dias = cierresDia(idSucursal, fechaIni, fechaFin);
        for (String campo : MONTOS) {
            poner(mes, campo, dias.stream().map(d -> monto(d, campo)).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        poner(mes, "diferencia", mes.getTotalFisico().subtract(mes.getTotalSistema()));
        for (String campo : new String[]{"canOtrosIngresos", "canGastos", "canRetiros"}) {
            poner(mes, campo, dias.stream().mapToInt(d -> (Integer) campo(d, campo)).sum());
        }
        return mes;
    }

    @GET
    @Path("cierre/mes/{idSucursal}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<CierreCajaDto> cierresMes(@PathParam("idSucursal") Integer idSucursal) {
        return Db.list("cierresMes", CierreCajaDto.class).stream().filter(c -> idSucursal.equals(campo(c, "idSucursal")))
                .sorted(Comparator.comparing(CierreCajaDto::getFecha).reversed()).map(c -> Db.copy(c, CierreCajaDto.class))
                .collect(Collectors.toList());
    }

    @GET
    @Path("reporte/cierre/dia/{id}/{idEmpresa}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response reporteCierreDia(@PathParam("id") Integer id, @PathParam("idEmpresa") Integer idEmpresa) {
        CierreCajaDto cierre = cierreDia(id);
        CajaDto caja = caja((Integer) campo(cierre, "idCaja"));
        List<String> lineas = encabezado(idEmpresa, cierre);
        lineas.add("Caja N.º " + caja.getId() + ", abierta por " + caja.getUsuarioApertura() + " el " + cierre.getFecha().format(FECHA));
        lineas.add("Cerrada por " + cierre.getUsuario() + " el " + cierre.getFechaFin().format(FECHA));
        lineas.add("");
        lineas.add(linea("Monto de apertura", monto(cierre, "montoApertura")));
        cifras(lineas, cierre);
        lineas.add(linea("Total del sistema", cierre.getTotalSistema()));
        lineas.add(linea("Total físico (conteo)", cierre.getTotalFisico()));
        lineas.add(linea("Diferencia", cierre.getDiferencia()));
        lineas.add("");
        lineas.add("Observaciones: " + (cierre.getObservaciones() == null ? "" : cierre.getObservaciones()));
        return Reports.response(Reports.print("Cierre de caja", lineas));
    }

    @GET
    @Path("reporte/cierre/mes/{id}/{idEmpresa}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response reporteCierreMes(@PathParam("id") Integer id, @PathParam("idEmpresa") Integer idEmpresa) {
        CierreCajaDto cierre = Db.list("cierresMes", CierreCajaDto.class).stream().filter(c -> id.equals(c.getId())).findFirst()
                .orElseThrow(() -> Db.error("El cierre de mes no existe."));
        List<String> lineas = encabezado(idEmpresa, cierre);
        lineas.add("Del " + cierre.getFecha().toLocalDate() + " al " + cierre.getFechaFin().toLocalDate() + ", por " + cierre.getUsuario());
        lineas.add("");
        cifras(lineas, cierre);
        BigDecimal ingresos = cierre.getTotalVentas().add(cierre.getOtrosIngresos());
        BigDecimal egresos = cierre.getGastos().add(cierre.getRetiros());
        lineas.add(linea("Total ingresos", ingresos));
        lineas.add(linea("Total egresos", egresos));
        lineas.add(linea("Diferencia", ingresos.subtract(egresos)));
        lineas.add("");
        lineas.add("Cierres diarios del mes:");
        for (CierreCajaDto dia : cierresDia((Integer) campo(cierre, "idSucursal"), cierre.getFecha().toLocalDate().toString(),
                cierre.getFechaFin().toLocalDate().toString())) {
            lineas.add(linea("  Caja " + campo(dia, "idCaja") + " cerrada el " + dia.getFechaFin().toLocalDate() + ", ventas", dia.getTotalVentas()));
        }
        lineas.add("");
        lineas.add("Observaciones: " + (cierre.getObservaciones() == null ? "" : cierre.getObservaciones()));
        return Reports.response(Reports.print("Cierre de mes", lineas));
    }

    private static List<String> encabezado(Integer idEmpresa, CierreCajaDto cierre) {
        List<String> lineas = new ArrayList<>();
        lineas.add(SecurityResource.empresa(idEmpresa).getNombre());
        lineas.add("Sucursal: " + SecurityResource.sucursal((Integer) campo(cierre, "idSucursal")).getNombre());
        return lineas;
    }

    private static void cifras(List<String> lineas, CierreCajaDto c) {
        lineas.add(linea("Ventas en efectivo", c.getVentasEfectivo()));
        lineas.add(linea("Ventas con tarjeta", c.getVentasTarjeta()));
        lineas.add(linea("Ventas por banco (transferencia/SINPE)", c.getVentasBanco()));
        lineas.add(linea("Total de ventas", c.getTotalVentas()));
        lineas.add(linea("Otros ingresos (" + c.getCanOtrosIngresos() + ")", c.getOtrosIngresos()));
        lineas.add(linea("Gastos (" + c.getCanGastos() + ")", c.getGastos()));
        lineas.add(linea("Retiros de efectivo (" + c.getCanRetiros() + ")", c.getRetiros()));
    }

    private static String linea(String concepto, BigDecimal monto) {
        return String.format("%-50s %18s CRC", concepto, monto.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    private static void movimientos(CierreCajaDto cierre, List<MovimientoCajaDto> movimientos, String tipo, String monto, String cantidad) {
        List<MovimientoCajaDto> deTipo = movimientos.stream().filter(m -> tipo.equals(campo(m, "tipo"))).collect(Collectors.toList());
        poner(cierre, monto, deTipo.stream().map(MovimientoCajaDto::getMonto).reduce(BigDecimal.ZERO, BigDecimal::add));
        poner(cierre, cantidad, deTipo.size());
    }

    private static List<CierreCajaDto> cierresDia(Integer idSucursal, String fechaIni, String fechaFin) {
        return Db.list("cierresCaja", CierreCajaDto.class).stream()
                .filter(c -> idSucursal.equals(campo(c, "idSucursal")) && ComprobanteConsultaResource.enRango(c.getFechaFin(), fechaIni, fechaFin))
                .collect(Collectors.toList());
    }

    private static CierreCajaDto cierreDia(Integer id) {
        return Db.list("cierresCaja", CierreCajaDto.class).stream().filter(c -> id.equals(c.getId())).findFirst()
                .orElseThrow(() -> Db.error("El cierre de caja no existe."));
    }

    private static List<CajaDto> cajas(Integer idSucursal) {
        return Db.list("cajas", CajaDto.class).stream()
                .filter(c -> idSucursal.equals(((SucursalEmisorDto) campo(c, "sucursal")).getId())).collect(Collectors.toList());
    }

    /** The sucursal's latest box (open or closed); a sucursal that never opened one gets an error reply. */
    static CajaDto ultima(Integer idSucursal) {
        return cajas(idSucursal).stream().max(Comparator.comparing(CajaDto::getId))
                .orElseThrow(() -> Db.error("No existe ninguna caja para la sucursal."));
    }

    private static CajaDto caja(Integer id) {
        return Db.list("cajas", CajaDto.class).stream().filter(c -> c.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("La caja no existe."));
    }

    private static BigDecimal monto(Object row, String campo) {
        BigDecimal monto = (BigDecimal) campo(row, campo);
        return monto == null ? BigDecimal.ZERO : monto;
    }
}
