/*
 * STAND-IN for the backend's certificate service (EmisorConfig/v2/*): opens the uploaded PKCS#12 (.p12/.pfx) with its PIN through
 * java.security.KeyStore, refuses a wrong PIN, a file that is not a PKCS#12 and an expired certificate, and on upload stores its
 * name, PIN and expiry (fechaExpiracionCert / expiraEnCert) on the emisor. Table: emisores.
 */
package solridor.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import solridor.model.EmisorDto;

@Path("EmisorConfig/v2")
public class EmisorConfigResource {

    @POST
    @Path("validarcertificado")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    public String validar(@QueryParam("pin") String pin, byte[] archivo) {
        return "Certificado válido, vence el " + EmisorResource.FECHA_CERT.format(vencimiento(archivo, pin)) + ".";
    }

    @POST
    @Path("subircertificado/{idEmisor}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    public String subir(@PathParam("idEmisor") Integer idEmisor, @QueryParam("pin") String pin, byte[] archivo) {
        LocalDateTime vence = vencimiento(archivo, pin);
        EmisorDto emisor = SecurityResource.emisor(idEmisor);
        emisor.setNombreCertificado(emisor.getNumeroIdentificacion() + ".p12");
        emisor.setPassCertificado(pin);
        Comprobantes.poner(emisor, "fechaExpiracionCert", EmisorResource.FECHA_CERT.format(vence));
        Comprobantes.poner(emisor, "expiraEnCert", (int) ChronoUnit.DAYS.between(LocalDateTime.now(), vence));
        return "Certificado guardado, vence el " + emisor.getFechaExpiracionCert() + ".";
    }

    /** Opens the PKCS#12 with the PIN and answers the expiry of its signing certificate. */
    private static LocalDateTime vencimiento(byte[] archivo, String pin) {
        if (archivo == null || archivo.length == 0) {
            throw Db.error("Debe adjuntar el certificado.");
        }
        KeyStore almacen;
        try {
            almacen = KeyStore.getInstance("PKCS12");
            almacen.load(new ByteArrayInputStream(archivo), (pin == null ? "" : pin).toCharArray());
        } catch (IOException ex) {
            if (ex.getCause() instanceof UnrecoverableKeyException) {
                throw Db.error("El PIN no corresponde al certificado.");
            }
            throw Db.error("El archivo no es un certificado PKCS#12 válido.");
        } catch (Exception ex) {
            throw Db.error("El archivo no es un certificado PKCS#12 válido.");
        }
        try {
            for (String alias : Collections.list(almacen.aliases())) {
                Certificate certificado = almacen.getCertificate(alias);
                if (almacen.isKeyEntry(alias) && certificado instanceof X509Certificate) {
                    LocalDateTime vence = LocalDateTime.ofInstant(((X509Certificate) certificado).getNotAfter().toInstant(), ZoneId.systemDefault());
                    if (vence.isBefore(LocalDateTime.now())) {
                        throw Db.error("El certificado está vencido desde " + EmisorResource.FECHA_CERT.format(vence) + ".");
                    }
                    return vence;
                }
            }
        } catch (java.security.KeyStoreException ex) {
            throw Db.error("El archivo no es un certificado PKCS#12 válido.");
        }
        throw Db.error("El certificado no contiene una llave privada.");
    }
}
