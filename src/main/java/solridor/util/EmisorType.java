/*
 * JAXB-mapped issuer element. Fields bind by field access to child elements in the propOrder
 * sequence. The nested identification and phone objects are created with the instance, so callers
 * fill them in place through their getters.
 */
package solridor.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmisorType", propOrder = {
    "nombre",
    "identificacion",
    "nombreComercial",
    "telefono",
    "correoElectronico"})
public class EmisorType implements Serializable {

    @XmlElement(name = "Nombre", required = true)
    private String nombre;
    @XmlElement(name = "Identificacion", required = true)
    private IdentificacionType identificacion = new IdentificacionType();
    @XmlElement(name = "NombreComercial")
    private String nombreComercial;
    // Only NombreComercial and Telefono are optional elements. Name, trade name and email have
    // setters. Trade name and email have no getters, so they are only written out.
    @XmlElement(name = "Telefono")
    private TelefonoType telefono = new TelefonoType();
    @XmlElement(name = "CorreoElectronico", required = true)
    private String correoElectronico;

    public String getNombre() {
        return nombre;
    }

    public IdentificacionType getIdentificacion() {
        return identificacion;
    }

    public TelefonoType getTelefono() {
        return telefono;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setNombreComercial(String nombreComercial) {
        this.nombreComercial = nombreComercial;
    }

    public void setCorreoElectronico(String correoElectronico) {
        this.correoElectronico = correoElectronico;
    }
}
