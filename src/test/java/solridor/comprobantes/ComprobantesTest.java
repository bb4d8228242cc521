package solridor.comprobantes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.controller.ComprobanteHaciendaViewController;
import solridor.controller.ComprobanteResumenViewController;
import solridor.customcontrol.ComprobanteCCController;
import solridor.model.CajaDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.FacturasTv;
import solridor.model.GastosTv;
import solridor.model.GlobalApp;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.CajasService;
import solridor.service.ComprobanteService;
import solridor.service.ComprobanteRecepcionService;
import solridor.service.ParametroService;
import solridor.stub.ComprobanteRecepcionResource;
import solridor.stub.Comprobantes;
import solridor.stub.Db;
import solridor.stub.Mail;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;

/** Jobs 14-22: issued comprobantes, notes and reversal, resends, summaries, Hacienda status, received comprobantes and expenses. */
class ComprobantesTest {

    private static final long INICIO = System.currentTimeMillis();

    @BeforeAll
    static void preparar() {
        TestSupport.loginAdmin();
        TestSupport.fx();
        GlobalApp.parametrosSistema = (ParametrosGeneralesDto) ((ParametroService) AppContext.getInstance().get("ParametroService"))
                .getParametrosApp("EFE", "stag").getResultado("ParametrosGenerales");
        GlobalApp.vBoxNotificaciones = TestSupport.onFx(VBox::new);
        GlobalApp.panelPrincipalGlobal = TestSupport.onFx(AnchorPane::new);
        if (new FuncionesGenerales().getUltimaCaja() == null || !"A".equals(GlobalApp.cajaActual.getEstado())) {
            CajaDto caja = new CajaDto();
            caja.setEstado("A");
            caja.setMontoApertura(BigDecimal.valueOf(10000));
            caja.setMontoCierre(BigDecimal.ZERO);
            caja.setUsuarioApertura("admin");
            caja.setSucursal(new SucursalEmisorDto(1));
            assertTrue(((CajasService) AppContext.getInstance().get("CajasService")).save(caja, "A").getEstado());
        }
    }

    /** Job 14: the list of the day, a document's detail and its PDF. */
    @Test
    void verComprobantesYDetalle() {
        ComprobanteElectronicoDto factura = emitir("01", 10000, LocalDateTime.now(), null);
        ComprobanteElectronicoDto tiquete = emitir("04", 5000, LocalDateTime.now(), null);
        Object facturas = abrirFacturas();
        List<String> codigos = TestSupport.onFx(() -> tabla(facturas).getItems().stream().map(f -> f.codigo.get()).collect(Collectors.toList()));
        assertTrue(codigos.containsAll(List.of(factura.getNumeroConsecutivo(), tiquete.getNumeroConsecutivo())));

        ComprobanteResumenViewController detalle = TestSupport.load("/solridor/view/ComprobanteResumenView.fxml").getController();
        TestSupport.onFx(() -> { detalle.setClaveComprobante(factura.getClave(), factura.getId()); return null; });
        esperar(() -> factura.getNumeroConsecutivo().equals(texto(detalle, "lblConsecutivo")));
        assertEquals("Aplicada", texto(detalle, "lblEstado"));
        assertEquals("11300.00000", texto(detalle, "lblTotalcom"));
        assertEquals("María Fernández Solís", texto(detalle, "lblCliente"));
        JasperPrint pdf = (JasperPrint) ((ComprobanteService) AppContext.getInstance().get("ComprobanteService"))
                .getcomprobantePDF(factura.getId()).getResultado(ESTADO.OK.VALUE());
        assertTrue(((JRPrintText) pdf.getPages().get(0).getElements().get(0)).getFullText().endsWith(factura.getNumeroConsecutivo()));
    }

    /** Job 15: resend by e-mail from the list: an empty address is refused, two addresses get the PDF. */
    @Test
    void reenviarPorCorreo() {
        ComprobanteElectronicoDto factura = emitir("01", 2000, LocalDateTime.now(), null);
        Object facturas = abrirFacturas();
        seleccionar(facturas, factura.getNumeroConsecutivo());
        String[] respuesta = new String[1];
        TestSupport.ANSWERS.add(stage -> {
            correo(stage, "  ");
            respuesta[0] = ((javafx.scene.text.Text) stage.getScene().lookup("#txtRespuesta")).getText();
            correo(stage, "compras@cliente.cr; contador@cliente.cr");
        });
        TestSupport.onFx(() -> invocar(facturas, "onBtnReenviarCorreo", (Object) null));
        assertEquals("Debe ingresar al menos un correo destinatario.", respuesta[0]);
        Path mensaje = esperarCorreo("compras@cliente.cr, contador@cliente.cr");
        assertTrue(Files.exists(mensaje.resolve("Comprobante-" + factura.getNumeroConsecutivo() + ".pdf")));
    }

    /** Job 16 and the reversal rule: a credit note ("01") reverses the whole invoice; a re-issue ("04") does not. */
    @Test
    void notaDeCreditoReversaYReenvioNo() {
        ComprobanteElectronicoDto factura = emitir("01", 3000, LocalDateTime.now(), null);
        ComprobanteElectronicoDto otra = emitir("01", 4000, LocalDateTime.now(), null);
        Object facturas = abrirFacturas();
        seleccionar(facturas, factura.getNumeroConsecutivo());
        TestSupport.ANSWERS.add(observacion("Devolución total de la mercadería"));
        TestSupport.onFx(() -> invocar(facturas, "onBtnGeneraNotaCredito", (Object) null));
        ComprobanteElectronicoDto nota = esperarReferencia(factura.getClave(), "03");
        assertEquals("S", Comprobantes.porId(factura.getId()).getReversadoTotal());
        assertEquals(factura.getTotalComprobanteResumen(), nota.getTotalComprobanteResumen());

        seleccionar(facturas, otra.getNumeroConsecutivo());
        TestSupport.ANSWERS.add(observacion("El cliente no recibió el correo"));
        TestSupport.onFx(() -> invocar(facturas, "onBtnReenviarFactura", (Object) null));
        esperarReferencia(otra.getClave(), "01");
        assertEquals("N", Comprobantes.porId(otra.getId()).getReversadoTotal());

        TestSupport.onFx(() -> invocar(facturas, "onBtnBuscar", (Object) null));
        esperar(() -> "Reversada".equals(fila(facturas, factura.getNumeroConsecutivo())));
        assertEquals("Aplicada", fila(facturas, otra.getNumeroConsecutivo()));
    }

    /** Jobs 17 and 18: on a day of its own, facturas + débito − crédito, on the list's summary and on the sales report, each mailed. */
    @Test
    void resumenContableYReporteDeVentas() {
        LocalDateTime dia = LocalDateTime.of(2026, 3, 17, 10, 0);
        ComprobanteElectronicoDto factura = emitir("01", 10000, dia, null);
        emitir("04", 5000, dia, null);
        emitir("02", 1000, dia, factura);
        emitir("03", 10000, dia, factura);

        Object facturas = abrirFacturas(LocalDate.of(2026, 3, 17));
        String[] resumen = new String[1];
        TestSupport.ANSWERS.add(stage -> {
            resumen[0] = Stream.of("#lblFacturas", "#lblDebito", "#lblCredito", "#lblTotal")
                    .map(id -> ((Label) stage.getScene().lookup(id)).getText()).collect(Collectors.joining(" "));
            TestSupport.press(stage, "Enviar por correo");
        });
        TestSupport.ANSWERS.add(stage -> correo(stage, "contabilidad@solridor.cr"));
        TestSupport.onFx(() -> invocar(facturas, "onBtnGenerarResumen", (Object) null));
        assertEquals("16,950.00 1,130.00 11,300.00 6,780.00", resumen[0]);
        assertTrue(leer(esperarCorreo("contabilidad@solridor.cr")).contains("Total: 6780.00"));

        Object ventas = TestSupport.load("/solridor/view/ReporteVentasView.fxml").getController();
        TestSupport.onFx(() -> {
            this.<DatePicker>campo(ventas, "dpFechaIni").setValue(LocalDate.of(2026, 3, 17));
            this.<DatePicker>campo(ventas, "dpFechaFin").setValue(LocalDate.of(2026, 3, 17));
            return invocar(ventas, "onBtnBuscar", (Object) null);
        });
        assertEquals("₡ 16.950,00 ₡ 1.130,00 ₡ 11.300,00 ₡ 6.780,00", Stream.of("lblVentas", "lblDebitos", "lblCreditos", "lblTotal")
                .map(n -> texto(ventas, n)).collect(Collectors.joining(" ")));
        TestSupport.ANSWERS.add(stage -> correo(stage, "gerencia@solridor.cr"));
        TestSupport.onFx(() -> invocar(ventas, "onBtnEnviar"));
        assertTrue(leer(esperarCorreo("gerencia@solridor.cr")).contains("Notas de crédito: 11300"));
    }

    /** Job 19: the Hacienda cards of the day's invoices, Hacienda's answer, and a reversal from a card. */
    @Test
    void estadoHaciendaDetalleYReversion() {
        ComprobanteElectronicoDto factura = emitir("01", 6000, LocalDateTime.now(), null);
        javafx.fxml.FXMLLoader vista = TestSupport.load("/solridor/view/ComprobanteHaciendaView.fxml");
        TestSupport.onFx(() -> {
            new Scene(vista.getRoot()).getRoot().applyCss();
            return null;
        });
        ComprobanteHaciendaViewController hacienda = vista.getController();
        ComprobanteCCController tarjeta = TestSupport.onFx(() -> {
            hacienda.setTipoComprobante("01");
            hacienda.cargarComprobantes();
            return this.<VBox>campo(hacienda, "vboxComprobantes").getChildren().stream().map(n -> (ComprobanteCCController) n)
                    .filter(t -> factura.getClave().equals(this.<Label>campo(t, "lblClave").getText())).findFirst().orElseThrow();
        });
        assertEquals("aceptado", texto(tarjeta, "lblHacienda"));
        String[] mensaje = new String[1];
        TestSupport.ANSWERS.add(stage -> mensaje[0] = ((Label) stage.getScene().lookup("#lblMensaje")).getText());
        TestSupport.onFx(() -> invocar(tarjeta, "onBtnDetalle", (Object) null));
        assertEquals("Aceptado", mensaje[0]);

        TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Aceptar"));
        TestSupport.onFx(() -> invocar(tarjeta, "onBtnReversar", (Object) null));
        esperarReferencia(factura.getClave(), "03");
        esperar(() -> "S".equals(Comprobantes.porId(factura.getId()).getReversadoTotal()));
        ComprobanteCCController reversada = TestSupport.onFx(() -> new ComprobanteCCController(Comprobantes.hacienda(factura.getClave())));
        assertEquals("Reversado", texto(reversada, "lblEstado"));
        assertTrue(TestSupport.onFx(() -> this.<ButtonBase>campo(reversada, "btnReversar").isDisable()));
    }

    /** Job 20 and the received list of job 19: a file that is not a comprobante is refused; an accepted one is answered on "Verificar". */
    @Test
    void confirmarComprobanteRecibido() throws IOException {
        Object recepcion = TestSupport.load("/solridor/view/RecepcionComprobanteView.fxml").getController();
        File mal = File.createTempFile("mensaje", ".xml");
        Files.writeString(mal.toPath(), "<MensajeHacienda><Clave>123</Clave></MensajeHacienda>");
        TestSupport.onFx(() -> invocar(recepcion, "cargarXml", mal));
        esperar(() -> TestSupport.lastMessage().contains("El archivo seleccionado no es un comprobante electrónico."));

        String clave = "506" + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy")) + "003101777888"
                + "00100001010000000321" + "1" + String.format("%08d", System.nanoTime() % 100_000_000);
        File xml = File.createTempFile("factura", ".xml");
        Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?><FacturaElectronica><Clave>" + clave
                + "</Clave><NumeroConsecutivo>00100001010000000321</NumeroConsecutivo><FechaEmision>" + LocalDate.now()
                + "T08:30:00-06:00</FechaEmision><Emisor><Nombre>Ferretería El Clavo S.A.</Nombre><Identificacion><Tipo>02</Tipo>"
                + "<Numero>3101777888</Numero></Identificacion></Emisor><ResumenFactura><TotalImpuesto>2600.00</TotalImpuesto>"
                + "<TotalComprobante>22600.00</TotalComprobante></ResumenFactura></FacturaElectronica>", StandardCharsets.UTF_8);
        TestSupport.onFx(() -> invocar(recepcion, "cargarXml", xml));
        assertEquals("Ferretería El Clavo S.A.", texto(recepcion, "lblEmisor"));
        TestSupport.onFx(() -> invocar(recepcion, "onBtnEnviar"));
        esperar(() -> ComprobanteRecepcionResource.recibidos().stream().anyMatch(r -> clave.equals(Comprobantes.campo(r, "clave"))));

        ComprobanteHaciendaViewController hacienda = TestSupport.load("/solridor/view/ComprobanteHaciendaView.fxml").getController();
        hacienda.setInterno(false);
        TestSupport.onFx(() -> { hacienda.cargarComprobantes(); return null; });
        assertEquals("procesando", estadoTarjeta(hacienda, clave));
        TestSupport.onFx(() -> invocar(hacienda, "OnbtnVerficar", (Object) null));
        assertEquals("aceptado", estadoTarjeta(hacienda, clave));
    }

    /** Job 21: the supplier documents of the inbox in December; one accepted, one rejected, both leave the list. */
    @Test
    void aceptarYRechazarDelCorreo() {
        Object correo = TestSupport.load("/solridor/view/ComprobantesCorreoNoAceptadosView.fxml").getController();
        TestSupport.onFx(() -> {
            this.<ComboBox<YearMonth>>campo(correo, "cbxMes").getSelectionModel().select(YearMonth.of(2026, 12));
            return invocar(correo, "onBtnBuscar", (Object) null);
        });
        esperar(() -> TestSupport.onFx(() -> this.<TableView<?>>campo(correo, "tvComprobantes").getItems().size() == 2));
        List<ComprobanteRecepcionDto> filas = TestSupport.onFx(() -> List.copyOf(this.<TableView<ComprobanteRecepcionDto>>campo(correo, "tvComprobantes").getItems()));
        TestSupport.onFx(() -> invocar(correo, "procesarAccion", filas.get(0), true));
        TestSupport.onFx(() -> invocar(correo, "procesarAccion", filas.get(1), false));
        assertTrue(texto(correo, "lblResumen").startsWith("Mostrando 0 comprobante(s) en Diciembre 2026"));
        assertEquals(List.of("A", "R"), filas.stream().map(f -> ComprobanteRecepcionResource.recibidos().stream()
                .filter(r -> f.getId().equals(Comprobantes.campo(r, "id"))).findFirst().orElseThrow())
                .map(r -> (String) Comprobantes.campo(r, "estado")).collect(Collectors.toList()));
    }

    /** Job 22: November's accepted expenses, their summary and its mail; an empty range is refused. */
    @Test
    void gastosYSuResumen() {
        ComprobanteRecepcionService servicio = (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
        assertTrue(servicio.aceptarNoAceptado(3).getEstado());
        assertTrue(servicio.aceptarNoAceptado(4).getEstado());
        Object gastos = TestSupport.load("/solridor/view/GastosView.fxml").getController();
        esperar(() -> TestSupport.onFx(() -> this.<ComboBox<?>>campo(gastos, "cbxEmisor").getValue() != null));
        buscarGastos(gastos, LocalDate.of(2020, 1, 1), LocalDate.of(2020, 1, 31));
        TestSupport.onFx(() -> invocar(gastos, "onBtnGenerarResumen", (Object) null));
        assertTrue(TestSupport.lastMessage().contains("No existen comprobantes en para el rango de fechas indicado."));

        buscarGastos(gastos, LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 30));
        esperar(() -> TestSupport.onFx(() -> this.<TableView<GastosTv>>campo(gastos, "tv_facturas").getItems().size() == 2));
        String[] resumen = new String[1];
        TestSupport.ANSWERS.add(stage -> {
            resumen[0] = ((Label) stage.getScene().lookup("#lblGastos")).getText() + " " + ((Label) stage.getScene().lookup("#lblImpuesto")).getText();
            TestSupport.press(stage, "Enviar por correo");
        });
        TestSupport.ANSWERS.add(stage -> correo(stage, "gastos@solridor.cr"));
        TestSupport.onFx(() -> invocar(gastos, "onBtnGenerarResumen", (Object) null));
        assertEquals("96,050.00 11,050.00", resumen[0]);
        assertTrue(leer(esperarCorreo("gastos@solridor.cr")).contains("Total de gastos: 96050.00"));
    }

    private void buscarGastos(Object gastos, LocalDate desde, LocalDate hasta) {
        TestSupport.onFx(() -> {
            this.<DatePicker>campo(gastos, "dpFechaIni").setValue(desde);
            this.<DatePicker>campo(gastos, "dpFechaFin").setValue(hasta);
            return invocar(gastos, "onBtnBuscar", (Object) null);
        });
        esperar(() -> TestSupport.onFx(() -> campo(gastos, "comprobantes") != null));
    }

    /** A sale document posted to issue 8's endpoint through the program's service (tipo 02/03 reference {@code origen}). */
    private static ComprobanteElectronicoDto emitir(String tipo, double neto, LocalDateTime fecha, ComprobanteElectronicoDto origen) {
        BigDecimal base = BigDecimal.valueOf(neto).setScale(5);
        BigDecimal iva = base.multiply(BigDecimal.valueOf(0.13)).setScale(5);
        DetalleComElectronicoDto linea = new DetalleComElectronicoDto();
        linea.setCantidad(BigDecimal.ONE);
        linea.setDetalle("Servicio de prueba " + tipo);
        linea.setPrecioUnitario(base);
        linea.setMontoImpuesto(iva);
        linea.setMontoTotalLinea(base.add(iva));
        ComprobanteElectronicoDto comp = new ComprobanteElectronicoDto();
        comp.setTipoCom(tipo);
        comp.setFechaEmision(fecha);
        comp.setCodigoActividadEmisor("523101");
        comp.setCondicionVenta("01");
        comp.setReceptor(Db.copy(Db.list("receptores", ReceptorDto.class).get(0), ReceptorDto.class));
        comp.setEmpresa(new EmpresaDto(1));
        comp.setEmisor(new EmisorDto(1));
        comp.setSucursal(new SucursalDto(1));
        comp.setNombreUsuario("Administrador");
        comp.setCodigoMonedaResumen("CRC");
        comp.setTotalVentaResumen(base);
        comp.setTotalDescuentosResumen(BigDecimal.ZERO);
        comp.setMontoImpuestoResumen(iva);
        comp.setTotalComprobanteResumen(base.add(iva));
        comp.setReversadoTotal("N");
        comp.setListaDetalleComprobantes(List.of(linea));
        if (origen != null) {
            comp.setTipoDocReferencia(origen.getTipoCom());
            comp.setNumeroDocReferencia(origen.getClave());
            comp.setCodigoReferencia("01");
        }
        assertTrue(((ComprobanteService) AppContext.getInstance().get("ComprobanteService")).saveComprobante(comp).getEstado());
        List<ComprobanteElectronicoDto> todos = Db.list("comprobantes", ComprobanteElectronicoDto.class);
        return todos.get(todos.size() - 1);
    }

    private Object abrirFacturas() {
        return abrirFacturas(LocalDate.now());
    }

    /** FacturasView as "Ver facturas" opens it, searched on one day. */
    private Object abrirFacturas(LocalDate dia) {
        Object c = TestSupport.load("/solridor/view/FacturasView.fxml").getController();
        esperar(() -> TestSupport.onFx(() -> !this.<ComboBox<?>>campo(c, "cbxActividad").getItems().isEmpty()));
        TestSupport.onFx(() -> {
            this.<DatePicker>campo(c, "dpFechaIni").setValue(dia);
            this.<DatePicker>campo(c, "dpFechaFin").setValue(dia);
            return invocar(c, "onBtnBuscar", (Object) null);
        });
        esperar(() -> TestSupport.onFx(() -> !tabla(c).getItems().isEmpty()));
        return c;
    }

    private TableView<FacturasTv> tabla(Object facturas) {
        return campo(facturas, "tv_facturas");
    }

    private void seleccionar(Object facturas, String consecutivo) {
        TestSupport.onFx(() -> {
            TableView<FacturasTv> t = tabla(facturas);
            t.getSelectionModel().select(t.getItems().stream().filter(f -> consecutivo.equals(f.codigo.get())).findFirst().orElseThrow());
            return null;
        });
    }

    private String fila(Object facturas, String consecutivo) {
        return TestSupport.onFx(() -> tabla(facturas).getItems().stream().filter(f -> consecutivo.equals(f.codigo.get()))
                .map(f -> f.estado.get()).findFirst().orElse(""));
    }

    private static Consumer<Stage> observacion(String texto) {
        return stage -> {
            ((javafx.scene.control.TextArea) stage.getScene().lookup("#txaObservacion")).setText(texto);
            TestSupport.press(stage, "Aceptar");
        };
    }

    /** Fills ReenvioCorreoView's address and presses its send button. */
    private static void correo(Stage stage, String destino) {
        ((TextField) stage.getScene().lookup("#txtDestino")).setText(destino);
        ((ButtonBase) stage.getScene().lookup("#btnEnviar")).fire();
    }

    private static ComprobanteElectronicoDto esperarReferencia(String clave, String tipo) {
        ComprobanteElectronicoDto[] nota = new ComprobanteElectronicoDto[1];
        esperar(() -> (nota[0] = Db.list("comprobantes", ComprobanteElectronicoDto.class).stream()
                .filter(c -> tipo.equals(c.getTipoCom()) && clave.equals(Comprobantes.campo(c, "numeroDocReferencia"))).findFirst()
                .orElse(null)) != null);
        return nota[0];
    }

    /** The message of this run sent to {@code para} (the outbox folders are named by the time they were written). */
    private static Path esperarCorreo(String para) {
        Path[] encontrado = new Path[1];
        esperar(() -> {
            try (Stream<Path> dirs = Files.list(Mail.outbox())) {
                encontrado[0] = dirs.filter(d -> Long.parseLong(d.getFileName().toString().split("-")[0]) >= INICIO)
                        .filter(d -> leer(d).startsWith("To: " + para + "\n")).findFirst().orElse(null);
            } catch (IOException ex) {
                return false;
            }
            return encontrado[0] != null;
        });
        return encontrado[0];
    }

    private static String leer(Path dir) {
        try {
            return Files.readString(dir.resolve("message.txt"));
        } catch (IOException ex) {
            return "";
        }
    }

    private String estadoTarjeta(ComprobanteHaciendaViewController hacienda, String clave) {
        return TestSupport.onFx(() -> this.<VBox>campo(hacienda, "vboxComprobantes").getChildren().stream()
                .filter(n -> clave.equals(this.<Label>campo(n, "lblClave").getText())).map(n -> this.<Label>campo(n, "lblHacienda").getText())
                .findFirst().orElse(""));
    }

    private String texto(Object controller, String nombre) {
        return TestSupport.onFx(() -> this.<Labeled>campo(controller, nombre).getText());
    }

    @SuppressWarnings("unchecked")
    private <T> T campo(Object objeto, String nombre) {
        try {
            Field field = objeto.getClass().getDeclaredField(nombre);
            field.setAccessible(true);
            return (T) field.get(objeto);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Object invocar(Object objeto, String nombre, Object... args) throws Exception {
        for (Method method : objeto.getClass().getDeclaredMethods()) {
            if (method.getName().equals(nombre) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(objeto, args);
            }
        }
        throw new AssertionError("No existe " + nombre);
    }

    private static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 20_000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("La condición no se cumplió a tiempo.");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
