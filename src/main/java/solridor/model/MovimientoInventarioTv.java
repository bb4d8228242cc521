/*
 * Table-row model for inventory movements: code, product, quantity, formatted date and remarks
 * live in JavaFX properties that bound controls can observe, while the getters and setters unwrap
 * them so JAXB property access reads and writes plain values. productoServicio, tipo and
 * idSucursal are plain values carried along with the row.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Fila de movimientos de inventario; el JSON del servidor se lee directamente (por getters/setters).
 */
@XmlRootElement(name = "MovimientoInventarioTv")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class MovimientoInventarioTv {

    /**
     * Every property is created with the object, so the setters never meet a null property; before
     * anything is set a string property reads null and the double property reads 0.0.
     */
    public SimpleStringProperty codigo = new SimpleStringProperty();
    public SimpleStringProperty producto = new SimpleStringProperty();
    public SimpleDoubleProperty cantidad = new SimpleDoubleProperty();
    public SimpleStringProperty fechaFormat = new SimpleStringProperty();
    public SimpleStringProperty observaciones = new SimpleStringProperty();
    public ProductoServicioDto productoServicio;
    private String tipo;
    private Integer idSucursal;

    public MovimientoInventarioTv() {
    }

    public String getCodigo() {
        return codigo.get();
    }

    public void setCodigo(String codigo) {
        this.codigo.set(codigo);
    }

    public String getProducto() {
        return producto.get();
    }

    public void setProducto(String producto) {
        this.producto.set(producto);
    }

    /**
     * Boxes the primitive property value, so this getter never returns null.
     */
    public Double getCantidad() {
        return cantidad.get();
    }

    public void setCantidad(Double cantidad) {
        // A null quantity is stored as 0 because a DoubleProperty holds a primitive double; for
        // example, setCantidad(null) makes getCantidad() return 0.0.
        this.cantidad.set(cantidad == null ? 0 : cantidad);
    }

    public String getFechaFormat() {
        return fechaFormat.get();
    }

    public void setFechaFormat(String fechaFormat) {
        this.fechaFormat.set(fechaFormat);
    }

    public String getObservaciones() {
        return observaciones.get();
    }

    public void setObservaciones(String observaciones) {
        this.observaciones.set(observaciones);
    }

    public ProductoServicioDto getProductoServicio() {
        return productoServicio;
    }

    public void setProductoServicio(ProductoServicioDto productoServicio) {
        this.productoServicio = productoServicio;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }
}
