/*
 * Fetches the current exchange rate from an external service through ExternalRequest, not the
 * backend Request, and returns it in a Respuesta; error replies and exceptions become failed
 * results.
 */
package solridor.service;

import solridor.model.ExchangeRate;
import solridor.util.ESTADO;
import solridor.util.ExternalRequest;
import solridor.util.Parametros;
import solridor.util.Respuesta;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeRateService 
{
    /**
     * Appended straight onto the base URL from Parametros with no separator added, so that base
     * has to end with a slash.
     */
    private static final String RUTA = "api/v1/exchange-rate";
    private static final Logger LOGGER = Logger.getLogger(ExchangeRateService.class.getName());
    
    public Respuesta getExchangeRate() {
        try {
            ExternalRequest externalRequest = new ExternalRequest();
            externalRequest.setTarget(Parametros.getUrlTipoCambio() + RUTA, "");
            externalRequest.get();
            
            if (externalRequest.isError()) {
                // A 404 gets a fixed connection message; any other error status passes the
                // service's body text through as the message.
                String errorMsg = externalRequest.getStatus() == 404 ? 
                    "No se pudo establecer conexión con el servidor." : 
                    externalRequest.readEntity(String.class);
                return new Respuesta(false, errorMsg, "");
            }
            
            ExchangeRate exchangeRate = externalRequest.readEntity(ExchangeRate.class);
            return new Respuesta(true, "", "", ESTADO.OK.VALUE(), exchangeRate);
            
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error obteniendo el tipo de cambio.", ex);
            return new Respuesta(false, "Error obteniendo el tipo de cambio.", 
                               "getExchangeRate " + ex.getMessage());
        }
    }
}
