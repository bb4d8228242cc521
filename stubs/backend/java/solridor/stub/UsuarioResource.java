/*
 * STAND-IN for the backend's user service (Usuario/*): reads a user with its company, emisor and sucursal, lists a company's users,
 * creates a user (required fields, a valid and unique e-mail; placed on the company's first emisor and sucursal) or merges an edit
 * into the stored one. The password is kept as the sign-in stand-in (SecurityResource) compares it. Table: usuarios.
 */
package solridor.stub;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;
import solridor.util.FuncionesGenerales;

@Path("Usuario")
public class UsuarioResource {

    @GET
    @Path("usuarioId/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public UsuarioDto usuario(@PathParam("id") Integer id) {
        return SecurityResource.completo(guardado(id));
    }

    @GET
    @Path("empresa/{idEmpresa}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<UsuarioDto> usuarios(@PathParam("idEmpresa") Integer idEmpresa) {
        return Db.list("usuarios", UsuarioDto.class).stream().filter(u -> idEmpresa.equals(u.getEmpresa().getId()))
                .map(SecurityResource::completo).collect(Collectors.toList());
    }

    @POST
    @Path("usuario")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public UsuarioDto save(UsuarioDto usuario) {
        List<UsuarioDto> usuarios = Db.list("usuarios", UsuarioDto.class);
        UsuarioDto guardado = usuario.getId() == null ? null : guardado(usuario.getId());
        for (String campo : new String[]{usuario.getNombre(), usuario.getPrimerApellido(), usuario.getCorreo(), usuario.getHash()}) {
            if (campo != null && campo.isBlank() || guardado == null && campo == null) {
                throw Db.error("El nombre, el apellido, el correo y la contraseña son requeridos.");
            }
        }
        if (usuario.getCorreo() != null) {
            if (!FuncionesGenerales.validateEmail(usuario.getCorreo())) {
                throw Db.error("El correo electrónico [" + usuario.getCorreo() + "] no es válido.");
            }
            usuario.setCorreo(usuario.getCorreo().trim());
            if (usuarios.stream().anyMatch(u -> u.getCorreo().equalsIgnoreCase(usuario.getCorreo()) && !u.getId().equals(usuario.getId()))) {
                throw Db.error("Ya existe un usuario con el correo [" + usuario.getCorreo() + "].");
            }
        }
        if (usuario.getEmpresa() != null) {
            usuario.setEmpresa(new EmpresaDto(usuario.getEmpresa().getId()));
        }
        if (usuario.getEmisor() != null) {
            usuario.setEmisor(new EmisorDto(usuario.getEmisor().getId()));
        }
        if (usuario.getSucursal() != null) {
            usuario.setSucursal(new SucursalEmisorDto(usuario.getSucursal().getId()));
        }
        if (guardado != null) {
            return SecurityResource.completo(Merge.into(guardado, usuario));
        }
        Comprobantes.poner(usuario, "id", Db.nextId("usuarios"));
        Comprobantes.poner(usuario, "nombreUsuario", usuario.getCorreo().substring(0, usuario.getCorreo().indexOf('@')));
        usuario.setEstado(usuario.getEstado() == null ? "A" : usuario.getEstado());
        usuario.setRolDescripcion(usuario.getRolDescripcion() == null ? "P" : usuario.getRolDescripcion());
        usuario.setVerDashboard(usuario.getVerDashboard() == null ? "N" : usuario.getVerDashboard());
        usuario.setUsuPermiteEditarPrecios(usuario.getUsuPermiteEditarPrecios() == null ? "N" : usuario.getUsuPermiteEditarPrecios());
        if (usuario.getEmisor() == null) {
            Db.list("emisores", EmisorDto.class).stream().filter(e -> Merge.idEmpresa(e).equals(usuario.getEmpresa().getId()))
                    .min(Comparator.comparing(EmisorDto::getId)).ifPresent(e -> usuario.setEmisor(new EmisorDto(e.getId())));
        }
        if (usuario.getSucursal() == null && usuario.getEmisor() != null) {
            Db.list("sucursales", SucursalEmisorDto.class).stream().filter(s -> s.getEmisor().getId().equals(usuario.getEmisor().getId()))
                    .min(Comparator.comparing(SucursalEmisorDto::getId)).ifPresent(s -> usuario.setSucursal(new SucursalEmisorDto(s.getId())));
        }
        usuarios.add(usuario);
        return SecurityResource.completo(usuario);
    }

    static UsuarioDto guardado(Integer id) {
        return Db.list("usuarios", UsuarioDto.class).stream().filter(u -> u.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("El usuario no existe."));
    }
}
