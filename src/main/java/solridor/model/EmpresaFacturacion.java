/*
 * Read-only JAXB holder for a monthly billing entry. The month, amount, message and status arrive
 * only through unmarshalling, since there are no setters and no constructor arguments.
 */
package solridor.model;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EmpresaFacturacion")
@XmlAccessorType(XmlAccessType.FIELD)
public class EmpresaFacturacion {

    private String mes;
    private BigDecimal monto;
    private String mensaje;
    private String estado;

    public EmpresaFacturacion() {
    }

    public String getMes() {
        return mes;
    }

    /**
     * Null when the input carries no amount.
     */
    public BigDecimal getMonto() {
        return monto;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getEstado() {
        return estado;
    }
}
