/*
 * JAXB-bound record of a credit movement: issuer, client, product or service, branch, quantity,
 * price, payment and balance, returned flag, state and date, plus the cash-box id and the split of
 * the payment into cash, card and transfer amounts. With field access every field is marshalled,
 * including those that have only a setter (estado, idCaja and the three payment amounts). saldo,
 * devuelto and fecha have getters but no setters, so outside unmarshalling they stay null.
 */
package solridor.model;

import solridor.util.LocalDateTimeAdapter;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "MovimientoCreditoDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class MovimientoCreditoDto {

    private Integer id;
    private String tipo;
    private EmisorDto emisor;
    private ReceptorDto cliente;
    private ProductoServicioDto productoServicio;
    private Integer idSucursal;
    /**
     * Quantities and money use BigDecimal; compare them with compareTo, since equals also checks
     * scale and treats 2.0 and 2.00 as different.
     */
    private BigDecimal cantidadProducto;
    private BigDecimal precio;
    private BigDecimal abono;
    private BigDecimal saldo;
    /**
     * devuelto is a String flag rather than a Boolean, and this class gives its values no meaning.
     */
    private String devuelto;
    private String estado;
    /**
     * The adapter is needed because JAXB has no native mapping for LocalDateTime.
     */
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime fecha;
    private Integer idCaja;
    /**
     * The three payment amounts are set separately and each starts as null until its setter runs.
     */
    private BigDecimal montoEfectivo;
    private BigDecimal montoTarjeta;
    private BigDecimal montoTransferencia;

    public MovimientoCreditoDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public ReceptorDto getCliente() {
        return cliente;
    }

    public void setCliente(ReceptorDto cliente) {
        this.cliente = cliente;
    }

    public ProductoServicioDto getProductoServicio() {
        return productoServicio;
    }

    public void setProductoServicio(ProductoServicioDto productoServicio) {
        this.productoServicio = productoServicio;
    }

    public Integer getIdSucursal() {
        return idSucursal;
    }

    public void setIdSucursal(Integer idSucursal) {
        this.idSucursal = idSucursal;
    }

    public BigDecimal getCantidadProducto() {
        return cantidadProducto;
    }

    public void setCantidadProducto(BigDecimal cantidadProducto) {
        this.cantidadProducto = cantidadProducto;
    }

    public BigDecimal getPrecio() {
        return precio;
    }

    public void setPrecio(BigDecimal precio) {
        this.precio = precio;
    }

    public BigDecimal getAbono() {
        return abono;
    }

    public void setAbono(BigDecimal abono) {
        this.abono = abono;
    }

    public BigDecimal getSaldo() {
        return saldo;
    }

    public String getDevuelto() {
        return devuelto;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public LocalDateTime getFecha() {
        return fecha;
    }

    public void setIdCaja(Integer idCaja) {
        this.idCaja = idCaja;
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
}
