/*
 * Fetches a sales summary for one branch, date range and activity from the resumencontable route.
 * It returns the summary as a ResumenVentasDto in a successful Respuesta, or a failed one on an
 * error status or a caught exception.
 */
package solridor.service;

import solridor.model.ResumenVentasDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;

public class ReporteVentasService {

    public ReporteVentasService() {

    }

    public Respuesta getResumenVentas(int sucursalId, String dateFrom, String dateTo, String activity) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("sucursalId", sucursalId);
            parametros.put("dateFrom", dateFrom);
            parametros.put("dateTo", dateTo);
            parametros.put("activity", activity);
            // The base route ends with a slash, so the template starts without one. All four
            // values are passed as given; sucursalId is a primitive int and can't be null.
            Request request = new Request("resumencontable/", "{sucursalId}/{dateFrom}/{dateTo}/{activity}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            ResumenVentasDto obj = (ResumenVentasDto) request.readEntity(ResumenVentasDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), obj);
        }catch (Exception ex) {
            // The exception's message follows the method name in the third argument, and nothing
            // is logged on this path.
            return new Respuesta(false, "Error obteniendo el resumen contable", "getResumenVentas " + ex.getMessage());
        }
    }
}
