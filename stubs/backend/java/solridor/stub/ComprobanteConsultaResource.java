/*
 * STAND-IN for the backend's queries on issued comprobantes (Comprobante/comprobantesFiltro, comprobanteclave, comprobanteId,
 * invoice, invoicepdf, reenviocomprobantecorreo, estadocomprobante): reads the stored documents of table "comprobantes"
 * (numbered and stored by Comprobantes), prints them, mails them into the outbox and answers Hacienda's state of the branch's
 * pending documents. The period sums (01+04, 02, 03) used by the sales reports live here too.
 */
package solridor.stub;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteHaciendaDto;
import solridor.model.ComprobanteResumenDto;

@Path("Comprobante")
public class ComprobanteConsultaResource {

    @GET
    @Path("comprobantesFiltro/{idSucursal}/{fechaIni}/{fechaFin}/{tipo}/{actividad}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ComprobanteResumenDto> filtro(@PathParam("idSucursal") Integer idSucursal, @PathParam("fechaIni") String fechaIni,
            @PathParam("fechaFin") String fechaFin, @PathParam("actividad") String actividad) {
        // The client always asks tipo "01": every sale document of the branch (01-04 and internal records).
        return filtrar(idSucursal, fechaIni, fechaFin, actividad).stream().map(c -> Db.copy(c, ComprobanteResumenDto.class))
                .collect(Collectors.toList());
    }

    @GET
    @Path("comprobanteclave/{clave}")
    @Produces(MediaType.APPLICATION_JSON)
    public ComprobanteElectronicoDto porClave(@PathParam("clave") String clave) {
        return Comprobantes.porClave(clave);
    }

    @GET
    @Path("comprobanteId/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ComprobanteElectronicoDto porId(@PathParam("id") Integer id) {
        return Comprobantes.porId(id);
    }

    @GET
    @Path("invoice/{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response invoice(@PathParam("id") Integer id) {
        return Reports.response(Comprobantes.tiquete(Comprobantes.porId(id)));
    }

    @GET
    @Path("invoicepdf/{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response invoicePdf(@PathParam("id") Integer id) {
        return Reports.response(Comprobantes.tiquete(Comprobantes.porId(id)));
    }

    @GET
    @Path("reenviocomprobantecorreo/{idComprobante}/{destino}")
    @Produces(MediaType.TEXT_PLAIN)
    public String reenviar(@PathParam("idComprobante") Integer id, @PathParam("destino") String destino) {
        return enviarCorreo(Comprobantes.porId(id), destinos(List.of(destino)));
    }

    /** Hacienda stand-in: the branch's documents still waiting for an answer get it (accepted); 1 if any changed, else 0. */
    @GET
    @Path("estadocomprobante/{idEmisor}/{idSucursal}")
    @Produces(MediaType.TEXT_PLAIN)
    public String estado(@PathParam("idEmisor") Integer idEmisor, @PathParam("idSucursal") Integer idSucursal) {
        int cambios = 0;
        for (ComprobanteElectronicoDto comp : Db.list("comprobantes", ComprobanteElectronicoDto.class)) {
            ComprobanteHaciendaDto respuesta = idSucursal.equals(Comprobantes.idDe(Comprobantes.campo(comp, "sucursal")))
                    && comp.getClave() != null ? Comprobantes.hacienda(comp.getClave()) : null;
            if (respuesta != null && ("N".equals(respuesta.getEnviado()) || pendiente(respuesta.getEstadoComprobante()))) {
                Comprobantes.poner(respuesta, "enviado", "S");
                Comprobantes.poner(respuesta, "estadoComprobante", "aceptado");
                cambios++;
            }
        }
        for (ComprobanteRecepcionResource.Recibido recibido : ComprobanteRecepcionResource.recibidos()) {
            if (idSucursal.equals(recibido.idSucursal) && pendiente(recibido.estadoHacienda)) {
                recibido.estadoHacienda = "aceptado";
                cambios++;
            }
        }
        return cambios > 0 ? "1" : "0";
    }

    private static boolean pendiente(String estado) {
        return "procesando".equalsIgnoreCase(estado) || "recibido".equalsIgnoreCase(estado);
    }

    /** The branch's sale documents issued in the range (fechaFin inclusive) for the activity ("%" = all), by date. */
    public static List<ComprobanteElectronicoDto> filtrar(Integer idSucursal, String fechaIni, String fechaFin, String actividad) {
        return Db.list("comprobantes", ComprobanteElectronicoDto.class).stream()
                .filter(c -> idSucursal.equals(Comprobantes.idDe(Comprobantes.campo(c, "sucursal"))))
                .filter(c -> enRango(c.getFechaEmision(), fechaIni, fechaFin))
                .filter(c -> actividad == null || "%".equals(actividad) || actividad.equals(Comprobantes.campo(c, "codigoActividadEmisor")))
                .sorted(Comparator.comparing(ComprobanteElectronicoDto::getFechaEmision)).collect(Collectors.toList());
    }

    /** Sums of the period: [facturas (01 + 04), débito (02), crédito (03), resumen = facturas + débito − crédito]. */
    public static BigDecimal[] totales(List<ComprobanteElectronicoDto> comprobantes) {
        BigDecimal facturas = suma(comprobantes, "01", "04");
        BigDecimal debito = suma(comprobantes, "02");
        BigDecimal credito = suma(comprobantes, "03");
        return new BigDecimal[] {facturas, debito, credito, facturas.add(debito).subtract(credito)};
    }

    private static BigDecimal suma(List<ComprobanteElectronicoDto> comprobantes, String... tipos) {
        return comprobantes.stream().filter(c -> List.of(tipos).contains(c.getTipoCom()))
                .map(ComprobanteElectronicoDto::getTotalComprobanteResumen).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** A date of a path or report body: yyyy-MM-dd or yyyy/MM/dd. */
    public static LocalDate fecha(String texto) {
        return LocalDate.parse(texto.trim().replace('/', '-'));
    }

    /** A date (with time) whose day lies in [fechaIni, fechaFin], both inclusive. */
    public static boolean enRango(LocalDateTime fecha, String fechaIni, String fechaFin) {
        LocalDate dia = fecha.toLocalDate();
        return !dia.isBefore(fecha(fechaIni)) && !dia.isAfter(fecha(fechaFin));
    }

    /** The addresses of a destination text (one or several, separated by "," or ";"); refuses an empty or malformed one. */
    public static List<String> destinos(List<String> textos) {
        List<String> correos = new ArrayList<>();
        for (String texto : textos) {
            for (String correo : texto == null ? new String[0] : texto.split("[,;]")) {
                if (!correo.isBlank()) {
                    correos.add(correo.trim());
                }
            }
        }
        if (correos.isEmpty()) {
            throw Db.error("Debe indicar al menos un correo destinatario.");
        }
        for (String correo : correos) {
            if (!correo.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw Db.error("El correo " + correo + " no es válido.");
            }
        }
        return correos;
    }

    /** Mails the document (its PDF, and Hacienda's answer when it has one) into the outbox. */
    public static String enviarCorreo(ComprobanteElectronicoDto comp, List<String> correos) {
        boolean simplificado = "0".equals(comp.getNumeroConsecutivo());
        String numero = simplificado ? String.valueOf(comp.getId()) : comp.getNumeroConsecutivo();
        Map<String, byte[]> adjuntos = new LinkedHashMap<>();
        adjuntos.put("Comprobante-" + numero + ".pdf", Reports.pdf(Comprobantes.tiquete(comp)));
        ComprobanteHaciendaDto respuesta = simplificado ? null : Comprobantes.hacienda(comp.getClave());
        if (respuesta != null && respuesta.getRespuestaXml() != null) {
            adjuntos.put("RespuestaHacienda-" + comp.getClave() + ".xml", Base64.getDecoder().decode(respuesta.getRespuestaXml()));
        }
        String emisor = SecurityResource.emisor(Comprobantes.idDe(Comprobantes.campo(comp, "emisor"))).getNombre();
        String titulo = (simplificado ? "Comprobante" : Comprobantes.nombreTipo(comp.getTipoCom())) + " N° " + numero;
        Mail.send(String.join(", ", correos), titulo + " de " + emisor,
                "Adjuntamos el " + titulo + " emitido por " + emisor + " el " + comp.getFechaEmision().toLocalDate()
                + " por un total de " + comp.getTotalComprobanteResumen().toPlainString() + ".", adjuntos);
        return "Correo enviado a " + String.join(", ", correos) + ".";
    }
}
