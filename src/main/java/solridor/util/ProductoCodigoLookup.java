/*
 * Looks up a product or service by the code a user typed and passes the match to a callback, or
 * shows an info modal when nothing is found. enCurso blocks new searches while a query is
 * outstanding. pendiente holds a code that was typed before the issuer or branch data was ready,
 * and alTerminarCatalogos replays that code once the catalogs arrive.
 */
package solridor.util;

import solridor.model.EmisorDto;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.ProductoServicioService;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.TextField;

public final class ProductoCodigoLookup {

    private static final String NO_ENCONTRADO = "No se encontró ningún producto o servicio con el código digitado.";
    private static final String CODIGO_VACIO = "Debe de ingresar un código.";

    /**
     * Set just before the query is handed to FxIo.supply and cleared only inside its result
     * callback, so every search is ignored until that callback runs.
     */
    private boolean enCurso;
    private String pendiente;

    public void buscar(TextField campo, EmisorDto emisor, SucursalEmisorDto sucursal, String codigo,
            boolean avisarSiVacio, Consumer<ProductoServicioDto> alEncontrar) {
        if (enCurso) {
            return;
        }
        if (codigo == null || codigo.trim().isEmpty()) {
            if (avisarSiVacio) {
                new FuncionesGenerales().MostrarModalInfo(CODIGO_VACIO);
            }
            return;
        }
        if (emisor == null || emisor.getId() == null || emisor.getInventarioCompartido() == null) {
            pendiente = codigo;            // catálogos aún cargando: la búsqueda queda en espera
            return;
        }

        // The issuer's inventory counts as shared when the flag equals S in any case. In that case
        // the query uses only the issuer; otherwise a branch id is required and the query is
        // limited to that branch.
        final boolean compartido = emisor.getInventarioCompartido().equalsIgnoreCase("S");
        if (!compartido && (sucursal == null || sucursal.getId() == null)) {
            pendiente = codigo;            // sucursal aún no determinada
            return;
        }
        pendiente = null;

        final String codigoBusqueda = codigo.trim();
        final Integer idEmisor = emisor.getId();
        final Integer idSucursal = sucursal == null ? null : sucursal.getId();
        final boolean porSucursal = !compartido;

        enCurso = true;
        FxIo.supply("factux-codigo",
                () -> consultar(idEmisor, idSucursal, porSucursal, codigoBusqueda),
                producto -> {
                    enCurso = false;
                    if (producto != null) {
                        if (alEncontrar != null) {
                            alEncontrar.accept(producto);
                        }
                    } else {
                        new FuncionesGenerales().MostrarModalInfo(NO_ENCONTRADO);
                    }
                },
                new Node[]{campo});
    }

    /** A llamar desde el manejador del resultado de los catálogos para reanudar una búsqueda pendiente. */
    public void alTerminarCatalogos(TextField campo, EmisorDto emisor, SucursalEmisorDto sucursal,
            Consumer<ProductoServicioDto> alEncontrar) {
        // pendiente is cleared before the retry, and buscar stores it again if the data is still
        // incomplete. avisarSiVacio is false because a stored code already passed the blank check.
        if (pendiente == null || enCurso) {
            return;
        }
        String codigo = pendiente;
        pendiente = null;
        buscar(campo, emisor, sucursal, codigo, false, alEncontrar);
    }

    /**
     * A reply that is null, or whose estado is not TRUE, comes back as null, so a service error
     * shows the same not-found modal as a real miss.
     */
    private ProductoServicioDto consultar(Integer idEmisor, Integer idSucursal, boolean porSucursal, String codigo) {
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance()
                .get("ProductoServicioService");
        Respuesta respuesta = porSucursal
                ? service.getProductoServicioCodigoSucursalLte(idEmisor, idSucursal, codigo)
                : service.getProductoServicioCodigoLte(idEmisor, codigo);
        if (respuesta != null && Boolean.TRUE.equals(respuesta.getEstado())) {
            return (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        }
        return null;
    }
}
