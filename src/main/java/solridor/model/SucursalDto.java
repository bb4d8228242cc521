/*
 * JAXB-bound branch reference with an id and a company; both are write-only here, set by the
 * constructor and the setter, so the object is only read back through marshalling.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SucursalDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class SucursalDto {

    private Integer id;
    private EmpresaDto empresa;

    public SucursalDto() {
    }

    public SucursalDto(Integer id) {
        this.id = id;
    }

    public void setEmpresa(EmpresaDto empresa) {
        this.empresa = empresa;
    }
}
