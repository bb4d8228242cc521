/*
 * Gives a product or service a table-friendly shape, with the display columns held as JavaFX
 * observable properties. All of them are created in the constructor, so getters never meet a null
 * property. Setters convert raw input: the type code becomes a readable label, the tax rate and
 * active flag get defaults on null, and numeric values are exposed as boxed Doubles.
 */
package solridor.model;

import java.io.Serializable;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class ProductoServicioLte implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * A plain Integer, not a property, so changing it raises no change notification.
     */
    public Integer id;
    public SimpleStringProperty tipo;
    public SimpleStringProperty codigo;
    public SimpleStringProperty unidadMedida;
    public SimpleStringProperty descripcion;
    public SimpleDoubleProperty montoImpuesto;
    public SimpleDoubleProperty precioUnidad;
    public SimpleDoubleProperty existencia;
    public SimpleDoubleProperty precioConImp;
    public SimpleDoubleProperty tarifaImpuesto;
    public SimpleStringProperty activo;

    public ProductoServicioLte() {
        this.tipo = new SimpleStringProperty();
        this.codigo = new SimpleStringProperty();
        this.unidadMedida = new SimpleStringProperty();
        this.descripcion = new SimpleStringProperty();
        this.montoImpuesto = new SimpleDoubleProperty();
        this.precioUnidad = new SimpleDoubleProperty();
        this.existencia = new SimpleDoubleProperty();
        this.precioConImp = new SimpleDoubleProperty();
        this.tarifaImpuesto = new SimpleDoubleProperty();
        this.activo = new SimpleStringProperty();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo.get();
    }

    /**
     * "s" or "S" gives "Servicio"; every other value, including null, "P" or an empty string,
     * gives "Producto". Only the label is stored, so getTipo never returns the original code.
     */
    public void setTipo(String tipo) {
        if (tipo != null && tipo.equalsIgnoreCase("S")) {
            this.tipo.set("Servicio");
        } else {
            this.tipo.set("Producto");
        }
    }

    public String getCodigo() {
        return codigo.get();
    }

    public void setCodigo(String codigo) {
        this.codigo.set(codigo);
    }

    public String getUnidadMedida() {
        return unidadMedida.get();
    }

    public void setUnidadMedida(String unidadMedida) {
        this.unidadMedida.set(unidadMedida);
    }

    public String getDescripcion() {
        return descripcion.get();
    }

    public void setDescripcion(String descripcion) {
        this.descripcion.set(descripcion);
    }

    /**
     * Reads the current property value; a property that was never set yields 0.0 rather than null.
     */
    public Double getMontoImpuesto() {
        return montoImpuesto.doubleValue();
    }

    /**
     * The Double argument is unboxed by set(double), so null throws NullPointerException; the
     * other numeric setters behave the same way except setTarifaImpuesto.
     */
    public void setMontoImpuesto(Double montoImpuesto) {
        this.montoImpuesto.set(montoImpuesto);
    }

    public Double getPrecioUnidad() {
        return precioUnidad.doubleValue();
    }

    public void setPrecioUnidad(Double precioUnidad) {
        this.precioUnidad.set(precioUnidad);
    }

    public Double getPrecioConImp() {
        return precioConImp.doubleValue();
    }

    public void setPrecioConImp(Double precioConImp) {
        this.precioConImp.set(precioConImp);
    }

    public Double getExistencia() {
        return existencia.doubleValue();
    }

    public void setExistencia(Double existencia) {
        this.existencia.set(existencia);
    }

    public Double getTarifaImpuesto() {
        return tarifaImpuesto.get();
    }

    public void setTarifaImpuesto(Double tarifaImpuesto) {
        // Null becomes 0.0, so a missing rate shows as zero.
        this.tarifaImpuesto.set((tarifaImpuesto != null ? tarifaImpuesto : 0.0));
    }

    public String getActivo() {
        return activo.get();
    }

    public void setActivo(String activo) {
        // Null becomes the empty string.
        this.activo.set((activo != null ? activo : ""));
    }
    
    
}
