/*
 * Table-row wrapper that copies a CabysDto's three strings into public JavaFX properties that
 * table columns can bind to; the getters read the current property values.
 */
package solridor.model;

import javafx.beans.property.SimpleStringProperty;

public class CabysTv {

    public SimpleStringProperty codigo = new SimpleStringProperty();
    public SimpleStringProperty descripcion = new SimpleStringProperty();
    public SimpleStringProperty impuesto = new SimpleStringProperty();

    /**
     * The values are copied once, so the rows do not follow the DTO after construction.
     */
    public CabysTv(CabysDto cabys) {
        this.codigo.set(cabys.getCodigo());
        this.descripcion.set(cabys.getDescripcion());
        this.impuesto.set(cabys.getImpuesto());
    }

    public String getCodigo() {
        return codigo.get();
    }

    public String getDescripcion() {
        return descripcion.get();
    }

    public String getImpuesto() {
        return impuesto.get();
    }
}
