/*
 * Turns a ComprobanteRecepcionResumenDto for a received document into table properties:
 * consecutive, issuer, two reformatted dates, the totals, the message, the tax-authority state and
 * a type label. Dates arrive as text. Each is parsed with the pattern expected for its source and
 * rendered in the 12-hour display pattern. When parsing fails, the raw text is shown instead. All
 * conversion happens once in the constructor, and the source DTO is kept for later retrieval.
 */
package solridor.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class GastosTv {
    /**
     * consecutivo, emisor, both dates and montoTotal are created here; the remaining properties
     * are created in both constructors, so none is null after construction.
     */
    public SimpleStringProperty consecutivo = new SimpleStringProperty();
	public SimpleStringProperty emisor = new SimpleStringProperty();
	public SimpleStringProperty fechaFactura = new SimpleStringProperty();
	public SimpleStringProperty fechaRecepcion = new SimpleStringProperty();
	public SimpleDoubleProperty montoImpuestos;
    public SimpleDoubleProperty montoTotal = new SimpleDoubleProperty();
    public SimpleStringProperty mensaje;
    public SimpleStringProperty estado;
    public SimpleStringProperty tipo;

    private ComprobanteRecepcionResumenDto comprobante;

    /**
     * Leaves every property empty and holds a new empty DTO.
     */
    public GastosTv() {
        this.montoImpuestos = new SimpleDoubleProperty();
        this.mensaje = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();
        this.tipo = new SimpleStringProperty();

        this.comprobante = new ComprobanteRecepcionResumenDto();
    }

    public GastosTv(ComprobanteRecepcionResumenDto comp) {
        this.montoImpuestos = new SimpleDoubleProperty();
        this.mensaje = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();
        this.tipo = new SimpleStringProperty();

        // Output pattern shared by both dates, with a 12-hour clock and the locale's AM/PM text.
        DateTimeFormatter formatter =DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a");

        this.consecutivo.set(comp.getConsecutivo());
        this.emisor.set(comp.getEmisor());

        // formatter1 reads text with a 'T' separator and an offset such as -06:00. Parsing into
        // LocalDateTime drops the offset and keeps the clock time, so T14:30:00-06:00 displays as
        // 02:30:00 with the afternoon marker.
        DateTimeFormatter formatter1 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        // formatter2 requires a literal ".0" after the seconds, so "14:30:00.0" parses, while ".5"
        // or a missing fraction falls back to the raw text.
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.0");
        DateTimeFormatter formatter3 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        
        // Si la fecha no tiene el formato esperado se muestra tal cual
        try {
            LocalDateTime formatDateTime;
            
            // Code "08" dates carry no offset and use formatter3; every other code uses
            // formatter1.
            if (comp.getTipoCom().equalsIgnoreCase("08")) {     // factura de compra
                formatDateTime = LocalDateTime.parse(comp.getFechaComprobante(), formatter3);
            } else {
                formatDateTime = LocalDateTime.parse(comp.getFechaComprobante(), formatter1);
            }
            
            this.fechaFactura.set(formatDateTime.format(formatter));
        } catch (Exception ex) {
            this.fechaFactura.set(comp.getFechaComprobante());   
        }
        
        try {
            LocalDateTime formatDateTime2 = LocalDateTime.parse(comp.getFechaRecepcion(), formatter2);
            
            this.fechaRecepcion.set(formatDateTime2.format(formatter));
        } catch (Exception ex) {
            this.fechaRecepcion.set(comp.getFechaRecepcion());
        }
       
        // The totals are outside any try, so a null total or tax amount throws out of the
        // constructor.
        this.montoTotal.set(comp.getTotalComprobante().doubleValue());
        this.montoImpuestos.set(comp.getTotalImpuesto().doubleValue());
        this.mensaje.set(comp.getMensaje());
        this.estado.set(comp.getEstadoHacienda());
        
        String tipoDescripcion = "";
        // -- Tipos de documentos de recepción
        
        if (comp.getTipoCom().equalsIgnoreCase("01")) {
            tipoDescripcion = "Comprobante recepción";
        } else if (comp.getTipoCom().equalsIgnoreCase("08")) {
            tipoDescripcion = "Factura de compra"; 
        } else {
            tipoDescripcion = comp.getTipoCom();
        }
        
        this.tipo.set(tipoDescripcion);

        this.comprobante = comp;
    }

    public SimpleStringProperty getConsecutivo() {
        return consecutivo;
    }

    public void setConsecutivo(SimpleStringProperty consecutivo) {
        this.consecutivo = consecutivo;
    }

    public SimpleStringProperty getEmisor() {
        return emisor;
    }

    public void setEmisor(SimpleStringProperty emisor) {
        this.emisor = emisor;
    }

    public SimpleStringProperty getFechaFactura() {
        return fechaFactura;
    }

    public void setFechaFactura(SimpleStringProperty fechaFactura) {
        this.fechaFactura = fechaFactura;
    }

    public SimpleStringProperty getFechaRecepcion() {
        return fechaRecepcion;
    }

    public void setFechaRecepcion(SimpleStringProperty fechaRecepcion) {
        this.fechaRecepcion = fechaRecepcion;
    }

    public SimpleDoubleProperty getMontoImpuestos() {
        return montoImpuestos;
    }

    public void setMontoImpuestos(SimpleDoubleProperty montoImpuestos) {
        this.montoImpuestos = montoImpuestos;
    }

    public SimpleDoubleProperty getMontoTotal() {
        return montoTotal;
    }

    public void setMontoTotal(SimpleDoubleProperty montoTotal) {
        this.montoTotal = montoTotal;
    }

    public SimpleStringProperty getMensaje() {
        return mensaje;
    }

    public void setMensaje(SimpleStringProperty mensaje) {
        this.mensaje = mensaje;
    }

    public SimpleStringProperty getEstado() {
        return estado;
    }

    public void setEstado(SimpleStringProperty estado) {
        this.estado = estado;
    }


    public ComprobanteRecepcionResumenDto getComprobante() {
        return comprobante;
    }

    public void setComprobante(ComprobanteRecepcionResumenDto comprobante) {
        this.comprobante = comprobante;
    }
}
