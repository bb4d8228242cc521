/*
 * STAND-IN for the backend's cash-movement service (movimiento/caja*): stores withdrawals ("R"), other expenses ("E") and other
 * income ("I") of a sucursal, linked to the open box the client sends, and lists them by sucursal, date range and type.
 * Table: movimientosCaja. The box's totals that use them are computed by CajaResource.
 */
package solridor.stub;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.MovimientoCajaDto;
import solridor.model.SucursalEmisorDto;

@Path("movimiento")
public class MovimientoCajaResource {

    @POST
    @Path("caja")
    @Produces(MediaType.APPLICATION_JSON)
    public MovimientoCajaDto save(MovimientoCajaDto movimiento) {
        MovimientoCajaDto nuevo = Db.copy(movimiento, MovimientoCajaDto.class);
        Comprobantes.poner(nuevo, "fecha", LocalDateTime.now().withNano(0));
        Db.list("movimientosCaja", MovimientoCajaDto.class).add(nuevo);
        return Db.copy(nuevo, MovimientoCajaDto.class);
    }

    @GET
    @Path("caja/filtro/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<MovimientoCajaDto> filtro(@PathParam("idSucursal") Integer idSucursal, @PathParam("fechaIni") String fechaIni,
            @PathParam("fechaFin") String fechaFin, @PathParam("tipo") String tipo) {
        return Db.list("movimientosCaja", MovimientoCajaDto.class).stream()
                .filter(m -> idSucursal.equals(((SucursalEmisorDto) Comprobantes.campo(m, "sucursalEmisor")).getId())
                        && tipo.equals(Comprobantes.campo(m, "tipo")) && ComprobanteConsultaResource.enRango(m.getFecha(), fechaIni, fechaFin))
                .map(m -> Db.copy(m, MovimientoCajaDto.class)).collect(Collectors.toList());
    }
}
