/*
 * STAND-IN data of Hacienda's taxpayer registry (https://api.hacienda.go.cr/fe/ae): one registered taxpayer as Hacienda answers it
 * (name, identification type and economic activities), looked up by its identification. Table: contribuyentes.
 */
package solridor.stub;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import solridor.model.ActividadEmisorDto;

@XmlRootElement(name = "Contribuyente")
@XmlAccessorType(XmlAccessType.FIELD)
public class Contribuyente {

    String identificacion;
    String nombre;
    String tipoIdentificacion;
    List<ActividadEmisorDto> actividades;
}
