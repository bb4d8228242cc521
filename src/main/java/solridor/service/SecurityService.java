/*
 * Signs a user in by sending the name and password to the Security/token route in an Authorization
 * header, then reading back that user's UsuarioDto.
 */
package solridor.service;

import solridor.model.UsuarioDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityService {

    public Respuesta ingresar(String usuario, String clave) {
        try {
            Request request = new Request("Security/token");
            // The header value is "Base " followed by the Base64 of usuario:clave, encoded in the
            // platform's default charset; for user ab and password cd it is Base YWI6Y2Q=.
            request.setHeader("Authorization", "Base " + new String(Base64.getEncoder().encode((usuario + ":" + clave).getBytes())));
            
            try {
                // A failure while sending is answered here with a connection message, before any
                // status is looked at.
                request.get();
            } catch(Exception ex) {
                
                return new Respuesta(false, "No se pudo establecer conexión con el servidor. Verifique su conexión", "");
            }
            
            // Only statuses 500 and 404 are mapped here, to a connection message and to a
            // wrong-credentials message. Any other status goes on to read the body as a
            // UsuarioDto, and a null result counts as a failure.
            if (request.getStatus() == 500) {
                return new Respuesta(false, "No se pudo establecer conexión con el servidor. status: " + request.getStatus(), "");
            }
            if (request.getStatus() == 404) {
                return new Respuesta(false, "El usuario o contrseña no son correctos.", "");
            }

            UsuarioDto usuarioDto = (UsuarioDto) request.readEntity(UsuarioDto.class);
            if(usuarioDto == null) {
                return new Respuesta(false, "Error", "Error al cargar usurio");
            }
            return new Respuesta(true, "", "", "UsuarioDto", usuarioDto);
        } catch (Exception ex) {
            Logger.getLogger(SecurityService.class.getName()).log(Level.SEVERE, "Ingresando al sistema.", ex);
            return new Respuesta(false, "El usuario o contrseña no son correctos.", "ingresar " + ex.getMessage());
        }
    }

}
