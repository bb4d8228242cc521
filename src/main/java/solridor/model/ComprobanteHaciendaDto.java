/*
 * Carries a voucher's status data as returned from XML: key, type, date, sent and internal
 * markers, state, reversal flag and two response texts. With no setters and only private fields,
 * JAXB unmarshalling through field access is how the values get in.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ComprobanteHaciendaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteHaciendaDto {

    private String clave;
    private String tipo;
    /**
     * Kept as a plain String rather than a date type, so its text is returned exactly as it
     * appeared in the XML.
     */
    private String fecha;
    private String enviado;
    private String interno;
    private String estadoComprobante;
    private String reversadoTotal;
    private String respuestaEnvio;
    private String respuestaXml;

    public ComprobanteHaciendaDto() {
    }

    public String getClave() {
        return clave;
    }

    public String getTipo() {
        return tipo;
    }

    public String getFecha() {
        return fecha;
    }

    public String getEnviado() {
        return enviado;
    }

    public String getInterno() {
        return interno;
    }

    public String getEstadoComprobante() {
        return estadoComprobante;
    }

    public String getReversadoTotal() {
        return reversadoTotal;
    }

    public String getRespuestaEnvio() {
        return respuestaEnvio;
    }

    public String getRespuestaXml() {
        return respuestaXml;
    }
}
