/*
 * JAXB-bound user record: id, email, names, login name, a hash string, state, role description,
 * dashboard and price-editing flags held as strings, and links to a company, an issuer and a
 * branch. Field access marshals every field. id and nombreUsuario have getters only, so their
 * values come from unmarshalling rather than from code that uses this class.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UsuarioDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class UsuarioDto {

    private Integer id;
    private String correo;
    private String nombre;
    private String primerApellido;
    private String nombreUsuario;
    private String hash;
    private String estado;
    /**
     * UsuarioTv reads estado and rolDescripcion as codes, where "A" in any case means active and
     * administrator respectively.
     */
    private String rolDescripcion;
    /**
     * verDashboard and usuPermiteEditarPrecios are strings rather than booleans, and this class
     * gives their values no meaning.
     */
    private String verDashboard;
    private String usuPermiteEditarPrecios;
    /**
     * The three linked objects are nested whole, so marshalling a user writes the full company,
     * issuer and branch.
     */
    private EmpresaDto empresa;
    private EmisorDto emisor;
    /**
     * The branch is a SucursalEmisorDto, not a SucursalDto, so it carries the issuer-branch data.
     */
    private SucursalEmisorDto sucursal;

    public UsuarioDto() {
    }

    public Integer getId() {
        return id;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getPrimerApellido() {
        return primerApellido;
    }

    public void setPrimerApellido(String primerApellido) {
        this.primerApellido = primerApellido;
    }

    public String getNombreUsuario() {
        return nombreUsuario;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getRolDescripcion() {
        return rolDescripcion;
    }

    public void setRolDescripcion(String rolDescripcion) {
        this.rolDescripcion = rolDescripcion;
    }

    public String getVerDashboard() {
        return verDashboard;
    }

    public void setVerDashboard(String verDashboard) {
        this.verDashboard = verDashboard;
    }

    public String getUsuPermiteEditarPrecios() {
        return usuPermiteEditarPrecios;
    }

    public void setUsuPermiteEditarPrecios(String usuPermiteEditarPrecios) {
        this.usuPermiteEditarPrecios = usuPermiteEditarPrecios;
    }

    public EmpresaDto getEmpresa() {
        return empresa;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        this.emisor = emisor;
    }

    public SucursalEmisorDto getSucursal() {
        return sucursal;
    }

    public void setSucursal(SucursalEmisorDto sucursal) {
        this.sucursal = sucursal;
    }
}
