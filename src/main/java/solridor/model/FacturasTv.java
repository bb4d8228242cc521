/*
 * Wraps a ComprobanteResumenDto as one table row of JavaFX string and double properties. It turns
 * the document type code, the consecutive number, the reversal flag and the emission date into
 * display text. All conversion happens once in the DTO constructor, so later changes to the DTO do
 * not reach the properties. That constructor reads GlobalApp.empresa, so a company must be loaded
 * before an internal document (consecutive "0") is wrapped.
 */
package solridor.model;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class FacturasTv {

    /**
     * tipo and fecha are created here and the other properties in each constructor, so every
     * property object exists after either constructor runs.
     */
    public SimpleStringProperty tipo = new SimpleStringProperty();
    public SimpleStringProperty codigo;
    public SimpleStringProperty fecha = new SimpleStringProperty();
    public SimpleDoubleProperty montoTotal;
    public SimpleStringProperty cliente;
    public SimpleStringProperty estado;
    private ComprobanteResumenDto factura;

    /**
     * Leaves every property empty and holds a new empty DTO rather than null.
     */
    public FacturasTv() {
        this.codigo = new SimpleStringProperty();
        this.montoTotal = new SimpleDoubleProperty();
        this.cliente = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();
        this.factura = new ComprobanteResumenDto();
    }

    public FacturasTv(ComprobanteResumenDto comp) {
        this.codigo = new SimpleStringProperty();
        this.montoTotal = new SimpleDoubleProperty();
        this.cliente = new SimpleStringProperty();
        this.estado = new SimpleStringProperty();

        // "hh" plus "a" gives a 12-hour clock followed by the locale's AM/PM text, so 14:05:09 is
        // shown as 02:05:09 with the afternoon marker.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a");

        // The emission date is not guarded, so a null date throws here and aborts construction.
        this.fecha.set(comp.getFechaEmision().format(formatter));
        // Codes other than "01" to "04" leave tipoMean null, so tipo is set to null.
        String tipoMean = null;

        if (comp.getTipoCom().equals("01")) {
            tipoMean = "Factura";
        }
        if (comp.getTipoCom().equals("02")) {
            tipoMean = "Nota de débito";
        }
        if (comp.getTipoCom().equals("03")) {
            tipoMean = "Nota de crédito";
        }
        if (comp.getTipoCom().equals("04")) {
            tipoMean = "Tiquete";
        }
        this.tipo.set(tipoMean);

        // A consecutive of "0" marks a document without an official number, and its type label is
        // replaced: in simplified mode ("S") it becomes "Venta", or "Devolucion" for code "03",
        // otherwise "Registro interno".
        if (comp.getNumeroConsecutivo().equalsIgnoreCase("0")) {
            this.codigo.set("Interno");
            if (GlobalApp.empresa.getEsSimplificado().equalsIgnoreCase("S")) {
                tipoMean = "Venta";
                if (comp.getTipoCom().equals("03")) {
                    tipoMean = "Devolucion";
                }
            } else {
                tipoMean = "Registro interno";
            }

            this.tipo.set(tipoMean);
        } else {
            this.codigo.set(comp.getNumeroConsecutivo());
        }
        // Any exception, such as a missing receptor, is swallowed and leaves cliente holding null.
        try {
            this.cliente.set(comp.getReceptor().getNombre());
        } catch (Exception ex) {

        }

        try {
            String mean;
            // Only "N" in any case counts as applied and every other value shows "Reversada"; a
            // null flag throws, is swallowed, and leaves estado null.
            if (comp.getReversadoTotal().equalsIgnoreCase("N")) {
                mean = "Aplicada";
            } else {
                mean = "Reversada";
            }
            this.estado.set(mean);
        } catch (Exception ex) {

        }
        // Unlike the guarded fields above, a null total throws out of the constructor.
        this.montoTotal.set(comp.getTotalComprobanteResumen().doubleValue());

        // The source DTO is kept so the row can hand back the full record through getFactura.
        factura = comp;
    }

    public SimpleStringProperty getCodigo() {
        return codigo;
    }

    public void setCodigo(SimpleStringProperty codigo) {
        this.codigo = codigo;
    }

    public SimpleStringProperty getFecha() {
        return fecha;
    }

    public void setFecha(SimpleStringProperty fecha) {
        this.fecha = fecha;
    }

    public SimpleDoubleProperty getMontoTotal() {
        return montoTotal;
    }

    public void setMontoTotal(SimpleDoubleProperty montoTotal) {
        this.montoTotal = montoTotal;
    }

    public SimpleStringProperty getCliente() {
        return cliente;
    }



    public void setCliente(SimpleStringProperty cliente) {
        this.cliente = cliente;
    }

    public SimpleStringProperty getEstado() {
        return estado;
    }

    public void setEstado(SimpleStringProperty estado) {
        this.estado = estado;
    }

    public ComprobanteResumenDto getFactura() {
        return factura;
    }

    public void setFactura(ComprobanteResumenDto factura) {
        this.factura = factura;
    }

}
