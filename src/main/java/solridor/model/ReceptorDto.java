/*
 * JAXB-bound receiver record, used as the client of a credit movement: identification, name and
 * trade name, address codes at four levels with free-text directions, phone and fax each with a
 * separate country code, email, activity code, state, and links to an issuer and a company. Field
 * access marshals every field. estado has only a getter, and emisor and empresa have only setters,
 * so within this class estado comes from unmarshalling and the two links are write-only.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReceptorDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReceptorDto {

    private Integer id;
    /**
     * Identification is split into type, number and a separate foreign identification; the class
     * does not tie them together, so callers decide which one applies.
     */
    private String tipoIdentificacion;
    private String numeroIdentificacion;
    private String identificacionExtranjero;
    private String nombre;
    private String nombreComercial;
    /**
     * The address is four independent code strings, so setting a new province does not clear an
     * older canton, district or neighbourhood code.
     */
    private String codigoProvincia;
    private String codigoCanton;
    private String codigoDistrito;
    private String codigoBarrio;
    private String otrasSenas;
    /**
     * Phone and fax are Integer values with their country codes held apart, so leading zeros are
     * dropped and numbers above 2147483647 cannot be stored.
     */
    private Integer paisTelefono;
    private Integer telefono;
    private Integer paisFax;
    private Integer fax;
    private String correo;
    private String codigoActividad;
    private String estado;
    /**
     * The issuer and the company are nested whole, so marshalling a receiver also writes both
     * complete objects.
     */
    private EmisorDto emisor;
    private EmpresaDto empresa;

    public ReceptorDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTipoIdentificacion() {
        return tipoIdentificacion;
    }

    public void setTipoIdentificacion(String tipoIdentificacion) {
        this.tipoIdentificacion = tipoIdentificacion;
    }

    public String getNumeroIdentificacion() {
        return numeroIdentificacion;
    }

    public void setNumeroIdentificacion(String numeroIdentificacion) {
        this.numeroIdentificacion = numeroIdentificacion;
    }

    public String getIdentificacionExtranjero() {
        return identificacionExtranjero;
    }

    public void setIdentificacionExtranjero(String identificacionExtranjero) {
        this.identificacionExtranjero = identificacionExtranjero;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNombreComercial() {
        return nombreComercial;
    }

    public void setNombreComercial(String nombreComercial) {
        this.nombreComercial = nombreComercial;
    }

    public String getCodigoProvincia() {
        return codigoProvincia;
    }

    public void setCodigoProvincia(String codigoProvincia) {
        this.codigoProvincia = codigoProvincia;
    }

    public String getCodigoCanton() {
        return codigoCanton;
    }

    public void setCodigoCanton(String codigoCanton) {
        this.codigoCanton = codigoCanton;
    }

    public String getCodigoDistrito() {
        return codigoDistrito;
    }

    public void setCodigoDistrito(String codigoDistrito) {
        this.codigoDistrito = codigoDistrito;
    }

    public String getCodigoBarrio() {
        return codigoBarrio;
    }

    public void setCodigoBarrio(String codigoBarrio) {
        this.codigoBarrio = codigoBarrio;
    }

    public String getOtrasSenas() {
        return otrasSenas;
    }

    public void setOtrasSenas(String otrasSenas) {
        this.otrasSenas = otrasSenas;
    }

    public Integer getPaisTelefono() {
        return paisTelefono;
    }

    public void setPaisTelefono(Integer paisTelefono) {
        this.paisTelefono = paisTelefono;
    }

    public Integer getTelefono() {
        return telefono;
    }

    public void setTelefono(Integer telefono) {
        this.telefono = telefono;
    }

    public Integer getPaisFax() {
        return paisFax;
    }

    public void setPaisFax(Integer paisFax) {
        this.paisFax = paisFax;
    }

    public Integer getFax() {
        return fax;
    }

    public void setFax(Integer fax) {
        this.fax = fax;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getCodigoActividad() {
        return codigoActividad;
    }

    public void setCodigoActividad(String codigoActividad) {
        this.codigoActividad = codigoActividad;
    }

    public String getEstado() {
        return estado;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    /**
     * toString returns nombre, so displaying a receiver shows its name; when nombre is null,
     * toString returns null.
     */
    @Override
    public String toString() {
        return nombre;
    }
}
