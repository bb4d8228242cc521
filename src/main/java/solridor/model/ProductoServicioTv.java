/*
 * Builds a product or service table row from a ProductoServicioDto, copying its values once into
 * JavaFX properties at construction. The DTO reference is kept alongside, but later changes to it
 * do not update the properties, and changes to the properties do not reach it. Getters and setters
 * hand out and replace whole property objects rather than their values.
 */
package solridor.model;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class ProductoServicioTv {
    private Integer idPs;
    private ProductoServicioDto productoServicioDto;
    public SimpleStringProperty tipo;
    public SimpleStringProperty codigo;
    public SimpleStringProperty unidadM;
    public SimpleStringProperty detalle;
    public SimpleDoubleProperty impuesto;
    public SimpleDoubleProperty precioU;
    public SimpleDoubleProperty precioIva;

    public ProductoServicioTv() {
        // Starts with a fresh empty DTO, so getProductoServicioDto is non-null, while idPs stays
        // null and every property holds its default.
        this.productoServicioDto = new ProductoServicioDto();
        this.tipo = new SimpleStringProperty();
        this.codigo = new SimpleStringProperty();
        this.unidadM = new SimpleStringProperty();
        this.detalle = new SimpleStringProperty();
        this.impuesto = new SimpleDoubleProperty();
        this.precioU = new SimpleDoubleProperty();
        this.precioIva = new SimpleDoubleProperty();
    }

    public ProductoServicioTv(ProductoServicioDto ps) {
        // Keeps the caller's DTO instance itself, not a copy.
        this.productoServicioDto = ps;
        this.tipo = new SimpleStringProperty();
        this.codigo = new SimpleStringProperty();
        this.unidadM = new SimpleStringProperty();
        this.detalle = new SimpleStringProperty();
        this.impuesto = new SimpleDoubleProperty();
        this.precioU = new SimpleDoubleProperty();
        this.precioIva = new SimpleDoubleProperty();
        
        this.idPs = ps.getId();
        
        // "S" gives "Servicio", "P" gives "Producto", both in any case, and any other code gives
        // an empty label; ps.getTipo() must be non-null because equalsIgnoreCase is called on it.
        String tipo = "";
        if (ps.getTipo().equalsIgnoreCase("S")){
            tipo = "Servicio";
        } else if (ps.getTipo().equalsIgnoreCase("P")){
            tipo = "Producto";
        }
        this.tipo.set(tipo);
        this.codigo.set(ps.getCodigo());
        this.unidadM.set(ps.getUnidadMedida());
        this.detalle.set(ps.getDescripcion());
        // Each of the three amounts must be non-null on the DTO because doubleValue() is called on
        // it, and the values become doubles, so BigDecimal precision beyond a double is lost.
        this.impuesto.set(ps.getMontoImpuesto().doubleValue());
        // The unit-price column takes the price before tax, not precioUnidad.
        this.precioU.set(ps.getPrecioSinImp().doubleValue());
        this.precioIva.set(ps.getPrecioConImp().doubleValue());
        
    }

    public Integer getIdPs() {
        return idPs;
    }

    public void setIdPs(Integer idPs) {
        this.idPs = idPs;
    }
    
    public SimpleStringProperty getTipo() {
        return tipo;
    }

    /**
     * Swaps in a new property object; anything bound to the previous object keeps observing that
     * old one.
     */
    public void setTipo(SimpleStringProperty tipo) {
        this.tipo = tipo;
    }

    public SimpleStringProperty getCodigo() {
        return codigo;
    }

    public void setCodigo(SimpleStringProperty codigo) {
        this.codigo = codigo;
    }

    public SimpleStringProperty getUnidadM() {
        return unidadM;
    }

    public void setUnidadM(SimpleStringProperty unidadM) {
        this.unidadM = unidadM;
    }

    public SimpleStringProperty getDetalle() {
        return detalle;
    }

    public void setDetalle(SimpleStringProperty detalle) {
        this.detalle = detalle;
    }

    public SimpleDoubleProperty getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(SimpleDoubleProperty impuesto) {
        this.impuesto = impuesto;
    }

    public SimpleDoubleProperty getPrecioU() {
        return precioU;
    }

    public void setPrecioU(SimpleDoubleProperty precioU) {
        this.precioU = precioU;
    }
    
    public SimpleDoubleProperty getPrecioIva() {
        return precioIva;
    }

    public void setPrecioIva(SimpleDoubleProperty precioIva) {
        this.precioIva = precioIva;
    }

    public ProductoServicioDto getProductoServicioDto() {
        return productoServicioDto;
    }

    public void setProductoServicioDto(ProductoServicioDto productoServicioDto) {
        this.productoServicioDto = productoServicioDto;
    }
    
}
