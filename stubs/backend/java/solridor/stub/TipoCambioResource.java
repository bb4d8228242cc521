/*
 * STAND-IN for the outside exchange-rate service (api/v1/exchange-rate): answers the latest dollar rate of data/tiposCambio.json.
 */
package solridor.stub;

import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ExchangeRate;

@Path("api/v1/exchange-rate")
public class TipoCambioResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ExchangeRate tipoCambio() {
        List<ExchangeRate> tipos = Db.list("tiposCambio", ExchangeRate.class);
        return tipos.get(tipos.size() - 1);
    }
}
