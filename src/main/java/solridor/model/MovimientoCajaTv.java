/*
 * Adapts a MovimientoCajaDto to JavaFX properties for a table row. It formats the date as text and
 * the amount as a double. The DTO stays in a public field so handlers can reach the original
 * record.
 */
package solridor.model;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class MovimientoCajaTv implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Neither constructor sets id; only setId fills it.
     */
    public Integer id;
    public SimpleStringProperty detalle;
    public SimpleDoubleProperty monto;
    public SimpleStringProperty fecha;
    public MovimientoCajaDto movimientoCajaDto;

    /**
     * The DTO's date and amount must be non-null, or formatting and doubleValue throw. A null
     * detail is stored as is.
     */
    public MovimientoCajaTv(MovimientoCajaDto caja) {
        this.detalle = new SimpleStringProperty();
        this.fecha = new SimpleStringProperty();
        this.monto = new SimpleDoubleProperty();
        this.movimientoCajaDto = caja;

        // Same 12-hour display pattern with locale AM/PM text as the other row classes.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a");

        this.fecha.set(caja.getFecha().format(formatter));
        this.monto.set(caja.getMonto().doubleValue());
        this.detalle.set(caja.getDetalle());


    }

    /**
     * Leaves every property null, unlike the other constructor, so they must be set before a table
     * binds to them.
     */
    public MovimientoCajaTv() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SimpleStringProperty getDetalle() {
        return detalle;
    }

    public void setDetalle(SimpleStringProperty detalle) {
        this.detalle = detalle;
    }

    public SimpleDoubleProperty getMonto() {
        return monto;
    }

    public void setMonto(SimpleDoubleProperty monto) {
        this.monto = monto;
    }

    public SimpleStringProperty getFecha() {
        return fecha;
    }

    public void setFecha(SimpleStringProperty fecha) {
        this.fecha = fecha;
    }

    public MovimientoCajaDto getMovimientoCajaDto() {
        return movimientoCajaDto;
    }

    public void setMovimientoCajaDto(MovimientoCajaDto movimientoCajaDto) {
        this.movimientoCajaDto = movimientoCajaDto;
    }

}
