/*
 * STAND-IN for the backend's sucursal service (Sucursal/*): lists an emisor's sucursales with their emisor, creates a sucursal
 * (3-digit code unique within the emisor, its consecutive counters) or merges an edit into the stored one. The counters stored here
 * are the ones the sale documents number from. Table: sucursales.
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
import solridor.model.EmisorDto;
import solridor.model.SucursalEmisorDto;

@Path("Sucursal")
public class SucursalResource {

    @GET
    @Path("sucursales/{idemisor}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<SucursalEmisorDto> sucursales(@PathParam("idemisor") Integer idEmisor) {
        return Db.list("sucursales", SucursalEmisorDto.class).stream().filter(s -> idEmisor.equals(s.getEmisor().getId()))
                .map(SucursalResource::copia).collect(Collectors.toList());
    }

    @GET
    @Path("sucursaleslte/{idemisor}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<SucursalEmisorDto> sucursalesLte(@PathParam("idemisor") Integer idEmisor) {
        return sucursales(idEmisor);
    }

    @POST
    @Path("sucursal")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SucursalEmisorDto save(SucursalEmisorDto sucursal) {
        List<SucursalEmisorDto> sucursales = Db.list("sucursales", SucursalEmisorDto.class);
        SucursalEmisorDto guardada = sucursal.getId() == null ? null : SecurityResource.sucursal(sucursal.getId());
        Integer idEmisor = sucursal.getEmisor() != null ? sucursal.getEmisor().getId() : guardada == null ? null : guardada.getEmisor().getId();
        if (idEmisor == null) {
            throw Db.error("La sucursal debe pertenecer a un emisor.");
        }
        SecurityResource.emisor(idEmisor);
        if (sucursal.getEmisor() != null) {
            sucursal.setEmisor(new EmisorDto(idEmisor));
        }
        if (sucursal.getNombre() != null && sucursal.getNombre().isBlank() || guardada == null && sucursal.getNombre() == null) {
            throw Db.error("Es necesario llenar el nombre de la sucursal.");
        }
        if (sucursal.getCodigo() != null && sucursales.stream().anyMatch(s -> s.getEmisor().getId().equals(idEmisor)
                && s.getCodigo().equals(sucursal.getCodigo()) && !s.getId().equals(sucursal.getId()))) {
            throw Db.error("Ya existe una sucursal con el código " + String.format("%03d", sucursal.getCodigo()) + " en este emisor.");
        }
        if (guardada != null) {
            return copia(Merge.into(guardada, sucursal));
        }
        if (sucursal.getCodigo() == null || sucursal.getCodigo() < 1 || sucursal.getCodigo() > 999) {
            throw Db.error("El codigo debe de tener 3 digitos.");
        }
        sucursal.setId(Db.nextId("sucursales"));
        sucursal.setSecuenciaFactura(inicial(sucursal.getSecuenciaFactura()));
        sucursal.setSecuenciaTiquete(inicial(sucursal.getSecuenciaTiquete()));
        sucursal.setSecuenciaNotaCredito(inicial(sucursal.getSecuenciaNotaCredito()));
        sucursal.setSecuenciaNotaDebito(inicial(sucursal.getSecuenciaNotaDebito()));
        sucursal.setSecuenciaAcepta(inicial(sucursal.getSecuenciaAcepta()));
        sucursal.setSecuenciaAceptaParcial(inicial(sucursal.getSecuenciaAceptaParcial()));
        sucursal.setSecuenciaRechaza(inicial(sucursal.getSecuenciaRechaza()));
        sucursal.setSecuenciaFacturaCompra(inicial(sucursal.getSecuenciaFacturaCompra()));
        sucursal.setSecuenciaFacturaExportacion(inicial(sucursal.getSecuenciaFacturaExportacion()));
        sucursal.setUsaRomana(sucursal.getUsaRomana() == null ? "N" : sucursal.getUsaRomana());
        sucursales.add(sucursal);
        return copia(sucursal);
    }

    private static Integer inicial(Integer secuencia) {
        return secuencia == null ? 1 : secuencia;
    }

    /** A copy of the stored sucursal with its full emisor. */
    static SucursalEmisorDto copia(SucursalEmisorDto sucursal) {
        SucursalEmisorDto copia = Db.copy(sucursal, SucursalEmisorDto.class);
        copia.setEmisor(EmisorResource.copia(SecurityResource.emisor(sucursal.getEmisor().getId())));
        return copia;
    }
}
