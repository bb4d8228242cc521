/*
 * Warms the catalog services in the background, once per run. start() sets a flag under the class
 * lock, asks the JavaFX thread to schedule the default view preload, and starts a daemon thread.
 * That thread fetches the catalog services from AppContext and calls each list getter through a
 * six-thread pool. The returned lists are thrown away here. A service that is missing or throws is
 * skipped and logged at FINE, and the other catalogs still load. reset() clears the flag so that a
 * later start() runs the whole sequence again.
 */
package solridor.util;

import solridor.service.CondicionVentaService;
import solridor.service.MonedaService;
import solridor.service.TarifaImpuestoService;
import solridor.service.TipoCodigoPsService;
import solridor.service.TipoDescuentoService;
import solridor.service.TipoExoneracionService;
import solridor.service.TipoIdentificacionService;
import solridor.service.TipoImpuestoService;
import solridor.service.UnidadMedidaService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public final class CatalogPrefetch {

    /**
     * start() sets this flag and reset() clears it, and both are synchronized on the class.
     * Concurrent start() calls therefore launch at most one prefetch until the next reset().
     */
    private static volatile boolean started;
    /**
     * This is the size of the fixed pool. When every service is present there are ten tasks (eight
     * catalogs, plus units of measure split into "P" and "S"), so six run at once and four wait in
     * the queue.
     */
    private static final int PARALELO = 6;

    private CatalogPrefetch() {
    }

    /**
     * Only the flag is cleared; a prefetch already running keeps going. A start() right after
     * reset() can therefore run a second prefetch alongside the first.
     */
    public static synchronized void reset() {
        started = false;
    }

    public static synchronized void start() {
        // The second and later calls return without doing anything until reset() is called.
        if (started) {
            return;
        }
        started = true;

        // The view preload is posted to the JavaFX application thread through Platform.runLater,
        // so start() itself never runs it on the calling thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ViewPreloader.scheduleDefault();
            }
        });

        // Loading runs on its own thread so that start() returns at once. Because the thread is a
        // daemon, it does not keep the JVM alive at exit.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CatalogPrefetch.cargarEnParalelo();
            }
        }, "factux-catalogos");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the factux-catalogos thread and blocks that thread for up to two minutes while it
     * waits for the pool to finish.
     */
    private static void cargarEnParalelo() {
        // Each lookup may return null. A null service simply gets no task, so an absent
        // registration is never an error.
        final MonedaService moneda = servicio("MonedaService");
        final CondicionVentaService condicion = servicio("CondicionVentaService");
        final TarifaImpuestoService tarifa = servicio("TarifaImpuestoService");
        final TipoImpuestoService impuesto = servicio("TipoImpuestoService");
        final TipoIdentificacionService identificacion = servicio("TipoIdentificacionService");
        final TipoExoneracionService exoneracion = servicio("TipoExoneracionService");
        final TipoDescuentoService descuento = servicio("TipoDescuentoService");
        final TipoCodigoPsService codigo = servicio("TipoCodigoPsService");
        final UnidadMedidaService unidades = servicio("UnidadMedidaService");

        // Each task wraps its getter in load(), so an exception is logged under the service's
        // label instead of ending the task silently inside the pool.
        List<Runnable> tareas = new ArrayList<Runnable>();
        if (moneda != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("MonedaService", new Runnable() {
                        @Override
                        public void run() { moneda.getMonedas(); }
                    });
                }
            });
        }
        if (condicion != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("CondicionVentaService", new Runnable() {
                        @Override
                        public void run() { condicion.getCondicionesVenta(); }
                    });
                }
            });
        }
        if (tarifa != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("TarifaImpuestoService", new Runnable() {
                        @Override
                        public void run() { tarifa.getTarifasImpuesto(); }
                    });
                }
            });
        }
        if (impuesto != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("TipoImpuestoService", new Runnable() {
                        @Override
                        public void run() { impuesto.getTiposImpuesto(); }
                    });
                }
            });
        }
        if (identificacion != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("TipoIdentificacionService", new Runnable() {
                        @Override
                        public void run() { identificacion.getTipoIdentificaciones(); }
                    });
                }
            });
        }
        if (exoneracion != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("TipoExoneracionService", new Runnable() {
                        @Override
                        public void run() { exoneracion.getTiposExoneracion(); }
                    });
                }
            });
        }
        if (descuento != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("TipoDescuentoService", new Runnable() {
                        @Override
                        public void run() { descuento.getTiposDescuento(); }
                    });
                }
            });
        }
        if (codigo != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("TipoCodigoPsService", new Runnable() {
                        @Override
                        public void run() { codigo.getTiposCodigoPs(); }
                    });
                }
            });
        }
        // Units of measure get two separate tasks, one for the argument "P" and one for "S". Their
        // labels carry the suffix, so the log says which call failed.
        if (unidades != null) {
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("UnidadMedidaService:P", new Runnable() {
                        @Override
                        public void run() { unidades.getUnidadesMedida("P"); }
                    });
                }
            });
            tareas.add(new Runnable() {
                @Override
                public void run() {
                    load("UnidadMedidaService:S", new Runnable() {
                        @Override
                        public void run() { unidades.getUnidadesMedida("S"); }
                    });
                }
            });
        }

        // The factory numbers the threads factux-catalogo-1, -2 and so on, and marks each one as a
        // daemon. The method is synchronized so the counter stays consistent if the pool asks for
        // threads concurrently.
        ExecutorService pool = Executors.newFixedThreadPool(
            PARALELO,
            new ThreadFactory() {
                private int n = 0;
                @Override
                public synchronized Thread newThread(Runnable r) {
                    Thread hilo = new Thread(r, "factux-catalogo-" + (++n));
                    hilo.setDaemon(true);
                    return hilo;
                }
            });
        for (int i = 0; i < tareas.size(); i++) {
            pool.execute(tareas.get(i));
        }
        // shutdown() stops new submissions but lets queued tasks run. awaitTermination then waits
        // at most two minutes, and after that shutdownNow() interrupts whatever is still running.
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.MINUTES)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // If this thread is interrupted while waiting, the pool is cancelled and the interrupt
            // flag is set again, so the thread's interrupted status is not lost.
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The cast is unchecked and erased, so the real type check happens at the assignment in
     * cargarEnParalelo. A service registered under the wrong type would throw ClassCastException
     * there, before any task is submitted.
     */
    @SuppressWarnings("unchecked")
    private static <T> T servicio(String nombre) {
        return (T) AppContext.getInstance().get(nombre);
    }

    /**
     * Catches Exception but not Error. Failures are logged at FINE, which is below the default
     * INFO level of java.util.logging, so skipped loads produce no output under the default setup.
     */
    private static void load(String nombre, Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            Logger.getLogger(CatalogPrefetch.class.getName())
                  .log(Level.FINE, "Precarga omitida: " + nombre, ex);
        }
    }
}
