/*
 * STAND-IN for the backend's catalogs (Hacienda's code tables and Costa Rica's territorial division), each kept in its table
 * (data/<table>.json): provincias, cantones, distritos, barrios (with the codes of the place they belong to), monedas,
 * condicionesVenta, tarifas, tiposImpuesto, identificaciones, unidadesMedida (by tipo P/S), tiposCodigo, descuentos
 * and actividades.
 */
package solridor.stub;

import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import solridor.model.ActividadDto;
import solridor.model.CantonDto;
import solridor.model.CodigoDescuentoDto;
import solridor.model.CondicionVentaDto;
import solridor.model.IdentificacionDto;
import solridor.model.MonedaDto;
import solridor.model.ProvinciaDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoCodigoPsDto;
import solridor.model.TipoImpuestoDto;
import solridor.model.UnidadMedidaDto;
import solridor.model.VBarrioDto;
import solridor.model.VDistritoDto;

public final class CatalogoResource {

    private CatalogoResource() {
    }

    /** A place of the territorial division: its code and name, and the codes of the province, canton and district above it. */
    static class Lugar {
        String provincia;
        String canton;
        String distrito;
        String codigo;
        String nombre;
    }

    /** A unit of measure and whether it is for products (P) or services (S). */
    static class Unidad {
        String tipo;
        String codigo;
        String descripcion;
    }

    static <T> List<T> tabla(String nombre, Class<T> tipo) {
        return Db.list(nombre, tipo).stream().map(fila -> Db.copy(fila, tipo)).collect(Collectors.toList());
    }

    static <T> List<T> lugares(Class<T> tipo, String provincia, String canton, String distrito, String tabla) {
        return Db.list(tabla, Lugar.class).stream()
                .filter(l -> l.provincia.equals(provincia) && (canton == null || l.canton.equals(canton))
                        && (distrito == null || l.distrito.equals(distrito)))
                .map(l -> Db.copy(l, tipo)).collect(Collectors.toList());
    }

    @Path("Provincia")
    public static class Provincias {
        @GET
        @Path("provincias")
        @Produces(MediaType.APPLICATION_JSON)
        public List<ProvinciaDto> provincias() {
            return tabla("provincias", ProvinciaDto.class);
        }
    }

    @Path("Canton")
    public static class Cantones {
        @GET
        @Path("canton/{idProvincia}")
        @Produces(MediaType.APPLICATION_JSON)
        public List<CantonDto> cantones(@PathParam("idProvincia") String idProvincia) {
            return lugares(CantonDto.class, idProvincia, null, null, "cantones");
        }
    }

    @Path("Distrito")
    public static class Distritos {
        @GET
        @Path("distritos/{provincia}/{canton}")
        @Produces(MediaType.APPLICATION_JSON)
        public List<VDistritoDto> distritos(@PathParam("provincia") String provincia, @PathParam("canton") String canton) {
            return lugares(VDistritoDto.class, provincia, canton, null, "distritos");
        }
    }

    @Path("Barrio")
    public static class Barrios {
        @GET
        @Path("barrios/{provincia}/{canton}/{distrito}")
        @Produces(MediaType.APPLICATION_JSON)
        public List<VBarrioDto> barrios(@PathParam("provincia") String provincia, @PathParam("canton") String canton,
                @PathParam("distrito") String distrito) {
            return lugares(VBarrioDto.class, provincia, canton, distrito, "barrios");
        }
    }

    @Path("Moneda")
    public static class Monedas {
        @GET
        @Path("monedas")
        @Produces(MediaType.APPLICATION_JSON)
        public List<MonedaDto> monedas() {
            return tabla("monedas", MonedaDto.class);
        }
    }

    @Path("CondicionVenta")
    public static class CondicionesVenta {
        @GET
        @Path("condicionesVenta")
        @Produces(MediaType.APPLICATION_JSON)
        public List<CondicionVentaDto> condiciones() {
            return tabla("condicionesVenta", CondicionVentaDto.class);
        }
    }

    @Path("TarifaImpuesto")
    public static class Tarifas {
        @GET
        @Path("tarifas")
        @Produces(MediaType.APPLICATION_JSON)
        public List<TarifaImpuestoDto> tarifas() {
            return tabla("tarifas", TarifaImpuestoDto.class);
        }
    }

    @Path("TipoImpuesto")
    public static class TiposImpuesto {
        @GET
        @Path("impuestos")
        @Produces(MediaType.APPLICATION_JSON)
        public List<TipoImpuestoDto> impuestos() {
            return tabla("tiposImpuesto", TipoImpuestoDto.class);
        }
    }

    @Path("TipoIdentificacion")
    public static class Identificaciones {
        @GET
        @Path("identificaciones")
        @Produces(MediaType.APPLICATION_JSON)
        public List<IdentificacionDto> identificaciones() {
            return tabla("identificaciones", IdentificacionDto.class);
        }
    }

    @Path("UnidadMedida")
    public static class Unidades {
        @GET
        @Path("tipos/{tipo}")
        @Produces(MediaType.APPLICATION_JSON)
        public List<UnidadMedidaDto> unidades(@PathParam("tipo") String tipo) {
            return Db.list("unidadesMedida", Unidad.class).stream().filter(u -> u.tipo.equalsIgnoreCase(tipo))
                    .map(u -> Db.copy(u, UnidadMedidaDto.class)).collect(Collectors.toList());
        }
    }

    @Path("TipoCodigoPs")
    public static class TiposCodigo {
        @GET
        @Path("tipos")
        @Produces(MediaType.APPLICATION_JSON)
        public List<TipoCodigoPsDto> tipos() {
            return tabla("tiposCodigo", TipoCodigoPsDto.class);
        }
    }

    @Path("descuentos")
    public static class Descuentos {
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public List<CodigoDescuentoDto> descuentos() {
            return tabla("descuentos", CodigoDescuentoDto.class);
        }
    }

    @Path("Actividad")
    public static class Actividades {
        @GET
        @Path("actividad/{codigo}")
        @Produces(MediaType.APPLICATION_JSON)
        public ActividadDto actividad(@PathParam("codigo") String codigo) {
            return Db.list("actividades", ActividadDto.class).stream().filter(a -> a.getCodigo().equals(codigo)).findFirst()
                    .map(a -> Db.copy(a, ActividadDto.class))
                    .orElseThrow(() -> Db.error("La actividad económica " + codigo + " no existe."));
        }
    }
}
