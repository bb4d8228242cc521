/*
 * Maps a receiver record for JAXB. Fields are bound directly, each to the element named in its
 * annotation, and are written in the propOrder sequence. The nested Identificacion, Ubicacion,
 * Telefono and Fax objects start as empty instances, so their getters return an object whose parts
 * can be set without a null check.
 */
package solridor.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists field names, not element names, and must name every bound field exactly once.
 * Renaming a field without updating this list makes JAXB reject the class when it builds its
 * context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="ReceptorType", propOrder = {
    "nombre",
    "identificacion",
    "identificacionExtranjero",
    "nombreComercial",
    "ubicacion",
    "telefono",
    "fax",
    "correoElectronico"})

public class ReceptorType implements Serializable {
    // required=true makes the element mandatory, with minOccurs 1, in a schema generated from this
    // class.
    @XmlElement(name = "Nombre", required = true)
    private String nombre;
    @XmlElement(name = "Identificacion")
    private IdentificacionType identificacion = new IdentificacionType();
    @XmlElement(name = "IdentificacionExtranjero")
    private String identificacionExtranjero;
    @XmlElement(name = "NombreComercial")
    private String nombreComercial;
    // Because Ubicacion, Telefono and Fax start as non-null empty objects, marshalling writes them
    // as elements even when none of their parts were set; passing null to the setter leaves one
    // out.
    @XmlElement(name = "Ubicacion")
    private UbicacionType ubicacion = new UbicacionType();
    @XmlElement(name = "Telefono")
    private TelefonoType telefono = new TelefonoType();
    @XmlElement(name = "Fax")
    private TelefonoType fax = new TelefonoType();
    @XmlElement(name = "CorreoElectronico")
    private String correoElectronico;

    public String getNombre() {
        return nombre;
    }

    public IdentificacionType getIdentificacion() {
        return identificacion;
    }

    public String getIdentificacionExtranjero() {
        return identificacionExtranjero;
    }

    public String getNombreComercial() {
        return nombreComercial;
    }

    public UbicacionType getUbicacion() {
        return ubicacion;
    }

    public TelefonoType getTelefono() {
        return telefono;
    }

    public TelefonoType getFax() {
        return fax;
    }

    public String getCorreoElectronico() {
        return correoElectronico;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setIdentificacion(IdentificacionType identificacion) {
        this.identificacion = identificacion;
    }

    public void setIdentificacionExtranjero(String identificacionExtranjero) {
        this.identificacionExtranjero = identificacionExtranjero;
    }

    public void setNombreComercial(String nombreComercial) {
        this.nombreComercial = nombreComercial;
    }

    public void setUbicacion(UbicacionType ubicacion) {
        this.ubicacion = ubicacion;
    }
    
    public void setTelefono(TelefonoType telefono) {
        this.telefono = telefono;
    }
    
    public void setFax(TelefonoType fax) {
        this.fax = fax;
    }

    public void setCorreoElectronico(String correoElectronico) {
        this.correoElectronico = correoElectronico;
    }
    
}
