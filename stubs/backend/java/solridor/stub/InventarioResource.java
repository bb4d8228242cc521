/*
 * STAND-IN for the backend's inventory movements: inventario/mov (an entry adds to, an exit takes from the item's stock),
 * the list by sucursal, dates and type, and the JasperPrint reports of movements and of stock / physical count.
 * Movements are kept in table "movimientosInventario" (rows of Movimiento below).
 */
package solridor.stub;

import java.math.BigDecimal;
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
import solridor.model.MovimientoInventarioTv;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalEmisorDto;

@Path("inventario")
public class InventarioResource {

    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /** A stored movement. */
    public static class Movimiento {
        Integer id;
        String tipo;
        BigDecimal cantidad;
        BigDecimal existencia;
        String observaciones;
        LocalDateTime fecha;
        Integer idSucursal;
        Integer idProducto;
    }

    static List<Movimiento> movimientos() {
        return Db.list("movimientosInventario", Movimiento.class);
    }

    /** Applies an entry (ENT) or exit (SAL) of the stored item in a sucursal, stores the movement and answers it. */
    static Movimiento aplicar(Integer idProducto, Integer idSucursal, String tipo, BigDecimal cantidad, String observaciones) {
        ProductoServicioDto producto = ProductoServicioResource.buscar(idProducto);
        SucursalEmisorDto sucursal = SecurityResource.sucursal(idSucursal);
        if (!ProductoServicioResource.deSucursal(producto, sucursal.getEmisor().getId(), idSucursal)) {
            throw Db.error("El producto " + producto.getCodigo() + " no pertenece a la sucursal " + sucursal.getNombre() + ".");
        }
        if (!"P".equalsIgnoreCase(producto.getTipo())) {
            throw Db.error("Los servicios no llevan inventario.");
        }
        if (cantidad == null || cantidad.signum() <= 0) {
            throw Db.error("La cantidad debe ser mayor a cero.");
        }
        BigDecimal actual = producto.getExistencia() == null ? BigDecimal.ZERO : producto.getExistencia();
        BigDecimal nueva;
        if ("ENT".equalsIgnoreCase(tipo)) {
            nueva = actual.add(cantidad);
        } else if ("SAL".equalsIgnoreCase(tipo)) {
            if (cantidad.compareTo(actual) > 0) {
                throw Db.error("La salida supera la existencia del producto (" + actual.stripTrailingZeros().toPlainString() + ").");
            }
            nueva = actual.subtract(cantidad);
        } else {
            throw Db.error("El tipo de movimiento debe ser ENT o SAL.");
        }
        producto.setExistencia(nueva);
        Movimiento mov = new Movimiento();
        mov.id = Db.nextId("movimientosInventario");
        mov.tipo = tipo.toUpperCase();
        mov.cantidad = cantidad;
        mov.existencia = nueva;
        mov.observaciones = observaciones;
        mov.fecha = LocalDateTime.now().withNano(0);
        mov.idSucursal = idSucursal;
        mov.idProducto = idProducto;
        movimientos().add(mov);
        return mov;
    }

    @POST
    @Path("mov")
    @Produces(MediaType.APPLICATION_JSON)
    public MovimientoInventarioTv guardar(MovimientoInventarioTv mov) {
        if (mov.getProductoServicio() == null || mov.getProductoServicio().getId() == null) {
            throw Db.error("Seleccione un producto.");
        }
        return fila(aplicar(mov.getProductoServicio().getId(), mov.getIdSucursal(), mov.getTipo(),
                mov.getCantidad() == null ? null : BigDecimal.valueOf(mov.getCantidad()), mov.getObservaciones()));
    }

    @GET
    @Path("mov/filtro/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<MovimientoInventarioTv> filtro(@PathParam("idSucursal") Integer idSucursal, @PathParam("fechaIni") String fechaIni,
            @PathParam("fechaFin") String fechaFin, @PathParam("tipo") String tipo) {
        return buscar(idSucursal, "%", fechaIni, fechaFin, tipo).stream().map(InventarioResource::fila).collect(Collectors.toList());
    }

    @GET
    @Path("mov/reporte/{idSucursal}/{idProducto}/{fechaIni}/{fechaFin}/{tipo}")
    public Response reporteMovimientos(@PathParam("idSucursal") Integer idSucursal, @PathParam("idProducto") String idProducto,
            @PathParam("fechaIni") String fechaIni, @PathParam("fechaFin") String fechaFin, @PathParam("tipo") String tipo) {
        SucursalEmisorDto sucursal = SecurityResource.sucursal(idSucursal);
        List<String> lineas = new ArrayList<>();
        lineas.add("Sucursal: " + sucursal.getNombre() + "    Período: " + fechaIni + " al " + fechaFin);
        lineas.add("");
        lineas.add("Fecha              Código   Producto                                   Cantidad   Observaciones");
        BigDecimal total = BigDecimal.ZERO;
        List<Movimiento> lista = buscar(idSucursal, idProducto, fechaIni, fechaFin, tipo);
        for (Movimiento m : lista) {
            ProductoServicioDto p = ProductoServicioResource.buscar(m.idProducto);
            lineas.add(String.format("%-18s %-8s %-42s %9s   %s", m.fecha.format(FECHA), p.getCodigo(), p.getDescripcion(),
                    m.cantidad.stripTrailingZeros().toPlainString(), m.observaciones == null ? "" : m.observaciones));
            total = total.add(m.cantidad);
        }
        lineas.add("");
        lineas.add("Movimientos: " + lista.size() + "    Cantidad total: " + total.stripTrailingZeros().toPlainString());
        return Reports.response(Reports.print(("SAL".equalsIgnoreCase(tipo) ? "Salidas" : "Entradas") + " de inventario", lineas));
    }

    /** Stock of the sucursal's products (tomafisica "N"), or the sheet to count them (tomafisica "S"). */
    @GET
    @Path("reporte/{idSucursal}/{idProducto}/{tomafisica}")
    public Response reporteInventario(@PathParam("idSucursal") Integer idSucursal, @PathParam("idProducto") String idProducto,
            @PathParam("tomafisica") String tomafisica) {
        SucursalEmisorDto sucursal = SecurityResource.sucursal(idSucursal);
        boolean tomaFisica = "S".equalsIgnoreCase(tomafisica);
        List<ProductoServicioDto> productos = ProductoServicioResource.lista(sucursal.getEmisor().getId(), idSucursal, "P", null)
                .stream().filter(p -> "%".equals(idProducto) || idProducto.equals(String.valueOf(p.getId())))
                .sorted(Comparator.comparing(p -> ReceptorResource.texto(p.getDescripcion()))).collect(Collectors.toList());
        List<String> lineas = new ArrayList<>();
        lineas.add("Sucursal: " + sucursal.getNombre() + "    Fecha: " + LocalDateTime.now().format(FECHA));
        lineas.add("");
        lineas.add(String.format("%-12s %-44s %-8s %10s%s", "Código", "Descripción", "Unidad", "Existencia",
                tomaFisica ? "   Conteo físico" : ""));
        BigDecimal total = BigDecimal.ZERO;
        for (ProductoServicioDto p : productos) {
            BigDecimal existencia = p.getExistencia() == null ? BigDecimal.ZERO : p.getExistencia();
            lineas.add(String.format("%-12s %-44s %-8s %10s%s", p.getCodigo(), p.getDescripcion(), p.getUnidadMedida(),
                    existencia.stripTrailingZeros().toPlainString(), tomaFisica ? "   ____________" : ""));
            total = total.add(existencia);
        }
        lineas.add("");
        lineas.add("Productos: " + productos.size() + "    Existencia total: " + total.stripTrailingZeros().toPlainString());
        return Reports.response(Reports.print(tomaFisica ? "Toma física de inventario" : "Reporte de inventario", lineas));
    }

    /** Movements of a sucursal, of an item ("%" = all), between two dates (both days included), of a type. */
    private static List<Movimiento> buscar(Integer idSucursal, String idProducto, String fechaIni, String fechaFin, String tipo) {
        return movimientos().stream()
                .filter(m -> m.idSucursal.equals(idSucursal) && m.tipo.equalsIgnoreCase(tipo)
                        && ("%".equals(idProducto) || idProducto.equals(String.valueOf(m.idProducto)))
                        && ComprobanteConsultaResource.enRango(m.fecha, fechaIni, fechaFin))
                .sorted(Comparator.comparing((Movimiento m) -> m.fecha).thenComparing(m -> m.id))
                .collect(Collectors.toList());
    }

    private static MovimientoInventarioTv fila(Movimiento m) {
        ProductoServicioDto producto = Db.copy(ProductoServicioResource.buscar(m.idProducto), ProductoServicioDto.class);
        MovimientoInventarioTv tv = new MovimientoInventarioTv();
        tv.setCodigo(String.valueOf(m.id));
        tv.setTipo(m.tipo);
        tv.setCantidad(m.cantidad.doubleValue());
        tv.setObservaciones(m.observaciones);
        tv.setFechaFormat(m.fecha.format(FECHA));
        tv.setProducto(producto.getDescripcion());
        tv.setProductoServicio(producto);
        tv.setIdSucursal(m.idSucursal);
        return tv;
    }
}
