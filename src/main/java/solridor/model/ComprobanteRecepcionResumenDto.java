/*
 * A summary row of a received voucher, including the estadoHacienda string, with getters only.
 * Without setters, JAXB unmarshalling by field access is how its fields get values. Both dates are
 * Strings, so they are returned exactly as the XML text, with no parsing.
 */
package solridor.model;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ComprobanteRecepcionResumenDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteRecepcionResumenDto {

    private String tipoCom;
    private String consecutivo;
    /**
     * Here emisor is a plain String, not the nested EmisorDto object used by the voucher classes.
     */
    private String emisor;
    private String fechaComprobante;
    private String fechaRecepcion;
    private BigDecimal totalComprobante;
    private BigDecimal totalImpuesto;
    private String mensaje;
    private String estadoHacienda;

    public ComprobanteRecepcionResumenDto() {
    }

    public String getTipoCom() {
        return tipoCom;
    }

    public String getConsecutivo() {
        return consecutivo;
    }

    public String getEmisor() {
        return emisor;
    }

    public String getFechaComprobante() {
        return fechaComprobante;
    }

    public String getFechaRecepcion() {
        return fechaRecepcion;
    }

    public BigDecimal getTotalComprobante() {
        return totalComprobante;
    }

    public BigDecimal getTotalImpuesto() {
        return totalImpuesto;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getEstadoHacienda() {
        return estadoHacienda;
    }
}
