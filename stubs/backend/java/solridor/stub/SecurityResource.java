/*
 * STAND-IN for the backend's sign-in (Security/token): checks "Authorization: Base base64(correo:clave)" against the stored users
 * and answers the user with its company, emisor and sucursal, plus a session token in the "Token" header.
 */
package solridor.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;

@Path("Security")
public class SecurityResource {

    @GET
    @Path("token")
    @Produces(MediaType.APPLICATION_JSON)
    public Response token(@HeaderParam("Authorization") String authorization) {
        String[] credenciales = authorization == null || !authorization.startsWith("Base ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(5).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (credenciales.length == 2) {
            for (UsuarioDto usuario : Db.list("usuarios", UsuarioDto.class)) {
                if (credenciales[0].equalsIgnoreCase(usuario.getCorreo()) && credenciales[1].equals(usuario.getHash())) {
                    return Response.ok(completo(usuario)).header("Token", UUID.randomUUID().toString()).build();
                }
            }
        }
        return Response.status(Response.Status.NOT_FOUND).entity("Usuario o clave incorrectos").type(MediaType.TEXT_PLAIN).build();
    }

    /** The user as the client reads it: a copy with the full company, emisor and sucursal it points at. */
    public static UsuarioDto completo(UsuarioDto usuario) {
        UsuarioDto copia = Db.copy(usuario, UsuarioDto.class);
        copia.setEmpresa(empresa(usuario.getEmpresa().getId()));
        if (usuario.getEmisor() != null) {
            copia.setEmisor(emisor(usuario.getEmisor().getId()));
        }
        if (usuario.getSucursal() != null) {
            copia.setSucursal(sucursal(usuario.getSucursal().getId()));
        }
        return copia;
    }

    public static EmpresaDto empresa(Integer id) {
        return Db.list("empresas", EmpresaDto.class).stream().filter(e -> e.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("La empresa no existe."));
    }

    public static EmisorDto emisor(Integer id) {
        return Db.list("emisores", EmisorDto.class).stream().filter(e -> e.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("El emisor no existe."));
    }

    public static SucursalEmisorDto sucursal(Integer id) {
        return Db.list("sucursales", SucursalEmisorDto.class).stream().filter(s -> s.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("La sucursal no existe."));
    }
}
