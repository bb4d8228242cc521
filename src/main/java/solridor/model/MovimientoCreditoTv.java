/*
 * Converts a MovimientoCreditoDto into table properties: product description, formatted date,
 * price, payment and balance as doubles, and readable labels for the movement type and the
 * returned flag. Both constructors create every property object, but only the DTO constructor
 * fills values. getNombreProducto and getTotalMovimiento return plain values for callers that do
 * not want properties.
 */
package solridor.model;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class MovimientoCreditoTv {

    public SimpleStringProperty tipo;
    public SimpleStringProperty producto;
	public SimpleStringProperty estado;
	public SimpleStringProperty fecha;

    public SimpleDoubleProperty total;
    public SimpleDoubleProperty abono;
    public SimpleDoubleProperty saldo;
    public MovimientoCreditoDto movimientoCreditoDto;

    public MovimientoCreditoTv() {
        this.tipo = new SimpleStringProperty();
        this.producto = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();
        this.fecha = new SimpleStringProperty();

        this.total = new SimpleDoubleProperty();
        this.abono = new SimpleDoubleProperty();
        this.saldo = new SimpleDoubleProperty();
    }

    public MovimientoCreditoTv(MovimientoCreditoDto mov) {
        // The DTO is stored first, so the field is set before any later step in this constructor
        // can throw.
        this.movimientoCreditoDto = mov;

        this.tipo = new SimpleStringProperty();
        this.producto = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();
        this.fecha = new SimpleStringProperty();

        this.total = new SimpleDoubleProperty();
        this.abono = new SimpleDoubleProperty();
        this.saldo = new SimpleDoubleProperty();
        // With no product attached, producto keeps a null value.
        if(mov.getProductoServicio()!=null){
            this.producto.set(mov.getProductoServicio().getDescripcion());
        }

	    DateTimeFormatter formatter =DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a");

        // Date, price, abono and saldo are not guarded; any of them null throws out of the
        // constructor.
        this.fecha.set(mov.getFecha().format(formatter));

        this.total.set(mov.getPrecio().doubleValue());
        this.abono.set(mov.getAbono().doubleValue());
        this.saldo.set(mov.getSaldo().doubleValue());
        // "V", "A" and "D" match in any case. Any other code yields an empty label, and a null
        // code throws.
        String tipo = "";
        if (mov.getTipo().equalsIgnoreCase("V")) {
            tipo = "Venta";
        }
        else if (mov.getTipo().equalsIgnoreCase("A")) {
            tipo = "Abono";
        }
        else if (mov.getTipo().equalsIgnoreCase("D")) {
            tipo = "Devolución";
        }
        this.tipo.set(tipo);
        // Defaults to "Activo". Only a devuelto flag of "S" in any case marks "Devuelto"; null is
        // treated as not returned.
        String estado = "Activo";

        if(mov.getDevuelto() != null){
            if(mov.getDevuelto().equalsIgnoreCase("S")){
                estado = "Devuelto";
            }
        }

        this.estado.set(estado);
    }

    public SimpleStringProperty getTipo() {
        return tipo;
    }

    public void setTipo(SimpleStringProperty tipo) {
        this.tipo = tipo;
    }

    public SimpleStringProperty getProducto() {
        return producto;
    }

    /**
     * Returns null when no product description was set.
     */
    public String getNombreProducto() {
        return producto.get();
    }

    public void setProducto(SimpleStringProperty producto) {
        this.producto = producto;
    }

    public SimpleStringProperty getFecha() {
        return fecha;
    }

    public void setFecha(SimpleStringProperty fecha) {
        this.fecha = fecha;
    }

    public SimpleDoubleProperty getTotal() {
        return total;
    }

    /**
     * The primitive from total.get() is boxed, so this never returns null and gives 0.0 for a row
     * built without a DTO.
     */
    public Double getTotalMovimiento() {
        return total.get();
    }

    public void setTotal(SimpleDoubleProperty total) {
        this.total = total;
    }

    public SimpleDoubleProperty getAbono() {
        return abono;
    }

    public void setAbono(SimpleDoubleProperty abono) {
        this.abono = abono;
    }

    public SimpleDoubleProperty getSaldo() {
        return saldo;
    }

    public void setSaldo(SimpleDoubleProperty saldo) {
        this.saldo = saldo;
    }

    public MovimientoCreditoDto getMovimientoCreditoDto() {
        return movimientoCreditoDto;
    }

    public void setMovimientoCreditoDto(MovimientoCreditoDto movimientoCreditoDto) {
        this.movimientoCreditoDto = movimientoCreditoDto;
    }

    public SimpleStringProperty getEstado() {
        return estado;
    }

    public void setEstado(SimpleStringProperty estado) {
        this.estado = estado;
    }

}
