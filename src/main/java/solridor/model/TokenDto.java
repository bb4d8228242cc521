/*
 * JAXB-bound wrapper for a single token string, set by the constructor or by unmarshalling and
 * exposed read-only through getToken.
 */
package solridor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TokenDto")
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenDto {

    private String token;

    public TokenDto() {
    }

    public TokenDto(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
