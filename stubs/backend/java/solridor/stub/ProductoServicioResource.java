/*
 * STAND-IN for the backend's products and services service: ProductoServicio/* and the paged api/v1/inventario/lte,
 * kept in table "productos" (ProductoServicioDto rows). An item belongs to its emisor and, when the emisor does not
 * share its inventory (inventarioCompartido "N"), to its sucursal (sucursalEmisor): its stock is that sucursal's.
 */
package solridor.stub;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.ProductoServicioDto;

@Path("ProductoServicio")
public class ProductoServicioResource {

    static List<ProductoServicioDto> productos() {
        return Db.list("productos", ProductoServicioDto.class);
    }

    static boolean compartido(Integer idEmisor) {
        return !"N".equalsIgnoreCase(SecurityResource.emisor(idEmisor).getInventarioCompartido());
    }

    static Integer idSucursal(ProductoServicioDto p) {
        return p.getSucursalEmisor() == null ? null : p.getSucursalEmisor().getId();
    }

    static Integer idEmisor(ProductoServicioDto p) {
        return p.getEmisor() == null ? null : p.getEmisor().getId();
    }

    /** The items a sucursal sees: all of the emisor's when the inventory is shared, otherwise only its own. */
    static boolean deSucursal(ProductoServicioDto p, Integer idEmisor, Integer idSucursal) {
        return idEmisor.equals(idEmisor(p)) && (idSucursal == null || compartido(idEmisor) || idSucursal.equals(idSucursal(p)));
    }

    /** Insert (id null) or replace; the code is unique per emisor, or per sucursal when the inventory is not shared. */
    @POST
    @Path("productoservicio")
    @Produces(MediaType.APPLICATION_JSON)
    public ProductoServicioDto guardar(ProductoServicioDto ps) {
        if (idEmisor(ps) == null) {
            throw Db.error("Seleccione un emisor.");
        }
        if (ReceptorResource.blank(ps.getCodigo()) || ReceptorResource.blank(ps.getDescripcion())) {
            throw Db.error("El código y la descripción son requeridos.");
        }
        boolean compartido = compartido(idEmisor(ps));
        if (!compartido && idSucursal(ps) == null) {
            throw Db.error("Seleccione una sucursal.");
        }
        ps.setCodigo(ps.getCodigo().trim());
        for (ProductoServicioDto p : productos()) {
            if (!p.getId().equals(ps.getId()) && ps.getCodigo().equalsIgnoreCase(p.getCodigo())
                    && deSucursal(p, idEmisor(ps), compartido ? null : idSucursal(ps))) {
                throw Db.error("Ya existe un producto o servicio con el código " + ps.getCodigo() + ".");
            }
        }
        ProductoServicioDto fila = Db.copy(ps, ProductoServicioDto.class);
        if (ps.getId() == null) {
            fila.setId(Db.nextId("productos"));
            productos().add(fila);
        } else {
            productos().set(productos().indexOf(buscar(ps.getId())), fila);
        }
        return Db.copy(fila, ProductoServicioDto.class);
    }

    @GET
    @Path("id/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ProductoServicioDto porId(@PathParam("id") Integer id) {
        return Db.copy(buscar(id), ProductoServicioDto.class);
    }

    /** An item with inventory movements is inactivated (its history stays); one never moved is removed. */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ProductoServicioDto eliminar(@PathParam("id") Integer id) {
        ProductoServicioDto ps = buscar(id);
        if (InventarioResource.movimientos().stream().anyMatch(m -> id.equals(m.idProducto))) {
            ps.setActivo("N");
        } else {
            productos().remove(ps);
        }
        return Db.copy(ps, ProductoServicioDto.class);
    }

    @GET
    @Path("busquedalte/{idemisor}/{nombre}/{tipo}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ProductoServicioDto> busqueda(@PathParam("idemisor") Integer idEmisor, @PathParam("nombre") String nombre,
            @PathParam("tipo") String tipo) {
        return lista(idEmisor, null, tipo, nombre);
    }

    /** Code look-up of the invoice screens (barcode): an active item of the emisor with exactly this code. */
    @GET
    @Path("productoserviciocodigolte/{idEmisor}/{codigo}")
    @Produces(MediaType.APPLICATION_JSON)
    public ProductoServicioDto porCodigo(@PathParam("idEmisor") Integer idEmisor, @PathParam("codigo") String codigo) {
        return porCodigo(idEmisor, null, codigo);
    }

    @GET
    @Path("productoserviciocodigosucursallte/{idEmisor}/{idSucursal}/{codigo}")
    @Produces(MediaType.APPLICATION_JSON)
    public ProductoServicioDto porCodigo(@PathParam("idEmisor") Integer idEmisor, @PathParam("idSucursal") Integer idSucursal,
            @PathParam("codigo") String codigo) {
        return productos().stream()
                .filter(p -> codigo.trim().equalsIgnoreCase(p.getCodigo()) && "S".equalsIgnoreCase(p.getActivo())
                        && deSucursal(p, idEmisor, idSucursal))
                .findFirst().map(p -> Db.copy(p, ProductoServicioDto.class))
                .orElseThrow(() -> Db.error("No existe un producto activo con el código " + codigo + "."));
    }

    static ProductoServicioDto buscar(Integer id) {
        return productos().stream().filter(p -> p.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("El producto o servicio no existe."));
    }

    /** Items of the emisor (and sucursal), of a type (P, S; A = all), whose description or code contains the text. */
    static List<ProductoServicioDto> lista(Integer idEmisor, Integer idSucursal, String tipo, String descripcion) {
        return productos().stream()
                .filter(p -> deSucursal(p, idEmisor, idSucursal))
                .filter(p -> tipo == null || "A".equalsIgnoreCase(tipo) || tipo.equalsIgnoreCase(p.getTipo()))
                .filter(p -> ReceptorResource.contiene(descripcion, p.getDescripcion(), p.getCodigo()))
                .map(p -> Db.copy(p, ProductoServicioDto.class)).collect(Collectors.toList());
    }

    /** The products/services screen and the invoice's product search: paged and sorted. */
    @Path("api/v1/inventario")
    public static class Paginado {

        @GET
        @Path("lte")
        @Produces(MediaType.APPLICATION_JSON)
        public Response inventario(@QueryParam("idEmisor") Integer idEmisor, @QueryParam("idSucursal") Integer idSucursal,
                @QueryParam("tipo") String tipo, @QueryParam("descripcion") String descripcion, @QueryParam("page") int page,
                @QueryParam("size") int size, @QueryParam("sortBy") String sortBy, @QueryParam("sortDir") String sortDir) {
            Comparator<ProductoServicioDto> orden = "psCodigo".equals(sortBy)
                    ? Comparator.comparing(p -> ReceptorResource.texto(p.getCodigo()))
                    : Comparator.comparing(p -> ReceptorResource.texto(p.getDescripcion()));
            if ("DESC".equalsIgnoreCase(sortDir)) {
                orden = orden.reversed();
            }
            List<ProductoServicioDto> filas = lista(idEmisor, idSucursal, tipo, descripcion);
            filas.sort(orden);
            return ReceptorResource.pagina(filas, page, size);
        }
    }
}
