/*
 * Row of a per-collaborator sales report, filled through its setters and displayed through the
 * public JavaFX properties. PROPERTY access binds only getter/setter pairs, so the five display
 * values land inside the properties while the invoice key and document id go to plain fields. The
 * two numeric setters turn missing numbers into 0, so a row never holds a null amount.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Fila del reporte de ventas por colaborador; el JSON del servidor se lee directamente (por getters/setters).
 */
@XmlRootElement(name = "DetalleVentasColaboradorTv")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DetalleVentasColaboradorTv {

    /**
     * Public properties are not bound directly under PROPERTY access; they are reached only
     * through the matching getters and setters.
     */
    public SimpleStringProperty detalle = new SimpleStringProperty();
    public SimpleStringProperty fecha = new SimpleStringProperty();
    public SimpleStringProperty cliente = new SimpleStringProperty();
    public SimpleDoubleProperty porcentajeColaborador = new SimpleDoubleProperty();
    public SimpleDoubleProperty monto = new SimpleDoubleProperty();
    private String claveFactura;
    private int idComprobante;

    public DetalleVentasColaboradorTv() {
    }

    public String getDetalle() {
        return detalle.get();
    }

    public void setDetalle(String detalle) {
        this.detalle.set(detalle);
    }

    public String getFecha() {
        return fecha.get();
    }

    public void setFecha(String fecha) {
        this.fecha.set(fecha);
    }

    public String getCliente() {
        return cliente.get();
    }

    public void setCliente(String cliente) {
        this.cliente.set(cliente);
    }

    public Double getPorcentajeColaborador() {
        return porcentajeColaborador.get();
    }

    public void setPorcentajeColaborador(Double porcentajeColaborador) {
        // A missing percentage is stored as 0 instead of failing on unboxing; setMonto treats a
        // missing amount the same way.
        this.porcentajeColaborador.set(porcentajeColaborador == null ? 0 : porcentajeColaborador);
    }

    public Double getMonto() {
        return monto.get();
    }

    public void setMonto(Double monto) {
        this.monto.set(monto == null ? 0 : monto);
    }

    public String getClaveFactura() {
        return claveFactura;
    }

    public void setClaveFactura(String claveFactura) {
        this.claveFactura = claveFactura;
    }

    /**
     * Primitive int, so an absent id reads as 0 rather than null.
     */
    public int getIdComprobante() {
        return idComprobante;
    }

    public void setIdComprobante(int idComprobante) {
        this.idComprobante = idComprobante;
    }
}
