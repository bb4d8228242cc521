/*
 * Holds a message result as eight String fields, filled and read through plain setters and
 * getters. Every value, including impuesto and total, is text, so no amount is parsed or checked
 * here. Each field is null until set. There are no annotations and no logic, so the object returns
 * exactly what the caller stored.
 */
package solridor.model;

public class MensajeHacienda {

    private String clave;
    private String emisor;
    private String receptor;
    private String detalle;
    private String mensaje;
    private String significadoMensaje;
    /**
     * Tax and total are Strings; a caller needing arithmetic must parse them, and a malformed
     * number is not caught here.
     */
    private String impuesto;
    private String total;

    public MensajeHacienda() {
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getEmisor() {
        return emisor;
    }

    public void setEmisor(String emisor) {
        this.emisor = emisor;
    }

    public String getReceptor() {
        return receptor;
    }

    public void setReceptor(String receptor) {
        this.receptor = receptor;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getSignificadoMensaje() {
        return significadoMensaje;
    }

    public void setSignificadoMensaje(String significadoMensaje) {
        this.significadoMensaje = significadoMensaje;
    }

    public String getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(String impuesto) {
        this.impuesto = impuesto;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
