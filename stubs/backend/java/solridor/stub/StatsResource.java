/*
 * STAND-IN for the backend's dashboard statistics (stats/*), computed from the stored tables: sales of the month and the
 * sales series from "comprobantes", the certificate's days left from the emisor, and the counts of customers ("receptores"),
 * products ("productos") and products at or under the emisor's minimum stock.
 */
package solridor.stub;

import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DashboardDataDto;
import solridor.model.EmisorDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;

@Path("stats")
public class StatsResource {

    private static final Locale ES = new Locale("es", "CR");

    /** What the statistics read of a stored comprobante. */
    static class Venta {
        String tipoCom;
        LocalDateTime fechaEmision;
        BigDecimal totalComprobanteResumen;
        BigDecimal tipoCambioResumen;
        String borrador;
        Ref emisor;
        Ref sucursal;
    }

    static class Ref {
        Integer id;
    }

    /** What the summary reads of a stored customer or product. */
    static class Fila {
        Ref emisor;
        String estado;
        String activo;
        String tipo;
        BigDecimal existencia;
    }

    /** This month's sales of the emisor (and sucursal, unless "null"): invoices and tickets counted; notes adjust the total. */
    @GET
    @Path("dashboard/{idEmisor}/{idSucursal}")
    @Produces(MediaType.APPLICATION_JSON)
    public DashboardDataDto dashboard(@PathParam("idEmisor") String idEmisor, @PathParam("idSucursal") String idSucursal) {
        LocalDate inicio = LocalDate.now().withDayOfMonth(1);
        DashboardDataDto datos = punto(ventas(idEmisor, idSucursal, inicio, LocalDate.now()),
                inicio.format(DateTimeFormatter.ofPattern("MMMM yyyy", ES)));
        JsonObject json = Db.GSON.toJsonTree(datos).getAsJsonObject();
        json.addProperty("diasExpiraCertificado", diasCertificado(idEmisor));
        return Db.GSON.fromJson(json, DashboardDataDto.class);
    }

    /** The sales series from desde to hasta: one point per day, or per month when the range is longer than two months. */
    @GET
    @Path("ventas/{idEmisor}/{idSucursal}/{desde}/{hasta}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<DashboardDataDto> serie(@PathParam("idEmisor") String idEmisor, @PathParam("idSucursal") String idSucursal,
            @PathParam("desde") String desde, @PathParam("hasta") String hasta) {
        LocalDate ini = LocalDate.parse(desde);
        LocalDate fin = LocalDate.parse(hasta);
        if (ini.isAfter(fin)) {
            throw Db.error("La fecha inicial no puede ser mayor que la final.");
        }
        List<Venta> ventas = ventas(idEmisor, idSucursal, ini, fin);
        List<DashboardDataDto> puntos = new ArrayList<>();
        if (ChronoUnit.DAYS.between(ini, fin) > 62) {
            for (YearMonth mes = YearMonth.from(ini); !mes.isAfter(YearMonth.from(fin)); mes = mes.plusMonths(1)) {
                YearMonth m = mes;
                puntos.add(punto(ventas.stream().filter(v -> YearMonth.from(v.fechaEmision).equals(m)).collect(Collectors.toList()),
                        mes.format(DateTimeFormatter.ofPattern("MMM yyyy", ES))));
            }
        } else {
            for (LocalDate dia = ini; !dia.isAfter(fin); dia = dia.plusDays(1)) {
                LocalDate d = dia;
                puntos.add(punto(ventas.stream().filter(v -> v.fechaEmision.toLocalDate().equals(d)).collect(Collectors.toList()),
                        dia.format(DateTimeFormatter.ofPattern("dd/MM"))));
            }
        }
        return puntos;
    }

    /** [clientes, productos, stock bajo] of the emisor, as a JSON array. */
    @GET
    @Path("resumen/{idEmisor}/{idEmpresa}/{idSucursal}")
    @Produces(MediaType.APPLICATION_JSON)
    public String resumen(@PathParam("idEmisor") Integer idEmisor, @PathParam("idEmpresa") Integer idEmpresa,
            @PathParam("idSucursal") String idSucursal) {
        EmisorDto emisor = SecurityResource.emisor(idEmisor);
        BigDecimal minimo = emisor.getInvMinStock() == null ? BigDecimal.ZERO : emisor.getInvMinStock();
        long clientes = Db.list("receptores", ReceptorDto.class).stream().map(r -> Db.copy(r, Fila.class))
                .filter(r -> r.emisor != null && idEmisor.equals(r.emisor.id) && !"I".equalsIgnoreCase(r.estado))
                .count();
        List<Fila> productos = Db.list("productos", ProductoServicioDto.class).stream().map(p -> Db.copy(p, Fila.class))
                .filter(p -> p.emisor != null && idEmisor.equals(p.emisor.id) && !"N".equalsIgnoreCase(p.activo))
                .collect(Collectors.toList());
        long stockBajo = productos.stream()
                .filter(p -> "P".equalsIgnoreCase(p.tipo) && p.existencia != null && p.existencia.compareTo(minimo) <= 0)
                .count();
        return "[" + clientes + "," + productos.size() + "," + stockBajo + "]";
    }

    /** Invoices and tickets (01, 04) and the notes (02 debit, 03 credit) issued in the range, drafts left out. */
    private static List<Venta> ventas(String idEmisor, String idSucursal, LocalDate desde, LocalDate hasta) {
        return Db.list("comprobantes", ComprobanteElectronicoDto.class).stream().map(c -> Db.copy(c, Venta.class))
                .filter(v -> v.fechaEmision != null && !"S".equalsIgnoreCase(v.borrador))
                .filter(v -> v.emisor != null && String.valueOf(v.emisor.id).equals(idEmisor))
                .filter(v -> "null".equals(idSucursal) || v.sucursal != null && String.valueOf(v.sucursal.id).equals(idSucursal))
                .filter(v -> !v.fechaEmision.toLocalDate().isBefore(desde) && !v.fechaEmision.toLocalDate().isAfter(hasta))
                .filter(v -> "01".equals(v.tipoCom) || "04".equals(v.tipoCom) || "02".equals(v.tipoCom) || "03".equals(v.tipoCom))
                .collect(Collectors.toList());
    }

    /** Count of invoices and tickets; total in colones = their totals plus debit notes minus credit notes. */
    private static DashboardDataDto punto(List<Venta> ventas, String fecha) {
        BigDecimal total = BigDecimal.ZERO;
        int cantidad = 0;
        for (Venta v : ventas) {
            BigDecimal monto = (v.totalComprobanteResumen == null ? BigDecimal.ZERO : v.totalComprobanteResumen)
                    .multiply(v.tipoCambioResumen == null ? BigDecimal.ONE : v.tipoCambioResumen);
            if ("03".equals(v.tipoCom)) {
                total = total.subtract(monto);
            } else {
                total = total.add(monto);
            }
            if ("01".equals(v.tipoCom) || "04".equals(v.tipoCom)) {
                cantidad++;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("fecha", fecha.substring(0, 1).toUpperCase() + fecha.substring(1));
        json.addProperty("cantidadComprobantes", cantidad);
        json.addProperty("totalVentas", total);
        return Db.GSON.fromJson(json, DashboardDataDto.class);
    }

    /** Whole days until the emisor's certificate expires; -1 when it has expired or there is none. */
    private static int diasCertificado(String idEmisor) {
        if ("null".equals(idEmisor)) {
            return -1;
        }
        String expira = SecurityResource.emisor(Integer.valueOf(idEmisor)).getFechaExpiracionCert();
        if (expira == null || expira.trim().isEmpty()) {
            return -1;
        }
        LocalDateTime fecha = LocalDateTime.parse(expira.trim(), EmisorResource.FECHA_CERT);
        return fecha.isBefore(LocalDateTime.now()) ? -1 : (int) ChronoUnit.DAYS.between(LocalDateTime.now(), fecha);
    }
}
