/*
 * JAXB holder for a discount type's code and description. It also carries a chosen code with its
 * amount, and the two-argument constructor leaves descripcion null in that case.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CodigoDescuentoDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class CodigoDescuentoDto {

    private String codigo;
    private String descripcion;
    private Double monto;

    public CodigoDescuentoDto() {
    }

    public CodigoDescuentoDto(String codigo, Double monto) {
        this.codigo = codigo;
        this.monto = monto;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public Double getMonto() {
        return monto;
    }
}
