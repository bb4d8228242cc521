/*
 * Holds one ComprobanteCompraDto record as a flat set of strings, amounts and date-times, plus
 * nested emisor, empresa, receptor, normativa and sucursal objects and a list of
 * DetalleComCompraDto lines. The class converts to and from XML through JAXB and can travel
 * through Java serialization. Nothing here computes, checks or links values: every setter stores
 * its argument as given and every getter returns the stored reference, so totals, dates and lines
 * stay consistent only if callers keep them so. JAXB reads and writes the fields directly, not
 * through the accessors, and the two date-time fields pass through LocalDateTimeAdapter.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * With FIELD access, JAXB binds every non-static, non-transient field below to an XML element
 * named after that field, whether or not it has a getter. Renaming a field therefore renames its
 * element and breaks reading of documents already written. The root element name is fixed here,
 * apart from the class name.
 */
@XmlRootElement(name = "ComprobanteCompraDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteCompraDto implements Serializable {

    /**
     * Fixed stream version for Java serialization. Adding fields later still lets older serialized
     * objects load, with the new fields left null. Changing a field's type in an incompatible way
     * makes deserialization of those objects fail.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Wrapper type rather than int, so an unset id stays null. By default JAXB leaves a null field
     * out of the marshalled XML instead of writing an empty element.
     */
    private Integer id;
    private String tipoCom;

    private String clave;

    private String numeroConsecutivo;

    /**
     * LocalDateTime has no built-in JAXB binding, so the adapter converts it to and from element
     * text; the text format is defined in LocalDateTimeAdapter, not here.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;

    private String condicionVenta;

    private String plazoCredito;

    private String tipoDocReferencia;

    private String numeroDocReferencia;

    /**
     * Uses the same adapter as fechaEmision, so both date-time fields share one text format.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmisionReferencia;

    private String codigoReferencia;

    private String razonReferencia;

    private String codigoActividad;

    private String codigoMonedaResumen;

    /**
     * Amounts are BigDecimal, so they keep exact decimal digits and scale instead of binary
     * rounding. BigDecimal.equals treats 1.0 and 1.00 as different, so compare these values with
     * compareTo.
     */
    private BigDecimal tipoCambioResumen;

    private BigDecimal totalServGravadosResumen;

    private BigDecimal totalServExentosResumen;

    private BigDecimal totalServExoneradosResumen;

    private BigDecimal totalMercanciasGravadasResumen;

    private BigDecimal totalMercanciasExentasResumen;

    private BigDecimal totalMercanciasExoneradasResumen;

    private BigDecimal totalGravadoResumen;

    private BigDecimal totalExentoResumen;

    private BigDecimal totalExoneradoResumen;

    private BigDecimal totalVentaResumen;

    private BigDecimal totalDescuentosResumen;

    private BigDecimal totalVentaNetaResumen;

    private BigDecimal montoImpuestoResumen;

    private BigDecimal totalIvaDevueltoResumen;

    private BigDecimal totalOtrosCargosResumen;

    /**
     * Stored as given; no code in this class sums the other resumen fields, so this value does not
     * follow them when they change.
     */
    private BigDecimal totalComprobanteResumen;


    /**
     * Four separate fields rather than a list, so each becomes its own element, medioPago1 through
     * medioPago4. A fifth value has nowhere to go without a new field.
     */
    private String medioPago1;

    private String medioPago2;

    private String medioPago3;

    private String medioPago4;


    private String documentoReferencia;

    /**
     * Held as a plain String, so when marshalled JAXB escapes any angle brackets and ampersands in
     * it and writes it as element text, not as nested elements.
     */
    private String xmlFirmado;

    /**
     * Each nested object is marshalled as a child element using its own class's JAXB mapping. For
     * Java serialization, each non-null one must also be Serializable, or writing this object
     * throws NotSerializableException.
     */
    private EmisorDto emisor;

    private EmpresaDto empresa;

    private ReceptorDto receptor;

    private ResolucionHaciendaDto normativa;

    private SucursalEmisorDto sucursal;

    private String reversadoTotal;

    /**
     * With no XmlElementWrapper, JAXB writes one listaDetalleComprobantes element per item
     * directly under the root, with no enclosing element. A null or empty list produces no such
     * elements.
     */
    private List<DetalleComCompraDto> listaDetalleComprobantes;

    private String version;

    /**
     * JAXB needs a no-argument constructor to create the object when unmarshalling, before it
     * fills the fields directly. If another constructor is added, this one must stay.
     */
    public ComprobanteCompraDto(){}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipoCom() {
        return tipoCom;
    }

    public void setTipoCom(String tipoCom) {
        this.tipoCom = tipoCom;
    }

    public String getMedioPago1() {
        return medioPago1;
    }

    public void setMedioPago1(String medioPago1) {
        this.medioPago1 = medioPago1;
    }

    public String getMedioPago2() {
        return medioPago2;
    }

    public void setMedioPago2(String medioPago2) {
        this.medioPago2 = medioPago2;
    }

    public String getMedioPago3() {
        return medioPago3;
    }

    public void setMedioPago3(String medioPago3) {
        this.medioPago3 = medioPago3;
    }

    public String getMedioPago4() {
        return medioPago4;
    }

    public String getCodigoActividad() {
        return codigoActividad;
    }

    public void setCodigoActividad(String codigoActividad) {
        this.codigoActividad = codigoActividad;
    }

    public void setMedioPago4(String medioPago4) {
        this.medioPago4 = medioPago4;
    }

    public String getDocumentoReferencia() {
        return documentoReferencia;
    }

    public void setDocumentoReferencia(String documentoReferencia) {
        this.documentoReferencia = documentoReferencia;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getNumeroConsecutivo() {
        return numeroConsecutivo;
    }

    public void setNumeroConsecutivo(String numeroConsecutivo) {
        this.numeroConsecutivo = numeroConsecutivo;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(LocalDateTime fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public String getCondicionVenta() {
        return condicionVenta;
    }

    public void setCondicionVenta(String condicionVenta) {
        this.condicionVenta = condicionVenta;
    }

    public String getPlazoCredito() {
        return plazoCredito;
    }

    public void setPlazoCredito(String plazoCredito) {
        this.plazoCredito = plazoCredito;
    }

    public String getTipoDocReferencia() {
        return tipoDocReferencia;
    }

    public void setTipoDocReferencia(String tipoDocReferencia) {
        this.tipoDocReferencia = tipoDocReferencia;
    }

    public String getNumeroDocReferencia() {
        return numeroDocReferencia;
    }

    public String getReversadoTotal() {
        return reversadoTotal;
    }

    public void setReversadoTotal(String reversadoTotal) {
        this.reversadoTotal = reversadoTotal;
    }

    public void setNumeroDocReferencia(String numeroDocReferencia) {
        this.numeroDocReferencia = numeroDocReferencia;
    }

    public LocalDateTime getFechaEmisionReferencia() {
        return fechaEmisionReferencia;
    }

    public void setFechaEmisionReferencia(LocalDateTime fechaEmisionReferencia) {
        this.fechaEmisionReferencia = fechaEmisionReferencia;
    }

    public String getCodigoReferencia() {
        return codigoReferencia;
    }

    public void setCodigoReferencia(String codigoReferencia) {
        this.codigoReferencia = codigoReferencia;
    }

    public String getRazonReferencia() {
        return razonReferencia;
    }

    public void setRazonReferencia(String razonReferencia) {
        this.razonReferencia = razonReferencia;
    }

    public String getCodigoMonedaResumen() {
        return codigoMonedaResumen;
    }

    public void setCodigoMonedaResumen(String codigoMonedaResumen) {
        this.codigoMonedaResumen = codigoMonedaResumen;
    }

    public BigDecimal getTipoCambioResumen() {
        return tipoCambioResumen;
    }

    public void setTipoCambioResumen(BigDecimal tipoCambioResumen) {
        this.tipoCambioResumen = tipoCambioResumen;
    }

    public BigDecimal getTotalServGravadosResumen() {
        return totalServGravadosResumen;
    }

    public void setTotalServGravadosResumen(BigDecimal totalServGravadosResumen) {
        this.totalServGravadosResumen = totalServGravadosResumen;
    }

    public BigDecimal getTotalServExentosResumen() {
        return totalServExentosResumen;
    }

    public void setTotalServExentosResumen(BigDecimal totalServExentosResumen) {
        this.totalServExentosResumen = totalServExentosResumen;
    }

    public BigDecimal getTotalMercanciasGravadasResumen() {
        return totalMercanciasGravadasResumen;
    }

    public void setTotalMercanciasGravadasResumen(BigDecimal totalMercanciasGravadasResumen) {
        this.totalMercanciasGravadasResumen = totalMercanciasGravadasResumen;
    }

    public BigDecimal getTotalMercanciasExentasResumen() {
        return totalMercanciasExentasResumen;
    }

    public void setTotalMercanciasExentasResumen(BigDecimal totalMercanciasExentasResumen) {
        this.totalMercanciasExentasResumen = totalMercanciasExentasResumen;
    }

    public BigDecimal getTotalGravadoResumen() {
        return totalGravadoResumen;
    }

    public void setTotalGravadoResumen(BigDecimal totalGravadoResumen) {
        this.totalGravadoResumen = totalGravadoResumen;
    }

    public BigDecimal getTotalExentoResumen() {
        return totalExentoResumen;
    }

    public void setTotalExentoResumen(BigDecimal totalExentoResumen) {
        this.totalExentoResumen = totalExentoResumen;
    }

    public BigDecimal getTotalVentaResumen() {
        return totalVentaResumen;
    }

    public void setTotalVentaResumen(BigDecimal totalVentaResumen) {
        this.totalVentaResumen = totalVentaResumen;
    }

    public BigDecimal getTotalDescuentosResumen() {
        return totalDescuentosResumen;
    }

    public void setTotalDescuentosResumen(BigDecimal totalDescuentosResumen) {
        this.totalDescuentosResumen = totalDescuentosResumen;
    }

    public BigDecimal getTotalVentaNetaResumen() {
        return totalVentaNetaResumen;
    }

    public void setTotalVentaNetaResumen(BigDecimal totalVentaNetaResumen) {
        this.totalVentaNetaResumen = totalVentaNetaResumen;
    }

    public BigDecimal getMontoImpuestoResumen() {
        return montoImpuestoResumen;
    }

    public void setMontoImpuestoResumen(BigDecimal montoImpuestoResumen) {
        this.montoImpuestoResumen = montoImpuestoResumen;
    }

    public BigDecimal getTotalComprobanteResumen() {
        return totalComprobanteResumen;
    }

    public void setTotalComprobanteResumen(BigDecimal totalComprobanteResumen) {
        this.totalComprobanteResumen = totalComprobanteResumen;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public ReceptorDto getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceptorDto receptor) {
        this.receptor = receptor;
    }

    public ResolucionHaciendaDto getNormativa() {
        return normativa;
    }

    public void setNormativa(ResolucionHaciendaDto normativa) {
        this.normativa = normativa;
    }

    public SucursalEmisorDto getSucursal() {
        return sucursal;
    }

    public void setSucursal(SucursalEmisorDto sucursal) {
        this.sucursal = sucursal;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing items through the result
     * changes this object's lines directly.
     */
    public List<DetalleComCompraDto> getListaDetalleComprobantes() {
        return listaDetalleComprobantes;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here. Passing null leaves getListaDetalleComprobantes returning null.
     */
    public void setListaDetalleComprobantes(List<DetalleComCompraDto> listaDetalleComprobantes) {
        this.listaDetalleComprobantes = listaDetalleComprobantes;
    }

    public String getXmlFirmado() {
        return xmlFirmado;
    }

    public void setXmlFirmado(String xmlFirmado) {
        this.xmlFirmado = xmlFirmado;
    }

    public BigDecimal getTotalServExoneradosResumen() {
        return totalServExoneradosResumen;
    }

    public void setTotalServExoneradosResumen(BigDecimal totalServExoneradosResumen) {
        this.totalServExoneradosResumen = totalServExoneradosResumen;
    }

    public BigDecimal getTotalMercanciasExoneradasResumen() {
        return totalMercanciasExoneradasResumen;
    }

    public void setTotalMercanciasExoneradasResumen(BigDecimal totalMercanciasExoneradasResumen) {
        this.totalMercanciasExoneradasResumen = totalMercanciasExoneradasResumen;
    }

    public BigDecimal getTotalExoneradoResumen() {
        return totalExoneradoResumen;
    }

    public void setTotalExoneradoResumen(BigDecimal totalExoneradoResumen) {
        this.totalExoneradoResumen = totalExoneradoResumen;
    }

    public BigDecimal getTotalIvaDevueltoResumen() {
        return totalIvaDevueltoResumen;
    }

    public void setTotalIvaDevueltoResumen(BigDecimal totalIvaDevueltoResumen) {
        this.totalIvaDevueltoResumen = totalIvaDevueltoResumen;
    }

    public BigDecimal getTotalOtrosCargosResumen() {
        return totalOtrosCargosResumen;
    }

    public void setTotalOtrosCargosResumen(BigDecimal totalOtrosCargosResumen) {
        this.totalOtrosCargosResumen = totalOtrosCargosResumen;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Only stored; nothing in this class reads version to change how the object is marshalled or
     * serialized.
     */
    public void setVersion(String version) {
        this.version = version;
    }

}
