/*
 * Holds one line of an electronic document as a JAXB-bound data object. The line carries item
 * codes, quantity and price, discount, tax and exoneration data, the line totals, and links to an
 * EmpresaDto and a ProductoServicioDto. Values are pushed in through setters and JAXB reads them
 * back from the fields themselves. The class does no arithmetic and keeps no rule between amounts,
 * so totals stay consistent only if the caller sets them that way. Only quantity, description,
 * price, discount, tax, exonerated tax, net tax and line total have getters; the other fields are
 * write-only from Java code but are still marshalled.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * FIELD access makes JAXB read and write every non-static, non-transient field directly. A field
 * with only a setter is therefore still written out, and adding a field adds an element to the
 * output.
 */
@XmlRootElement(name = "DetalleComElectronicoDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class DetalleComElectronicoDto {

    /**
     * Boxed Integer, so an unset line number stays null rather than 0, and JAXB leaves the element
     * out when marshalling.
     */
    private Integer numeroLinea;
    private String tipoCodigo;
    private String codigo;
    private String codigoCabys;
    /**
     * All BigDecimal amounts start as null and none defaults to zero. A caller reading
     * getMontoDescuento or getMontoImpuestoExoneracion on a line that never had them set gets
     * null.
     */
    private BigDecimal cantidad;
    private String unidadMedida;
    private String unidadMedidaComercial;
    private String detalle;
    private BigDecimal precioUnitario;
    private BigDecimal montoTotal;
    private String codigoDescuento;
    private BigDecimal montoDescuento;
    private String naturalezaDescuento;
    private BigDecimal subTotal;
    private String codigoImpuesto;
    private String codigoTarifa;
    private BigDecimal tarifaImpuesto;
    private BigDecimal montoImpuesto;
    private String tipoDocumentoExoneracion;
    private String institucionExoneracion;
    private String numeroDocumentoExoneracion;
    /**
     * LocalDateTime has no built-in JAXB mapping, so this field alone is converted through
     * LocalDateTimeAdapter; the other exoneration values are plain strings and numbers.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaDocExoneracion;
    private BigDecimal montoImpuestoExoneracion;
    /**
     * Percentage held as a whole-number Integer, unlike the BigDecimal rate in tarifaImpuesto, so
     * fractional percentages cannot be stored here.
     */
    private Integer porcentajeCompraExoneracion;
    private BigDecimal impuestoNeto;
    private BigDecimal impAsumidoEmisorFabrica;
    private BigDecimal baseImponible;
    private BigDecimal montoTotalLinea;
    /**
     * Nested objects are marshalled as child elements, so each line carries its own copy of the
     * company and product data in the output.
     */
    private EmpresaDto empresa;
    private ProductoServicioDto productoServicio;
    /**
     * Only the collaborator's id and percentage are kept, both as Integers, not a Colaborador
     * object.
     */
    private Integer idColaborador;
    private Integer porcentajeColaborador;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public DetalleComElectronicoDto() {
    }

    public void setNumeroLinea(Integer numeroLinea) {
        this.numeroLinea = numeroLinea;
    }

    public void setTipoCodigo(String tipoCodigo) {
        this.tipoCodigo = tipoCodigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setCodigoCabys(String codigoCabys) {
        this.codigoCabys = codigoCabys;
    }

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }

    public void setUnidadMedida(String unidadMedida) {
        this.unidadMedida = unidadMedida;
    }

    public void setUnidadMedidaComercial(String unidadMedidaComercial) {
        this.unidadMedidaComercial = unidadMedidaComercial;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public BigDecimal getPrecioUnitario() {
        return precioUnitario;
    }

    public void setPrecioUnitario(BigDecimal precioUnitario) {
        this.precioUnitario = precioUnitario;
    }

    public void setMontoTotal(BigDecimal montoTotal) {
        this.montoTotal = montoTotal;
    }

    public void setCodigoDescuento(String codigoDescuento) {
        this.codigoDescuento = codigoDescuento;
    }

    public BigDecimal getMontoDescuento() {
        return montoDescuento;
    }

    public void setMontoDescuento(BigDecimal montoDescuento) {
        this.montoDescuento = montoDescuento;
    }

    public void setNaturalezaDescuento(String naturalezaDescuento) {
        this.naturalezaDescuento = naturalezaDescuento;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public void setCodigoImpuesto(String codigoImpuesto) {
        this.codigoImpuesto = codigoImpuesto;
    }

    public void setCodigoTarifa(String codigoTarifa) {
        this.codigoTarifa = codigoTarifa;
    }

    public void setTarifaImpuesto(BigDecimal tarifaImpuesto) {
        this.tarifaImpuesto = tarifaImpuesto;
    }

    public BigDecimal getMontoImpuesto() {
        return montoImpuesto;
    }

    public void setMontoImpuesto(BigDecimal montoImpuesto) {
        this.montoImpuesto = montoImpuesto;
    }

    public void setTipoDocumentoExoneracion(String tipoDocumentoExoneracion) {
        this.tipoDocumentoExoneracion = tipoDocumentoExoneracion;
    }

    public void setInstitucionExoneracion(String institucionExoneracion) {
        this.institucionExoneracion = institucionExoneracion;
    }

    public void setNumeroDocumentoExoneracion(String numeroDocumentoExoneracion) {
        this.numeroDocumentoExoneracion = numeroDocumentoExoneracion;
    }

    public void setFechaDocExoneracion(LocalDateTime fechaDocExoneracion) {
        this.fechaDocExoneracion = fechaDocExoneracion;
    }

    public BigDecimal getMontoImpuestoExoneracion() {
        return montoImpuestoExoneracion;
    }

    public void setMontoImpuestoExoneracion(BigDecimal montoImpuestoExoneracion) {
        this.montoImpuestoExoneracion = montoImpuestoExoneracion;
    }

    public void setPorcentajeCompraExoneracion(Integer porcentajeCompraExoneracion) {
        this.porcentajeCompraExoneracion = porcentajeCompraExoneracion;
    }

    public BigDecimal getImpuestoNeto() {
        return impuestoNeto;
    }

    public void setImpuestoNeto(BigDecimal impuestoNeto) {
        this.impuestoNeto = impuestoNeto;
    }

    public void setImpAsumidoEmisorFabrica(BigDecimal impAsumidoEmisorFabrica) {
        this.impAsumidoEmisorFabrica = impAsumidoEmisorFabrica;
    }

    public void setBaseImponible(BigDecimal baseImponible) {
        this.baseImponible = baseImponible;
    }

    public BigDecimal getMontoTotalLinea() {
        return montoTotalLinea;
    }

    public void setMontoTotalLinea(BigDecimal montoTotalLinea) {
        this.montoTotalLinea = montoTotalLinea;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public void setProductoServicio(ProductoServicioDto productoServicio) {
        this.productoServicio = productoServicio;
    }

    public void setIdColaborador(Integer idColaborador) {
        this.idColaborador = idColaborador;
    }

    public void setPorcentajeColaborador(Integer porcentajeColaborador) {
        this.porcentajeColaborador = porcentajeColaborador;
    }
}
