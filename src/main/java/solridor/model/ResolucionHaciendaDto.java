/*
 * JAXB-bound reference carrying only an id, which the constructor can set; with no getter, the id
 * is used only when the object is marshalled.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ResolucionHaciendaDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResolucionHaciendaDto {

    private Integer id;

    public ResolucionHaciendaDto() {
    }

    public ResolucionHaciendaDto(Integer id) {
        this.id = id;
    }
}
