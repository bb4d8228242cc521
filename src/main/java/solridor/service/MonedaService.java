/*
 * Supplies the currency catalog through CatalogCache, with a private loader that fetches the list
 * from the backend when the cache calls it.
 */
package solridor.service;

import solridor.model.MonedaDto;
import solridor.util.CatalogCache;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class MonedaService
{
    public MonedaService()
    {
        
    }

    /** Devuelve las monedas desde caché; si no hay, las carga con loadMonedas. */
    public Respuesta getMonedas()
    {
        // The method reference hands loadMonedas to the cache as its loader; "Moneda" is the same
        // string loadMonedas uses as its payload key.
        return CatalogCache.getOrLoad("monedas", "Moneda", this::loadMonedas);
    }

    /** Consulta las monedas a la API. */
    private Respuesta loadMonedas()
    {
        Respuesta r;
        try
        {
            Request request = new Request("Moneda/monedas");
            request.get();

            if (request.isError())
            {
                r = new Respuesta(false, request.getStatus() == 404 ? "No se pudo establecer conexión con el servidor." : request.readEntity(String.class), "");
                return r;
            }

            List<MonedaDto> monedas = request.readEntity(new GenericType<List<MonedaDto>>() {});
            r = new Respuesta(true, "", "", "Moneda", monedas);
            return r;
        }
        catch(Exception ex)
        {
            Logger.getLogger(MonedaService.class.getName()).log(Level.SEVERE, "Error obteniendo las monedas", ex);
            // The detail names getMonedas, the public entry point, because this private loader is
            // reached only through the cache.
            r = new Respuesta(false, "Error obteniendo la información de las monedas.", "getMonedas " + ex.getMessage());
        }
        return r;
    }
}
