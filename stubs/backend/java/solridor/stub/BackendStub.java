/*
 * STAND-IN for the Factux REST backend (the real server cannot be had here).
 * A small real server: Jersey 2.47 on the JDK HTTP container with MOXy JSON, data kept in memory (Db),
 * loaded from the JSON files in stubs/backend/data. Every resource class of this package is registered.
 * Billing stays in force: the company starts unpaid and only an in-process call to setPaid (a test's) changes it.
 */
package solridor.stub;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.UriBuilder;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import solridor.model.EmpresaDto;

public class BackendStub {

    private static HttpServer server;
    private static ExecutorService executor;

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) and answers the port it listens on. */
    public static synchronized int start(int port) {
        ResourceConfig config = new ResourceConfig().packages("solridor.stub").register(new SlashAndAcceptFilter());
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config, false);
        executor = Executors.newSingleThreadExecutor();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** In-process only (tests): marks the company as paid ("A", billing "Activo") or unpaid ("P", "Vencido"). */
    public static void setPaid(boolean paid) {
        for (EmpresaDto empresa : Db.list("empresas", EmpresaDto.class)) {
            empresa.setEstado(paid ? "A" : "P");
        }
    }

    /**
     * The client joins paths as plain strings ("caja/sucursalEmisor//5/...") and asks for JSON even where the reply is a
     * report or text: collapse double slashes and let each resource method say what it produces.
     */
    @PreMatching
    static class SlashAndAcceptFilter implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext ctx) {
            URI uri = ctx.getUriInfo().getRequestUri();
            String raw = uri.getRawPath();
            if (raw.contains("//")) {
                ctx.setRequestUri(UriBuilder.fromUri(uri).replacePath(raw.replaceAll("/{2,}", "/")).build());
            }
            ctx.getHeaders().remove("Accept");
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.getInteger("backend.port", 8089));
        System.out.println("Factux backend stand-in on http://127.0.0.1:" + port + "/ (company unpaid; outbox: " + Mail.outbox() + ")");
    }
}
