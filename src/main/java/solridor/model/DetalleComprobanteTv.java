/*
 * Row model for a table of document lines. The visible columns are public JavaFX properties, while
 * tax base, net tax, the tax assumed by the issuer and the exoneration data sit in plain fields
 * beside them. The full constructor fills every column and derives the starting tax rate, base and
 * net tax from its arguments and the product. Later edits come through the setters, each of which
 * changes only the one value it names and recomputes nothing else. Getters over double properties
 * box the value and never return null, whereas the BigDecimal and exoneration getters return null
 * until set.
 */
package solridor.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class DetalleComprobanteTv {

    /**
     * Properties are public so table cells can bind to them. The setters change the value inside
     * each property instead of replacing the object, which keeps those bindings working.
     */
    public SimpleStringProperty codigoProducto = new SimpleStringProperty();
    public SimpleStringProperty unidadMedida = new SimpleStringProperty();
    public SimpleStringProperty detalle = new SimpleStringProperty();
    public SimpleDoubleProperty cantidad = new SimpleDoubleProperty();
    public SimpleDoubleProperty precioUnitario = new SimpleDoubleProperty();
    public SimpleDoubleProperty montoTotal = new SimpleDoubleProperty();
    public SimpleDoubleProperty montoDescuento = new SimpleDoubleProperty();
    public SimpleDoubleProperty subTotal = new SimpleDoubleProperty();
    public SimpleDoubleProperty montoImpuesto = new SimpleDoubleProperty();
    public SimpleDoubleProperty montoTotalLinea = new SimpleDoubleProperty();
    /**
     * Starts as "-" so the collaborator column shows a placeholder until setDetalleColaborador is
     * called.
     */
    public SimpleStringProperty detalleColaborador = new SimpleStringProperty("-");
    /**
     * Plain String, not a property, so changing it does not refresh any bound cell.
     */
    public String exento;
    /** Tarifa del producto como fraccion (13% = 0.13), sin exoneracion. */
    public Double ivaDefecto;
    /** Tarifa aplicada a la linea; baja cuando se exonera. */
    private Double iva;
    private String tipo;
    private String codigoDescuento;
    /**
     * Starts as an empty Colaborador, so getColaborador is non-null unless setColaborador is given
     * null.
     */
    private Colaborador colaborador = new Colaborador();
    private ProductoServicioDto productoServicioDto;
    private BigDecimal baseImponible;
    /**
     * Starts at zero, unlike baseImponible and montoImpuestoNeto, which stay null when the
     * no-argument constructor is used.
     */
    private BigDecimal impuestoAsumidoEmisor = BigDecimal.ZERO;
    private BigDecimal montoImpuestoNeto;
    private String tipoDocumentoExoneracion;
    private String institucionExoneracion;
    private String numeroDocumentoExoneracion;
    private LocalDateTime fechaDocExoneracion;
    private Integer porcentajeCompraExoneracion;
    private BigDecimal montoImpuestoExoneracion;

    public DetalleComprobanteTv() {
    }

    public DetalleComprobanteTv(Double cantidad, String unidadMedida, String detalle, Double precioUnitario,
            Double montoTotal, Double montoDescuento, Double subTotal, Double montoImpuesto, Double montoTotalLinea,
            String codigoProducto, ProductoServicioDto productoServicioDto) {
        // Each Double argument is unboxed by set, so passing a null amount throws
        // NullPointerException before the object is complete.
        this.cantidad.set(cantidad);
        this.unidadMedida.set(unidadMedida);
        this.detalle.set(detalle);
        this.precioUnitario.set(precioUnitario);
        this.montoTotal.set(montoTotal);
        this.montoDescuento.set(montoDescuento);
        this.subTotal.set(subTotal);
        this.montoImpuesto.set(montoImpuesto);
        this.montoTotalLinea.set(montoTotalLinea);
        this.codigoProducto.set(codigoProducto);
        this.productoServicioDto = productoServicioDto;
        // productoServicioDto must be non-null because its rate is read here. The rate is a
        // percentage: for example, 13 becomes ivaDefecto 0.13, and a null rate becomes 0.0.
        BigDecimal tarifa = productoServicioDto.getTarifaImpuesto();
        this.ivaDefecto = tarifa == null ? 0.0 : tarifa.doubleValue() / 100;
        // iva starts equal to ivaDefecto; only setIva changes it later, which leaves ivaDefecto
        // holding the product's own rate for comparison.
        this.iva = ivaDefecto;
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 1000.5 becomes
        // exactly 1000.5 rather than a long binary expansion. The base starts equal to the
        // subtotal, and the net tax starts equal to the gross tax.
        this.baseImponible = BigDecimal.valueOf(subTotal);
        this.montoImpuestoNeto = BigDecimal.valueOf(montoImpuesto);
    }

    public Double getCantidad() {
        return cantidad.get();
    }

    /**
     * Unboxes its argument, so null throws NullPointerException; the same holds for every Double
     * setter that writes a property.
     */
    public void setCantidad(Double cantidad) {
        this.cantidad.set(cantidad);
    }

    public String getCodigoProducto() {
        return codigoProducto.get();
    }

    /**
     * Unlike the other getters, this returns the property itself rather than its String, so
     * callers can read, set or bind the description through it.
     */
    public SimpleStringProperty getDetalle() {
        return detalle;
    }

    public void setDetalleColaborador(String detalleColaborador) {
        this.detalleColaborador.set(detalleColaborador);
    }

    public Double getPrecioUnitario() {
        return precioUnitario.get();
    }

    public void setPrecioUnitario(Double precioUnitario) {
        this.precioUnitario.set(precioUnitario);
    }

    public Double getMontoTotal() {
        return montoTotal.get();
    }

    public void setMontoTotal(Double montoTotal) {
        this.montoTotal.set(montoTotal);
    }

    public Double getMontoDescuento() {
        return montoDescuento.get();
    }

    public void setMontoDescuento(Double montoDescuento) {
        this.montoDescuento.set(montoDescuento);
    }

    public Double getSubTotal() {
        return subTotal.get();
    }

    public void setSubTotal(Double subTotal) {
        this.subTotal.set(subTotal);
    }

    public Double getMontoImpuesto() {
        return montoImpuesto.get();
    }

    public void setMontoImpuesto(Double montoImpuesto) {
        this.montoImpuesto.set(montoImpuesto);
    }

    public Double getMontoTotalLinea() {
        return montoTotalLinea.get();
    }

    public void setMontoTotalLinea(Double montoTotalLinea) {
        this.montoTotalLinea.set(montoTotalLinea);
    }

    public String getExento() {
        return exento;
    }

    public void setExento(String exento) {
        this.exento = exento;
    }

    public Double getIvaDefecto() {
        return ivaDefecto;
    }

    /**
     * Null when the no-argument constructor was used and setIva has not been called, or after
     * setIva(null).
     */
    public Double getIva() {
        return iva;
    }

    public void setIva(Double iva) {
        this.iva = iva;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getCodigoDescuento() {
        return codigoDescuento;
    }

    public void setCodigoDescuento(String codigoDescuento) {
        this.codigoDescuento = codigoDescuento;
    }

    public Colaborador getColaborador() {
        return colaborador;
    }

    public void setColaborador(Colaborador colaborador) {
        this.colaborador = colaborador;
    }

    public ProductoServicioDto getProductoServicioDto() {
        return productoServicioDto;
    }

    public BigDecimal getBaseImponible() {
        return baseImponible;
    }

    public void setBaseImponible(BigDecimal baseImponible) {
        this.baseImponible = baseImponible;
    }

    public BigDecimal getImpuestoAsumidoEmisor() {
        return impuestoAsumidoEmisor;
    }

    public void setImpuestoAsumidoEmisor(BigDecimal impuestoAsumidoEmisor) {
        // Overwrites the default zero; passing null makes the getter return null afterwards.
        this.impuestoAsumidoEmisor = impuestoAsumidoEmisor;
    }

    public BigDecimal getMontoImpuestoNeto() {
        return montoImpuestoNeto;
    }

    public void setMontoImpuestoNeto(BigDecimal montoImpuestoNeto) {
        this.montoImpuestoNeto = montoImpuestoNeto;
    }

    public String getTipoDocumentoExoneracion() {
        return tipoDocumentoExoneracion;
    }

    public void setTipoDocumentoExoneracion(String tipoDocumentoExoneracion) {
        this.tipoDocumentoExoneracion = tipoDocumentoExoneracion;
    }

    public String getInstitucionExoneracion() {
        return institucionExoneracion;
    }

    public void setInstitucionExoneracion(String institucionExoneracion) {
        this.institucionExoneracion = institucionExoneracion;
    }

    public String getNumeroDocumentoExoneracion() {
        return numeroDocumentoExoneracion;
    }

    public void setNumeroDocumentoExoneracion(String numeroDocumentoExoneracion) {
        this.numeroDocumentoExoneracion = numeroDocumentoExoneracion;
    }

    public LocalDateTime getFechaDocExoneracion() {
        return fechaDocExoneracion;
    }

    public void setFechaDocExoneracion(LocalDateTime fechaDocExoneracion) {
        this.fechaDocExoneracion = fechaDocExoneracion;
    }

    public Integer getPorcentajeCompraExoneracion() {
        return porcentajeCompraExoneracion;
    }

    public void setPorcentajeCompraExoneracion(Integer porcentajeCompraExoneracion) {
        this.porcentajeCompraExoneracion = porcentajeCompraExoneracion;
    }

    public BigDecimal getMontoImpuestoExoneracion() {
        return montoImpuestoExoneracion;
    }

    public void setMontoImpuestoExoneracion(BigDecimal montoImpuestoExoneracion) {
        this.montoImpuestoExoneracion = montoImpuestoExoneracion;
    }
}
