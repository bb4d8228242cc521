/*
 * STAND-IN for the backend's per-user menus (menu/*): table "menus" (data/menus.json), one row per menu granted to a user.
 * An administrator (rolDescripcion "A") sees every menu without rows; a normal user only the menus stored for it.
 */
package solridor.stub;

import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.UsuarioMenuDto;

@Path("menu")
public class MenuResource {

    /** A stored grant: the JSON shape of UsuarioMenuDto, keeping only the user's id. */
    static class Permiso {
        String menu;
        Ref usuario;
    }

    static class Ref {
        Integer id;
    }

    @GET
    @Path("usuario/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<UsuarioMenuDto> menus(@PathParam("id") Integer id) {
        UsuarioResource.guardado(id);
        return Db.list("menus", Permiso.class).stream().filter(p -> p.usuario.id.equals(id))
                .map(p -> Db.copy(p, UsuarioMenuDto.class)).collect(Collectors.toList());
    }

    /** Replaces the user's menus with the ones sent. */
    @POST
    @Path("usuarios/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<UsuarioMenuDto> guardar(@PathParam("id") Integer id, List<UsuarioMenuDto> menus) {
        UsuarioResource.guardado(id);
        List<Permiso> tabla = Db.list("menus", Permiso.class);
        tabla.removeIf(p -> p.usuario.id.equals(id));
        for (UsuarioMenuDto menu : menus) {
            if (menu.getMenu() == null) {
                throw Db.error("Hay un menú sin código.");
            }
            Permiso permiso = new Permiso();
            permiso.menu = menu.getMenu().name();
            permiso.usuario = new Ref();
            permiso.usuario.id = id;
            if (tabla.stream().noneMatch(p -> p.usuario.id.equals(id) && p.menu.equals(permiso.menu))) {
                tabla.add(permiso);
            }
        }
        return menus(id);
    }
}
