/*
 * Gathers the startup data the invoicing screens need for one company id. Currencies and sale
 * conditions are fetched on two daemon threads while the calling thread fetches the company's
 * emitters, picks the session emitter, then that emitter's branches, one chosen branch and, if
 * asked, its economic activities. Both threads are joined before the filled Data is returned. Each
 * service answer goes through ok, and a failed or empty answer leaves an empty list or a null
 * field rather than an exception.
 */
package solridor.util;

import solridor.model.ActividadDto;
import solridor.model.ActividadEmisorDto;
import solridor.model.CondicionVentaDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MonedaDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.ActividadService;
import solridor.service.CondicionVentaService;
import solridor.service.EmisorService;
import solridor.service.MonedaService;
import solridor.service.SucursalEmisorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carga la información inicial que necesitan los controllers de facturación.
 *
 * <p>Mantiene las llamadas por microservicio separadas mediante los services existentes,
 * pero centraliza la secuencia y resolución de datos de apertura para evitar repetir logica
 * en cada controller.</p>
 */
public final class FacturaInicioLoader {

    /**
     * Plain result holder. The lists start empty, so a failed step leaves an empty list instead of
     * null; emisor and sucursal stay null when they cannot be resolved.
     */
    public static final class Data {
        public List<EmisorDto> emisores = new ArrayList<>();
        public EmisorDto emisor;
        public List<SucursalEmisorDto> sucursales = new ArrayList<>();
        public SucursalEmisorDto sucursal;
        public List<ActividadEmisorDto> actividades = new ArrayList<>();
        public List<MonedaDto> monedas = new ArrayList<>();
        public List<CondicionVentaDto> condiciones = new ArrayList<>();
    }

    private FacturaInicioLoader() {
        // Clase utilitaria.
    }

    /**
     * Same as load(idEmpresa, true), so activities are included.
     */
    public static Data load(Integer idEmpresa) {
        return load(idEmpresa, true);
    }

    public static Data load(Integer idEmpresa, boolean conActividades) {
        Data data = new Data();
        // A null company id returns an all-empty Data without calling any service or starting any
        // thread.
        if (idEmpresa == null) {
            return data;
        }
        MonedaService monedaService = (MonedaService) AppContext.getInstance().get("MonedaService");
        CondicionVentaService condicionVentaService = (CondicionVentaService)AppContext.getInstance().get("CondicionVentaService");
        // The worker writes straight into data.monedas; the join at the end is what makes that
        // write visible to the caller.
        Thread monedas = new Thread(new Runnable(){
            @Override
            public void run() { data.monedas = leerMonedas(monedaService); }
        }, "factux-monedas");
        Thread condiciones = new Thread(new Runnable(){
            @Override
            public void run() { data.condiciones = leerCondiciones(condicionVentaService); }
        }, "factux-condiciones");
        // Daemon threads do not keep the JVM alive if the application exits while a fetch is still
        // running.
        monedas.setDaemon(true);
        condiciones.setDaemon(true);
        monedas.start();
        condiciones.start();

        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta rEmisores = emisorService.getEmisoresLte(idEmpresa);
        if (ok(rEmisores)) {
            List<EmisorDto> emisores = (List<EmisorDto>) rEmisores.getResultado("Emisores");
            if (emisores != null) {
                data.emisores = emisores;
                data.emisor = new FuncionesGenerales().resolverEmisorSesion(emisores);
            }
        }

        // Branches and activities depend on the resolved emitter, so they are fetched only after
        // the emitter call returns.
        if (data.emisor != null) {
            data.sucursales = loadSucursales(data.emisor.getId());
            data.sucursal = resolverSucursal(data.sucursales);
            if (conActividades) {
                data.actividades = loadActividades(data.emisor, data.sucursal);
            }
        }

        // Waits for both background fetches so the returned Data holds their lists and not the
        // initial empty ones.
        join(monedas);
        join(condiciones);
        return data;
    }

    private static List<MonedaDto> leerMonedas(MonedaService monedaService) {
        if (monedaService == null) {
            return new ArrayList<>();
        }
        Respuesta respuesta = monedaService.getMonedas();
        if (ok(respuesta)) {
            List<MonedaDto> monedas = (List<MonedaDto>) respuesta.getResultado("Moneda");
            if (monedas != null) {
                return monedas;
            }
        }
        return new ArrayList<>();
    }

    private static List<CondicionVentaDto> leerCondiciones(CondicionVentaService condicionVentaService) {
        if (condicionVentaService == null) {
            return new ArrayList<>();
        }
        Respuesta respuesta = condicionVentaService.getCondicionesVenta();
        if (ok(respuesta)) {
            List<CondicionVentaDto> condiciones = (List<CondicionVentaDto>) respuesta.getResultado("Condiciones");
            if (condiciones != null) {
                return condiciones;
            }
        }
        return new ArrayList<>();
    }

    /**
     * If the waiting thread is interrupted, it restores the interrupt flag and stops waiting, so
     * the worker's list may not yet be in Data.
     */
    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * With no id, or when the call fails or yields no list, this returns Collections.emptyList(),
     * which cannot be modified.
     */
    public static List<SucursalEmisorDto> loadSucursales(Integer idEmisor) {
        if (idEmisor == null) {
            return Collections.emptyList();
        }
        SucursalEmisorService service = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = service.getSucursalesLte(idEmisor);
        if (ok(respuesta)) {
            List<SucursalEmisorDto> lista = (List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor");
            if (lista != null) {
                return lista;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Prefers the branch whose id equals GlobalApp.idSucursal, otherwise the first one. With ids
     * [1, 3]: idSucursal 3 gives branch 3, while idSucursal 5 or null gives branch 1.
     */
    public static SucursalEmisorDto resolverSucursal(List<SucursalEmisorDto> sucursales) {
        if (sucursales == null || sucursales.isEmpty()) {
            return null;
        }
        if (GlobalApp.idSucursal != null) {
            for (SucursalEmisorDto item : sucursales) {
                if (item != null && GlobalApp.idSucursal.equals(item.getId())) {
                    return item;
                }
            }
        }
        return sucursales.get(0);
    }

    /**
     * Resuelve las actividades disponibles para el emisor. Si el DTO no trae actividades pero
     * la sucursal define un codigo de actividad, usa ese codigo como respaldo.
     */
    public static List<ActividadEmisorDto> loadActividades(EmisorDto emisor, SucursalEmisorDto sucursal) {
        // The emitter's own activities win and are copied into a new list, so callers can change
        // the result without touching the emitter's list.
        if (emisor != null && emisor.getActividadesEconomicas() != null
                && !emisor.getActividadesEconomicas().isEmpty()) {
            return new ArrayList<>(emisor.getActividadesEconomicas());
        }

        String codigo = sucursal != null ? sucursal.getCodigoActividad() : null;
        if (codigo == null || codigo.trim().isEmpty()) {
            return Collections.emptyList();
        }

        ActividadService actividadService = (ActividadService) AppContext.getInstance().get("ActividadService");
        Respuesta respuesta = actividadService.getByActividad(codigo);
        if (ok(respuesta)) {
            // The activity looked up by the branch code is read under the ESTADO.OK key and turned
            // into a single activity marked principal "S"; a missing DTO or code gives an empty
            // list.
            ActividadDto actividadDto = (ActividadDto) respuesta.getResultado(ESTADO.OK.VALUE());
            if (actividadDto != null && actividadDto.getCodigo() != null) {
                ActividadEmisorDto act = new ActividadEmisorDto();
                act.setCodigo(actividadDto.getCodigo());
                act.setDescripcion(actividadDto.getActividad());
                act.setPrincipal("S");
                List<ActividadEmisorDto> lista = new ArrayList<>();
                lista.add(act);
                return lista;
            }
        }
        return Collections.emptyList();
    }

    /**
     * True only for a non-null answer whose estado is Boolean.TRUE; a null estado counts as
     * failure.
     */
    private static boolean ok(Respuesta respuesta) {
        return respuesta != null && Boolean.TRUE.equals(respuesta.getEstado());
    }
}
