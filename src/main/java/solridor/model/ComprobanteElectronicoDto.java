/*
 * Holds one electronic voucher as an object JAXB can bind. It carries header and reference data, a
 * block of summary totals, payment-method slots and amounts, and draft and reversal flags. It also
 * holds a cash-register id, user data, and nested emisor, empresa, receptor, normativa, sucursal
 * and line-item objects. With field access, JAXB reads and writes every private field directly, so
 * the XML element set is fixed by the field list and not by which getters or setters exist.
 * Callers fill the object through setters before marshalling, or read it through getters after
 * unmarshalling. The class does no checks or arithmetic, so any relation between its totals holds
 * only if whoever sets them keeps it.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The root name is given explicitly, so renaming the Java class does not change the XML element as
 * long as this string is kept.
 */
@XmlRootElement(name = "ComprobanteElectronicoDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComprobanteElectronicoDto {

    /**
     * An Integer wrapper rather than int, so an absent element leaves id null instead of turning
     * it into 0.
     */
    private Integer id;
    private String version;
    private String tipoCom;
    private String clave;
    private String numeroConsecutivo;
    /**
     * JAXB has no built-in mapping for java.time types, so LocalDateTimeAdapter supplies the
     * conversion between this field and its XML text.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmision;
    private String codigoActividadEmisor;
    private String codigoActividadReceptor;
    private String condicionVenta;
    private String plazoCredito;
    private String tipoDocReferencia;
    private String numeroDocReferencia;
    /**
     * The adapter annotation applies only to the field it marks, so each LocalDateTime field needs
     * its own copy; leaving it off this one would break its binding even though fechaEmision still
     * works.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fechaEmisionReferencia;
    private String codigoReferencia;
    private String razonReferencia;
    private String codigoMonedaResumen;
    /**
     * Every amount from here on is BigDecimal, so a value such as 0.10 keeps its exact decimal
     * digits through marshalling instead of picking up binary floating-point error.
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
    private BigDecimal totalComprobanteResumen;
    private BigDecimal totalImpAsumidoEmisor;
    /**
     * There are four fixed payment-method slots rather than a list. A slot never set stays null,
     * and JAXB leaves null fields out of the XML by default.
     */
    private String medioPago1;
    private String medioPago2;
    private String medioPago3;
    private String medioPago4;
    /**
     * The class stores these channel amounts independently, and nothing here ties their sum to
     * totalComprobanteResumen; a caller that needs them to match must set them that way.
     */
    private BigDecimal montoEfectivo;
    private BigDecimal montoTarjeta;
    private BigDecimal montoTransferencia;
    private String documentoReferencia;
    /**
     * Flags are kept as Strings, not booleans, so the class itself places no limit on the values
     * stored in them.
     */
    private String reversadoTotal;
    private String borrador;
    private Integer idCaja;
    private String emailUsuario;
    private String nombreUsuario;
    /**
     * Nested DTOs marshal as child elements using their own field bindings; a null reference
     * simply omits that child.
     */
    private EmisorDto emisor;
    private EmpresaDto empresa;
    private ReceptorDto receptor;
    private ResolucionHaciendaDto normativa;
    private SucursalDto sucursal;
    /**
     * The setter stores the list reference it receives, not a copy, so later changes to that list
     * show up in this voucher.
     */
    private List<DetalleComElectronicoDto> listaDetalleComprobantes;

    /**
     * JAXB needs a no-argument constructor to create instances while unmarshalling; every field
     * starts as null.
     */
    public ComprobanteElectronicoDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * version has a setter but no getter. Field access still writes it to the XML, so it travels
     * with the voucher even though no Java code here reads it back.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getTipoCom() {
        return tipoCom;
    }

    public void setTipoCom(String tipoCom) {
        this.tipoCom = tipoCom;
    }

    /**
     * clave and numeroConsecutivo have getters but no setters, so inside this class they are
     * filled only by unmarshalling.
     */
    public String getClave() {
        return clave;
    }

    public String getNumeroConsecutivo() {
        return numeroConsecutivo;
    }

    public LocalDateTime getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(LocalDateTime fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public void setCodigoActividadEmisor(String codigoActividadEmisor) {
        this.codigoActividadEmisor = codigoActividadEmisor;
    }

    public void setCodigoActividadReceptor(String codigoActividadReceptor) {
        this.codigoActividadReceptor = codigoActividadReceptor;
    }

    public void setCondicionVenta(String condicionVenta) {
        this.condicionVenta = condicionVenta;
    }

    public void setPlazoCredito(String plazoCredito) {
        this.plazoCredito = plazoCredito;
    }

    public void setTipoDocReferencia(String tipoDocReferencia) {
        this.tipoDocReferencia = tipoDocReferencia;
    }

    public void setNumeroDocReferencia(String numeroDocReferencia) {
        this.numeroDocReferencia = numeroDocReferencia;
    }

    public void setFechaEmisionReferencia(LocalDateTime fechaEmisionReferencia) {
        this.fechaEmisionReferencia = fechaEmisionReferencia;
    }

    public void setCodigoReferencia(String codigoReferencia) {
        this.codigoReferencia = codigoReferencia;
    }

    public void setRazonReferencia(String razonReferencia) {
        this.razonReferencia = razonReferencia;
    }

    public void setCodigoMonedaResumen(String codigoMonedaResumen) {
        this.codigoMonedaResumen = codigoMonedaResumen;
    }

    public void setTipoCambioResumen(BigDecimal tipoCambioResumen) {
        this.tipoCambioResumen = tipoCambioResumen;
    }

    public void setTotalServGravadosResumen(BigDecimal totalServGravadosResumen) {
        this.totalServGravadosResumen = totalServGravadosResumen;
    }

    public void setTotalServExentosResumen(BigDecimal totalServExentosResumen) {
        this.totalServExentosResumen = totalServExentosResumen;
    }

    public void setTotalServExoneradosResumen(BigDecimal totalServExoneradosResumen) {
        this.totalServExoneradosResumen = totalServExoneradosResumen;
    }

    public void setTotalMercanciasGravadasResumen(BigDecimal totalMercanciasGravadasResumen) {
        this.totalMercanciasGravadasResumen = totalMercanciasGravadasResumen;
    }

    public void setTotalMercanciasExentasResumen(BigDecimal totalMercanciasExentasResumen) {
        this.totalMercanciasExentasResumen = totalMercanciasExentasResumen;
    }

    public void setTotalMercanciasExoneradasResumen(BigDecimal totalMercanciasExoneradasResumen) {
        this.totalMercanciasExoneradasResumen = totalMercanciasExoneradasResumen;
    }

    public void setTotalGravadoResumen(BigDecimal totalGravadoResumen) {
        this.totalGravadoResumen = totalGravadoResumen;
    }

    public void setTotalExentoResumen(BigDecimal totalExentoResumen) {
        this.totalExentoResumen = totalExentoResumen;
    }

    public void setTotalExoneradoResumen(BigDecimal totalExoneradoResumen) {
        this.totalExoneradoResumen = totalExoneradoResumen;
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

    public void setTotalVentaNetaResumen(BigDecimal totalVentaNetaResumen) {
        this.totalVentaNetaResumen = totalVentaNetaResumen;
    }

    public BigDecimal getMontoImpuestoResumen() {
        return montoImpuestoResumen;
    }

    public void setMontoImpuestoResumen(BigDecimal montoImpuestoResumen) {
        this.montoImpuestoResumen = montoImpuestoResumen;
    }

    public void setTotalIvaDevueltoResumen(BigDecimal totalIvaDevueltoResumen) {
        this.totalIvaDevueltoResumen = totalIvaDevueltoResumen;
    }

    public void setTotalOtrosCargosResumen(BigDecimal totalOtrosCargosResumen) {
        this.totalOtrosCargosResumen = totalOtrosCargosResumen;
    }

    public BigDecimal getTotalComprobanteResumen() {
        return totalComprobanteResumen;
    }

    public void setTotalComprobanteResumen(BigDecimal totalComprobanteResumen) {
        this.totalComprobanteResumen = totalComprobanteResumen;
    }

    public void setTotalImpAsumidoEmisor(BigDecimal totalImpAsumidoEmisor) {
        this.totalImpAsumidoEmisor = totalImpAsumidoEmisor;
    }

    public void setMedioPago1(String medioPago1) {
        this.medioPago1 = medioPago1;
    }

    public void setMedioPago2(String medioPago2) {
        this.medioPago2 = medioPago2;
    }

    public void setMedioPago3(String medioPago3) {
        this.medioPago3 = medioPago3;
    }

    public void setMedioPago4(String medioPago4) {
        this.medioPago4 = medioPago4;
    }

    public void setMontoEfectivo(BigDecimal montoEfectivo) {
        this.montoEfectivo = montoEfectivo;
    }

    public void setMontoTarjeta(BigDecimal montoTarjeta) {
        this.montoTarjeta = montoTarjeta;
    }

    public void setMontoTransferencia(BigDecimal montoTransferencia) {
        this.montoTransferencia = montoTransferencia;
    }

    public String getDocumentoReferencia() {
        return documentoReferencia;
    }

    public void setDocumentoReferencia(String documentoReferencia) {
        this.documentoReferencia = documentoReferencia;
    }

    public String getReversadoTotal() {
        return reversadoTotal;
    }

    public void setReversadoTotal(String reversadoTotal) {
        this.reversadoTotal = reversadoTotal;
    }

    public void setBorrador(String borrador) {
        this.borrador = borrador;
    }

    public void setIdCaja(Integer idCaja) {
        this.idCaja = idCaja;
    }

    public void setEmailUsuario(String emailUsuario) {
        this.emailUsuario = emailUsuario;
    }

    public String getNombreUsuario() {
        return nombreUsuario;
    }

    public void setNombreUsuario(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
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

    public void setNormativa(ResolucionHaciendaDto normativa) {
        this.normativa = normativa;
    }

    public void setSucursal(SucursalDto sucursal) {
        this.sucursal = sucursal;
    }

    /**
     * Returns the stored list itself, or null if it was never set or the XML had no line elements,
     * so callers should check for null before iterating.
     */
    public List<DetalleComElectronicoDto> getListaDetalleComprobantes() {
        return listaDetalleComprobantes;
    }

    public void setListaDetalleComprobantes(List<DetalleComElectronicoDto> listaDetalleComprobantes) {
        this.listaDetalleComprobantes = listaDetalleComprobantes;
    }
}
