package solridor.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodigoType", propOrder = {"tipo", "codigo"})
public class CodigoType implements Serializable {

    @XmlElement(name = "Tipo", required = true)
    private String tipo;
    @XmlElement(name = "Codigo", required = true)
    private String codigo;
}
