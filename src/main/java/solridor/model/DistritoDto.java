package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DistritoDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class DistritoDto {

    private String codigo;
    private String nombre;

    public DistritoDto() {
    }

    @Override
    public String toString() {
        return nombre;
    }
}
