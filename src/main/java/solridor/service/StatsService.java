/*
 * Fetches the dashboard figures for one issuer and branch from the stats/dashboard route and
 * returns them as a DashboardDataDto in a Respuesta. An error status or a caught exception gives a
 * failed Respuesta, with a 404 reported as a connection problem.
 */
package solridor.service;

import solridor.model.DashboardDataDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsService {

    public Respuesta getDashboardData(Integer idEmisor, Integer idSucursal) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("idEmisor", idEmisor);
            parametros.put("idSucursal", idSucursal);
            // Both ids fill path segments. They are boxed Integers, and the log message below
            // concatenates idEmisor directly, so a null prints as null rather than throwing.
            Request request = new Request("stats/dashboard", "/{idEmisor}/{idSucursal}", parametros);
            request.get();
            if (request.isError()) {
                return new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
            }

            DashboardDataDto response = (DashboardDataDto) request.readEntity(DashboardDataDto.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), response);
        } catch (Exception ex) {
            Logger.getLogger(StatsService.class.getName()).log(Level.SEVERE, "Error obteniendo el dashboard para el emisor [" + idEmisor + "]", ex);
            return new Respuesta(false, "Error obteniendo el dashboard.", "getDashboardData  " + ex.getMessage());
        }
    }
    
}
