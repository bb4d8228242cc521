/*
 * A customer record read from XML: name, identification type and a list of CustomerActivity
 * entries, exposed through getters only.
 */
package solridor.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Customer")
@XmlAccessorType(XmlAccessType.FIELD)
public class Customer {

    private String nombre;
    private String tipoIdentificacion;
    /**
     * getActividades returns this same list reference, which is null when the XML had no activity
     * elements.
     */
    private List<CustomerActivity> actividades;

    public Customer() {
    }

    public String getNombre() {
        return nombre;
    }

    public String getTipoIdentificacion() {
        return tipoIdentificacion;
    }

    public List<CustomerActivity> getActividades() {
        return actividades;
    }
}
