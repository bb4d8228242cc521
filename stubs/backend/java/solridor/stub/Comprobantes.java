/*
 * STAND-IN for the backend's comprobante pipeline and for Hacienda's reception: numbers a sale document from its branch's
 * counters (20-digit consecutivo, 50-digit clave), stores it with its lines (table "comprobantes"), records Hacienda's plain
 * answer (table "comprobantesHacienda": sent, "aceptado", a response message naming the clave; no XML signing), applies the
 * side effects of a sale (stock, credit rows, cash box, reversal of the referenced document) and builds the ticket.
 * Public static helpers, reused by the other Comprobante resources.
 */
package solridor.stub;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.sf.jasperreports.engine.JasperPrint;
import solridor.model.CajaDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteHaciendaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.MovimientoCreditoDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalEmisorDto;

/**
 * Numbers, stores and settles sale documents in in-memory tables. emitir runs its steps in a fixed
 * order: it links the open cash box, numbers the document from its branch counter, stores it,
 * records a Hacienda row and then applies the stock, credit and reversal effects.
 * registrarSimplificado skips the numbering and the Hacienda row. Model fields that have no
 * accessors are read and written by reflection through campo and poner, so a renamed field fails
 * only at run time, with IllegalStateException. tiquete later rebuilds the ticket text from the
 * stored document and its Hacienda row.
 */
public final class Comprobantes {

    private static final Random SEGURIDAD = new Random();
    private static final DateTimeFormatter FECHA_CLAVE = DateTimeFormatter.ofPattern("ddMMyy");
    private static final DateTimeFormatter FECHA_TICKET = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final Map<String, String> MEDIOS = Map.of("01", "Efectivo", "02", "Tarjeta", "03", "Cheque",
            "04", "Transferencia", "05", "Recaudado por terceros", "06", "Sinpe móvil", "07", "Plataforma digital", "99", "Otro");

    private Comprobantes() {
    }

    /** An electronic sale document (01/02/03/04): numbered, stored, sent to the Hacienda stand-in, with its side effects. */
    public static ComprobanteElectronicoDto emitir(ComprobanteElectronicoDto comp) {
        vincularCaja(comp);
        numerar(comp);
        guardar(comp);
        enviarHacienda(comp);
        aplicarVenta(comp);
        return comp;
    }

    /** A sale of the simplified regime: no electronic document (consecutivo and clave "0"), same side effects. */
    public static ComprobanteElectronicoDto registrarSimplificado(ComprobanteElectronicoDto comp) {
        vincularCaja(comp);
        poner(comp, "numeroConsecutivo", "0");
        poner(comp, "clave", "0");
        guardar(comp);
        aplicarVenta(comp);
        return comp;
    }

    /** Stock, credit rows and the reversal of the referenced document. */
    public static void aplicarVenta(ComprobanteElectronicoDto comp) {
        moverInventario(comp);
        registrarCredito(comp);
        marcarReversado(comp);
    }

    /** Consecutivo: branch code (3) + terminal (5) + tipo (2) + number (10). */
    public static String consecutivo(SucursalEmisorDto sucursal, EmisorDto emisor, String tipo, int numero) {
        return String.format("%03d%05d%s%010d", sucursal.getCodigo(), Integer.parseInt(emisor.getTerminalDefecto()), tipo, numero);
    }

    /** Clave: country 506 + ddMMyy + id (12) + consecutivo (20) + situación 1 (normal) + security code (8). */
    public static String clave(EmisorDto emisor, LocalDateTime fecha, String consecutivo) {
        return "506" + fecha.format(FECHA_CLAVE) + String.format("%012d", Long.parseLong(emisor.getNumeroIdentificacion()))
                + consecutivo + "1" + String.format("%08d", SEGURIDAD.nextInt(100_000_000));
    }

    /** Takes the next number of the branch counter of this tipo and moves the counter on. */
    public static int siguienteNumero(SucursalEmisorDto sucursal, String tipo) {
        String contador = switch (tipo) {
            case "01" -> "secuenciaFactura";
            case "02" -> "secuenciaNotaDebito";
            case "03" -> "secuenciaNotaCredito";
            case "04" -> "secuenciaTiquete";
            case "05" -> "secuenciaAcepta";
            case "06" -> "secuenciaAceptaParcial";
            case "07" -> "secuenciaRechaza";
            case "08" -> "secuenciaFacturaCompra";
            case "09" -> "secuenciaFacturaExportacion";
            default -> throw Db.error("Tipo de comprobante no válido.");
        };
        Integer numero = (Integer) campo(sucursal, contador);
        int actual = numero == null ? 1 : numero;
        poner(sucursal, contador, actual + 1);
        return actual;
    }

    /** Gives the document its consecutivo and clave from its branch (stored row) and emisor. */
    public static void numerar(ComprobanteElectronicoDto comp) {
        SucursalEmisorDto sucursal = SecurityResource.sucursal(idDe(campo(comp, "sucursal")));
        EmisorDto emisor = SecurityResource.emisor(idDe(campo(comp, "emisor")));
        String consecutivo = consecutivo(sucursal, emisor, comp.getTipoCom(), siguienteNumero(sucursal, comp.getTipoCom()));
        poner(comp, "numeroConsecutivo", consecutivo);
        poner(comp, "clave", clave(emisor, comp.getFechaEmision(), consecutivo));
    }

    /** Stores the document with its lines under a new id. */
    public static ComprobanteElectronicoDto guardar(ComprobanteElectronicoDto comp) {
        comp.setId(Db.nextId("comprobantes"));
        if (comp.getReversadoTotal() == null) {
            comp.setReversadoTotal("N");
        }
        Db.list("comprobantes", ComprobanteElectronicoDto.class).add(comp);
        return comp;
    }

    public static ComprobanteElectronicoDto porId(Integer id) {
        return Db.list("comprobantes", ComprobanteElectronicoDto.class).stream().filter(c -> c.getId().equals(id)).findFirst()
                .orElseThrow(() -> Db.error("El comprobante no existe."));
    }

    public static ComprobanteElectronicoDto porClave(String clave) {
        return Db.list("comprobantes", ComprobanteElectronicoDto.class).stream().filter(c -> clave.equals(c.getClave())).findFirst()
                .orElseThrow(() -> Db.error("El comprobante no existe."));
    }

    /** The Hacienda row of a clave (table comprobantesHacienda), or null. */
    public static ComprobanteHaciendaDto hacienda(String clave) {
        return Db.list("comprobantesHacienda", ComprobanteHaciendaDto.class).stream().filter(h -> clave.equals(h.getClave()))
                .findFirst().orElse(null);
    }

    /** Hacienda stand-in: the document is recorded as sent and accepted, with the answer XML (base64) naming its clave. */
    public static ComprobanteHaciendaDto enviarHacienda(ComprobanteElectronicoDto comp) {
        EmisorDto emisor = SecurityResource.emisor(idDe(campo(comp, "emisor")));
        String detalle = "El comprobante electrónico con clave: " + comp.getClave() + " fue aceptado.";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MensajeHacienda>"
                + "<Clave>" + comp.getClave() + "</Clave>"
                + "<NombreEmisor>" + xml(emisor.getNombre()) + "</NombreEmisor>"
                + "<NumeroCedulaEmisor>" + emisor.getNumeroIdentificacion() + "</NumeroCedulaEmisor>"
                + "<NombreReceptor>" + xml(comp.getReceptor() == null ? "" : comp.getReceptor().getNombre()) + "</NombreReceptor>"
                + "<Mensaje>1</Mensaje>"
                + "<DetalleMensaje>" + xml(detalle) + "</DetalleMensaje>"
                + "<MontoTotalImpuesto>" + dinero(comp.getMontoImpuestoResumen()) + "</MontoTotalImpuesto>"
                + "<TotalFactura>" + dinero(comp.getTotalComprobanteResumen()) + "</TotalFactura>"
                + "</MensajeHacienda>";
        ComprobanteHaciendaDto respuesta = new ComprobanteHaciendaDto();
        poner(respuesta, "clave", comp.getClave());
        poner(respuesta, "tipo", comp.getTipoCom());
        poner(respuesta, "fecha", comp.getFechaEmision().withNano(0).toString());
        poner(respuesta, "enviado", "S");
        poner(respuesta, "interno", "S");
        // Unlike Hacienda's reception service, which first answers a submission with a received or
        // processing state and can later reject it, this stub records every document as accepted
        // at once, so callers never see a pending or rejected state.
        poner(respuesta, "estadoComprobante", "aceptado");
        poner(respuesta, "reversadoTotal", "N");
        poner(respuesta, "respuestaEnvio", detalle);
        poner(respuesta, "respuestaXml", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        Db.list("comprobantesHacienda", ComprobanteHaciendaDto.class).add(respuesta);
        return respuesta;
    }

    /** Links the document to its branch's open cash box; without one it is refused when the company requires a box. */
    public static void vincularCaja(ComprobanteElectronicoDto comp) {
        Integer idSucursal = idDe(campo(comp, "sucursal"));
        CajaDto abierta = Db.list("cajas", CajaDto.class).stream()
                .filter(c -> "A".equalsIgnoreCase(c.getEstado()) && idSucursal.equals(idDe(campo(c, "sucursal"))))
                .findFirst().orElse(null);
        if (abierta == null && "S".equalsIgnoreCase(SecurityResource.empresa(idDe(campo(comp, "empresa"))).getReqCaja())) {
            throw Db.error("No existe ninguna caja abierta para las facturas.");
        }
        comp.setIdCaja(abierta == null ? null : abierta.getId());
    }

    /** Sales lower the stock of their products; a credit note puts it back. */
    public static void moverInventario(ComprobanteElectronicoDto comp) {
        BigDecimal signo = "03".equals(comp.getTipoCom()) ? BigDecimal.ONE : BigDecimal.ONE.negate();
        for (DetalleComElectronicoDto linea : comp.getListaDetalleComprobantes()) {
            moverExistencia(idDe(campo(comp, "emisor")), (ProductoServicioDto) campo(linea, "productoServicio"),
                    linea.getCantidad().multiply(signo));
        }
    }

    /** Adds cantidad to the stock of the stored product (inventory active, products only). */
    static void moverExistencia(Integer idEmisor, ProductoServicioDto vendido, BigDecimal cantidad) {
        if (vendido == null || !"S".equalsIgnoreCase(SecurityResource.emisor(idEmisor).getInventarioActivo())) {
            return;
        }
        for (ProductoServicioDto producto : Db.list("productos", ProductoServicioDto.class)) {
            if (producto.getId().equals(vendido.getId()) && "P".equalsIgnoreCase(producto.getTipo())) {
                BigDecimal existencia = producto.getExistencia() == null ? BigDecimal.ZERO : producto.getExistencia();
                producto.setExistencia(existencia.add(cantidad));
            }
        }
    }

    /** A sale on credit (condición "02") adds one credit row ("V") per line to the customer's account, with its running balance. */
    public static void registrarCredito(ComprobanteElectronicoDto comp) {
        ReceptorDto cliente = comp.getReceptor();
        if (!"02".equals(campo(comp, "condicionVenta")) || cliente == null || "02".equals(comp.getTipoCom())
                || "03".equals(comp.getTipoCom())) {
            return;
        }
        Integer idEmisor = idDe(campo(comp, "emisor"));
        List<MovimientoCreditoDto> movimientos = Db.list("movimientosCredito", MovimientoCreditoDto.class);
        BigDecimal saldo = movimientos.stream()
                .filter(m -> cliente.getId().equals(m.getCliente().getId()) && idEmisor.equals(m.getEmisor().getId()))
                .reduce((a, b) -> b).map(MovimientoCreditoDto::getSaldo).orElse(BigDecimal.ZERO);
        for (DetalleComElectronicoDto linea : comp.getListaDetalleComprobantes()) {
            saldo = saldo.add(linea.getMontoTotalLinea());
            MovimientoCreditoDto venta = new MovimientoCreditoDto();
            venta.setId(Db.nextId("movimientosCredito"));
            venta.setTipo("V");
            venta.setEmisor(SecurityResource.emisor(idEmisor));
            venta.setCliente(cliente);
            venta.setProductoServicio((ProductoServicioDto) campo(linea, "productoServicio"));
            venta.setIdSucursal(idDe(campo(comp, "sucursal")));
            venta.setCantidadProducto(linea.getCantidad());
            venta.setPrecio(linea.getMontoTotalLinea());
            venta.setAbono(BigDecimal.ZERO);
            poner(venta, "saldo", saldo);
            poner(venta, "devuelto", "N");
            venta.setEstado("A");
            poner(venta, "fecha", comp.getFechaEmision());
            venta.setIdCaja((Integer) campo(comp, "idCaja"));
            venta.setMontoEfectivo(BigDecimal.ZERO);
            venta.setMontoTarjeta(BigDecimal.ZERO);
            venta.setMontoTransferencia(BigDecimal.ZERO);
            movimientos.add(venta);
        }
    }

    /** A note with código de referencia "01" reverses the whole referenced document (by clave, or by id in simplified mode). */
    public static void marcarReversado(ComprobanteElectronicoDto comp) {
        String referencia = (String) campo(comp, "numeroDocReferencia");
        if (!"01".equals(campo(comp, "codigoReferencia")) || referencia == null) {
            return;
        }
        for (ComprobanteElectronicoDto original : Db.list("comprobantes", ComprobanteElectronicoDto.class)) {
            if (referencia.equals(original.getClave()) || referencia.equals(String.valueOf(original.getId()))) {
                original.setReversadoTotal("S");
                ComprobanteHaciendaDto respuesta = hacienda(original.getClave());
                if (respuesta != null) {
                    poner(respuesta, "reversadoTotal", "S");
                }
            }
        }
    }

    /** The ticket, built from the stored document. */
    public static JasperPrint tiquete(ComprobanteElectronicoDto comp) {
        EmisorDto emisor = SecurityResource.emisor(idDe(campo(comp, "emisor")));
        EmpresaDto empresa = SecurityResource.empresa(idDe(campo(comp, "empresa")));
        SucursalEmisorDto sucursal = SecurityResource.sucursal(idDe(campo(comp, "sucursal")));
        boolean simplificado = "0".equals(comp.getNumeroConsecutivo());
        String titulo = simplificado ? "Factura simplificada N° " + comp.getId()
                : nombreTipo(comp.getTipoCom()) + " N° " + comp.getNumeroConsecutivo();
        List<String> lineas = new ArrayList<>();
        lineas.add(empresa.getNombre() + " - " + emisor.getNombre() + " - Cédula " + emisor.getNumeroIdentificacion());
        lineas.add("Sucursal: " + sucursal.getNombre() + (sucursal.getTelefono() == null ? "" : " - Tel. " + sucursal.getTelefono()));
        if (!simplificado) {
            lineas.add("Clave: " + comp.getClave());
        }
        lineas.add("Fecha: " + comp.getFechaEmision().format(FECHA_TICKET) + "   Atendido por: " + comp.getNombreUsuario());
        lineas.add("Cliente: " + (comp.getReceptor() == null ? "Cliente contado"
                : comp.getReceptor().getNombre() + " (" + comp.getReceptor().getNumeroIdentificacion() + ")"));
        lineas.add("Condición de venta: " + ("02".equals(campo(comp, "condicionVenta"))
                ? "Crédito a " + campo(comp, "plazoCredito") + " días" : "Contado")
                + "   Moneda: " + campo(comp, "codigoMonedaResumen") + " (tipo de cambio " + dinero((BigDecimal) campo(comp, "tipoCambioResumen")) + ")");
        lineas.add("----------------------------------------------------------------------------------------------");
        for (DetalleComElectronicoDto linea : comp.getListaDetalleComprobantes()) {
            lineas.add(linea.getCantidad().stripTrailingZeros().toPlainString() + " x " + linea.getDetalle()
                    + " @ " + dinero(linea.getPrecioUnitario()) + " = " + dinero(linea.getMontoTotalLinea()));
            if (linea.getMontoDescuento() != null && linea.getMontoDescuento().signum() != 0) {
                lineas.add("      Descuento: -" + dinero(linea.getMontoDescuento()));
            }
            lineas.add("      Impuesto: " + dinero(linea.getMontoImpuesto()));
            if (linea.getMontoImpuestoExoneracion() != null) {
                lineas.add("      Exoneración N° " + campo(linea, "numeroDocumentoExoneracion") + " ("
                        + campo(linea, "porcentajeCompraExoneracion") + "%): -" + dinero(linea.getMontoImpuestoExoneracion()));
            }
        }
        lineas.add("----------------------------------------------------------------------------------------------");
        lineas.add("Subtotal: " + dinero(comp.getTotalVentaResumen()));
        lineas.add("Descuentos: " + dinero(comp.getTotalDescuentosResumen()));
        lineas.add("Impuestos: " + dinero(comp.getMontoImpuestoResumen()));
        lineas.add("TOTAL: " + dinero(comp.getTotalComprobanteResumen()));
        for (String campoMedio : new String[] {"medioPago1", "medioPago2", "medioPago3", "medioPago4"}) {
            String medio = (String) campo(comp, campoMedio);
            if (medio != null) {
                String[] partes = medio.split(":");
                lineas.add("Pago: " + MEDIOS.getOrDefault(partes[0], partes[0])
                        + (partes.length > 1 ? " " + dinero(new BigDecimal(partes[1])) : ""));
            }
        }
        if (comp.getDocumentoReferencia() != null && !comp.getDocumentoReferencia().isBlank()) {
            lineas.add("Observaciones: " + comp.getDocumentoReferencia());
        }
        ComprobanteHaciendaDto respuesta = simplificado ? null : hacienda(comp.getClave());
        if (respuesta != null) {
            lineas.add("Hacienda: " + respuesta.getEstadoComprobante());
        }
        return Reports.print(titulo, lineas);
    }

    public static String nombreTipo(String tipo) {
        return switch (tipo) {
            case "01" -> "Factura electrónica";
            case "02" -> "Nota de débito electrónica";
            case "03" -> "Nota de crédito electrónica";
            case "04" -> "Tiquete electrónico";
            default -> "Comprobante";
        };
    }

    /** The id of a referenced model object ({id}), or null. */
    public static Integer idDe(Object referencia) {
        return referencia == null ? null : (Integer) campo(referencia, "id");
    }

    /** Reads a model field by name (the models carry only the accessors the client uses). */
    public static Object campo(Object objeto, String nombre) {
        try {
            return campoDe(objeto, nombre).get(objeto);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Writes a model field by name. */
    public static void poner(Object objeto, String nombre, Object valor) {
        try {
            campoDe(objeto, nombre).set(objeto, valor);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Field campoDe(Object objeto, String nombre) {
        try {
            Field field = objeto.getClass().getDeclaredField(nombre);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static String dinero(BigDecimal monto) {
        return monto == null ? "0.00" : monto.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String xml(String texto) {
        return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
