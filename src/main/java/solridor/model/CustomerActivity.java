/*
 * A code and description pair bound from XML; only the code has a getter.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CustomerActivity")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomerActivity {

    private String codigo;
    private String descripcion;

    public CustomerActivity() {
    }

    public String getCodigo() {
        return codigo;
    }

    /**
     * Joins code and description with " - ". String concatenation prints a null part as "null", so
     * codigo "01" with no description yields "01 - null".
     */
    @Override
    public String toString() {
        return codigo + " - " + descripcion;
    }
}
