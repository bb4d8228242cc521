/*
 * STAND-IN for the backend's sales report (resumencontable/{sucursal}/{desde}/{hasta}/{actividad}): the sums of the branch's stored
 * documents in the range and activity ("%" = all): facturas = 01 + 04, débito = 02, créditos = 03, resumen = facturas + débito − créditos.
 */
package solridor.stub;

import static solridor.stub.Comprobantes.dinero;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ResumenVentasDto;

@Path("resumencontable")
public class ResumenContableResource {

    private static final DateTimeFormatter ETIQUETA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @GET
    @Path("{sucursalId}/{dateFrom}/{dateTo}/{activity}")
    @Produces(MediaType.APPLICATION_JSON)
    public ResumenVentasDto resumen(@PathParam("sucursalId") Integer idSucursal, @PathParam("dateFrom") String desde,
            @PathParam("dateTo") String hasta, @PathParam("activity") String actividad) {
        BigDecimal[] totales = ComprobanteConsultaResource.totales(ComprobanteConsultaResource.filtrar(idSucursal, desde, hasta, actividad));
        ResumenVentasDto resumen = new ResumenVentasDto();
        resumen.setTotalFacturas(dinero(totales[0]));
        resumen.setTotalDebito(dinero(totales[1]));
        resumen.setTotalCreditos(dinero(totales[2]));
        resumen.setTotalResumen(dinero(totales[3]));
        resumen.setFechaInicio(ComprobanteConsultaResource.fecha(desde).format(ETIQUETA));
        resumen.setFechaFin(ComprobanteConsultaResource.fecha(hasta).format(ETIQUETA));
        return resumen;
    }
}
