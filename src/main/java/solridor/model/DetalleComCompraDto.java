/*
 * Holds one detail line for JAXB binding. It carries the line number, code, quantity and units,
 * description, price, discount, subtotal, and tax code, rate and amount. It also holds exoneration
 * document data, net tax and line total, plus nested empresa and productoServicio objects. Almost
 * every member is a setter, so the object is built field by field and then marshalled; field
 * access writes every field whether or not it has a getter. The class computes nothing, so
 * montoTotal, subTotal, impuestoNeto and montoTotalLinea agree with each other only if the caller
 * sets them consistently.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "DetalleComCompraDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class DetalleComCompraDto {

    /**
     * An Integer wrapper, so a line number never set stays null and is left out of the XML instead
     * of appearing as 0.
     */
    private Integer numeroLinea;
    private String tipoCodigo;
    private String codigo;
    /**
     * Quantity and every money field use BigDecimal, so a quantity of 2.5 at a price of 1000.25
     * keeps those exact digits in the XML.
     */
    private BigDecimal cantidad;
    private String unidadMedida;
    private String unidadMedidaComercial;
    private String detalle;
    private BigDecimal precioUnitario;
    private BigDecimal montoTotal;
    private BigDecimal montoDescuento;
    /**
     * Under field access, the field name as spelled here becomes the XML element name. Renaming
     * the field changes the element and stops matching XML that uses the current spelling.
     */
    private String naturlezaDescuento;
    private BigDecimal subTotal;
    private String codigoImpuesto;
    private String codigoTarifa;
    private BigDecimal tarifaImpuesto;
    private BigDecimal montoImpuesto;
    private String tipoDocumentoExoneracion;
    private String institucionExoneracion;
    private String numeroDocumentoExoneracion;
    /**
     * LocalDateTimeAdapter handles this field's conversion, since JAXB has no native LocalDateTime
     * binding.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaDocExoneracion;
    private BigDecimal montoImpuestoExoneracion;
    /**
     * An Integer, so only whole numbers fit here, unlike the BigDecimal amounts around it.
     */
    private Integer porcentajeCompraExoneracion;
    private BigDecimal impuestoNeto;
    private BigDecimal montoTotalLinea;
    /**
     * Nested objects marshal as child elements with their own field bindings; a null reference
     * omits the child.
     */
    private EmpresaDto empresa;
    private ProductoServicioDto productoServicio;

    /**
     * JAXB needs this no-argument constructor to create instances; all fields start null.
     */
    public DetalleComCompraDto() {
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

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }

    public void setUnidadMedida(String unidadMedida) {
        this.unidadMedida = unidadMedida;
    }

    public void setUnidadMedidaComercial(String unidadMedidaComercial) {
        this.unidadMedidaComercial = unidadMedidaComercial;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public void setPrecioUnitario(BigDecimal precioUnitario) {
        this.precioUnitario = precioUnitario;
    }

    public void setMontoTotal(BigDecimal montoTotal) {
        this.montoTotal = montoTotal;
    }

    public void setMontoDescuento(BigDecimal montoDescuento) {
        this.montoDescuento = montoDescuento;
    }

    public void setNaturlezaDescuento(String naturlezaDescuento) {
        this.naturlezaDescuento = naturlezaDescuento;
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

    /**
     * One of only two getters in the class, together with getMontoImpuestoExoneracion; the other
     * fields are exposed only through the XML.
     */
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

    /**
     * Returns null if no exoneration amount was set, so callers adding it to other amounts must
     * handle null first.
     */
    public BigDecimal getMontoImpuestoExoneracion() {
        return montoImpuestoExoneracion;
    }

    public void setMontoImpuestoExoneracion(BigDecimal montoImpuestoExoneracion) {
        this.montoImpuestoExoneracion = montoImpuestoExoneracion;
    }

    public void setPorcentajeCompraExoneracion(Integer porcentajeCompraExoneracion) {
        this.porcentajeCompraExoneracion = porcentajeCompraExoneracion;
    }

    public void setImpuestoNeto(BigDecimal impuestoNeto) {
        this.impuestoNeto = impuestoNeto;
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
}
