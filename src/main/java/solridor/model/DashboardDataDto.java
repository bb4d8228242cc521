/*
 * Holds dashboard figures read from XML: a voucher count, a sales total, the value of
 * diasExpiraCertificado and a date string, all exposed through getters only.
 */
package solridor.model;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DashboardDataDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class DashboardDataDto {

    /**
     * Integer wrappers, so an absent element reads back as null; unboxing that null into an int
     * throws NullPointerException.
     */
    private Integer cantidadComprobantes;
    private BigDecimal totalVentas;
    private Integer diasExpiraCertificado;
    private String fecha;

    public DashboardDataDto() {
    }

    public Integer getCantidadComprobantes() {
        return cantidadComprobantes;
    }

    public BigDecimal getTotalVentas() {
        return totalVentas;
    }

    public Integer getDiasExpiraCertificado() {
        return diasExpiraCertificado;
    }

    public String getFecha() {
        return fecha;
    }
}
