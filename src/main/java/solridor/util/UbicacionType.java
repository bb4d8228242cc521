package solridor.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UbicacionType", propOrder = {"provincia", "canton", "distrito", "barrio", "otrasSenas"})
public class UbicacionType implements Serializable {

    @XmlElement(name = "Provincia", required = true)
    private String provincia;
    @XmlElement(name = "Canton", required = true)
    private String canton;
    @XmlElement(name = "Distrito", required = true)
    private String distrito;
    @XmlElement(name = "Barrio")
    private String barrio;
    @XmlElement(name = "OtrasSenas", required = true)
    private String otrasSenas;
}
