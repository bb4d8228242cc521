/*
 * Receives a single venta value from unmarshalling and exposes it as an unparsed String, so
 * callers must convert it to a number themselves.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExchangeRate")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExchangeRate {

    private String venta;

    public ExchangeRate() {
    }

    public String getVenta() {
        return venta;
    }
}
