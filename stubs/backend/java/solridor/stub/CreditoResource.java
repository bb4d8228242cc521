/*
 * STAND-IN for the backend's customer credit service (credito/*): a customer's credit rows per emisor (table movimientosCredito;
 * the sale rows "V" are added by Comprobantes.registrarCredito when a sale on credit is stored) with their running balance,
 * payments ("A", more than zero and not above the balance) and returns ("D": marks the sale returned, lowers the balance and
 * puts the product's stock back).
 */
package solridor.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.MovimientoCreditoDto;

@Path("credito")
public class CreditoResource {

    /** The customer's rows, newest first, each with the balance after it. */
    @GET
    @Path("movimientos/{idEmisor}/{idCliente}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<MovimientoCreditoDto> movimientos(@PathParam("idEmisor") Integer idEmisor, @PathParam("idCliente") Integer idCliente) {
        List<MovimientoCreditoDto> filas = saldos(idEmisor, idCliente).stream()
                .map(m -> Db.copy(m, MovimientoCreditoDto.class)).collect(Collectors.toList());
        Collections.reverse(filas);
        return filas;
    }

    @POST
    @Path("movimiento")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public MovimientoCreditoDto save(MovimientoCreditoDto mov) {
        Integer idEmisor = mov.getEmisor().getId();
        Integer idCliente = mov.getCliente().getId();
        List<MovimientoCreditoDto> filas = saldos(idEmisor, idCliente);
        BigDecimal saldo = filas.isEmpty() ? BigDecimal.ZERO : filas.get(filas.size() - 1).getSaldo();
        if ("D".equals(mov.getTipo())) {
            MovimientoCreditoDto venta = filas.stream().filter(m -> m.getId().equals(mov.getId()) && "V".equals(m.getTipo()))
                    .findFirst().orElseThrow(() -> Db.error("Debe de seleccionar una venta para generar la devolución."));
            if ("S".equals(venta.getDevuelto())) {
                throw Db.error("La venta seleccionada ya fue devuelta anteriormente.");
            }
            Comprobantes.poner(venta, "devuelto", "S");
            Comprobantes.moverExistencia(idEmisor, venta.getProductoServicio(), venta.getCantidadProducto());
            mov.setProductoServicio(venta.getProductoServicio());
            mov.setCantidadProducto(venta.getCantidadProducto());
            mov.setPrecio(venta.getPrecio());
            mov.setAbono(BigDecimal.ZERO);
        } else {
            if (mov.getAbono() == null || mov.getAbono().signum() <= 0) {
                throw Db.error("El monto del abono debe ser mayor a cero.");
            }
            if (mov.getAbono().compareTo(saldo) > 0) {
                throw Db.error("El abono no puede ser mayor al saldo del cliente (" + saldo.setScale(2, RoundingMode.HALF_UP) + ").");
            }
        }
        mov.setId(Db.nextId("movimientosCredito"));
        Comprobantes.poner(mov, "fecha", LocalDateTime.now());
        Db.list("movimientosCredito", MovimientoCreditoDto.class).add(mov);
        saldos(idEmisor, idCliente);
        return Db.copy(mov, MovimientoCreditoDto.class);
    }

    /** The customer's stored rows in the order they happened, each given the balance after it: sales add, payments and returns subtract. */
    static List<MovimientoCreditoDto> saldos(Integer idEmisor, Integer idCliente) {
        List<MovimientoCreditoDto> filas = Db.list("movimientosCredito", MovimientoCreditoDto.class).stream()
                .filter(m -> idEmisor.equals(m.getEmisor().getId()) && idCliente.equals(m.getCliente().getId()))
                .sorted(Comparator.comparing(MovimientoCreditoDto::getFecha).thenComparing(MovimientoCreditoDto::getId))
                .collect(Collectors.toList());
        BigDecimal saldo = BigDecimal.ZERO;
        for (MovimientoCreditoDto m : filas) {
            saldo = "V".equals(m.getTipo()) ? saldo.add(m.getPrecio())
                    : saldo.subtract("D".equals(m.getTipo()) ? m.getPrecio() : m.getAbono());
            Comprobantes.poner(m, "saldo", saldo);
        }
        return filas;
    }
}
