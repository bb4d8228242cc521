/*
 * Exercises the sales and received-comprobante screens over Db. emitir issues documents through
 * ComprobanteService. The views are then loaded and driven by invoking their handlers on the FX
 * thread. Results are checked through labels, table rows, Db records and the mail outbox. Dialogs
 * are answered by handlers queued on TestSupport.ANSWERS before the action that opens them. Tests
 * find their rows by consecutivo or clave, or search a day or month of their own, so rows left by
 * other tests do not change what they check.
 */
package solridor.comprobantes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.field;
import static solridor.TestSupport.invoke;
import static solridor.TestSupport.labelText;
import static solridor.TestSupport.waitFor;
import static solridor.TestSupport.waitForOnFx;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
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
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.FacturasTv;
import solridor.model.GastosTv;
import solridor.model.GlobalApp;
import solridor.model.ReceptorDto;
import solridor.model.SucursalDto;
import solridor.service.ComprobanteService;
import solridor.service.ComprobanteRecepcionService;
import solridor.stub.ComprobanteRecepcionResource;
import solridor.stub.Comprobantes;
import solridor.stub.Db;
import solridor.stub.Mail;
import solridor.util.AppContext;
import solridor.util.ESTADO;

/** Issued comprobantes, notes and reversal, resends, summaries, Hacienda status, received comprobantes and expenses. */
class ComprobantesTest {

    /**
     * Start time of this run in milliseconds. esperarCorreo ignores outbox folders with an earlier
     * time prefix, so mail that earlier runs sent to the same address doesn't match.
     */
    private static final long INICIO = System.currentTimeMillis();

    @BeforeAll
    static void preparar() {
        TestSupport.loginAdmin();
        TestSupport.loadSystemParameters();
        GlobalApp.vBoxNotificaciones = TestSupport.onFx(VBox::new);
        GlobalApp.panelPrincipalGlobal = TestSupport.onFx(AnchorPane::new);
        // An open box with 10000 is in place before any test issues documents.
        TestSupport.openCashBox(10000, "admin", null);
    }

    /** The list of the day, a document's detail and its PDF. */
    @Test
    void verComprobantesYDetalle() {
        // An invoice "01" and a tiquete "04" issued today must both be in today's list, found by
        // their consecutivos; other rows of today may be there too.
        ComprobanteElectronicoDto factura = emitir("01", 10000, LocalDateTime.now(), null);
        ComprobanteElectronicoDto tiquete = emitir("04", 5000, LocalDateTime.now(), null);
        Object facturas = abrirFacturas();
        List<String> codigos = TestSupport.onFx(() -> tabla(facturas).getItems().stream().map(f -> f.codigo.get()).collect(Collectors.toList()));
        assertTrue(codigos.containsAll(List.of(factura.getNumeroConsecutivo(), tiquete.getNumeroConsecutivo())));

        ComprobanteResumenViewController detalle = TestSupport.load("/solridor/view/ComprobanteResumenView.fxml").getController();
        // The detail fills in the background, so the test polls until the consecutivo label shows
        // before reading the other labels.
        TestSupport.onFx(() -> { detalle.setClaveComprobante(factura.getClave(), factura.getId()); return null; });
        waitFor(() -> factura.getNumeroConsecutivo().equals(labelText(detalle, "lblConsecutivo")));
        assertEquals("Aplicada", labelText(detalle, "lblEstado"));
        // 10000 net plus 13% tax is 11300, kept at emitir's five-place scale.
        assertEquals("11300.00000", labelText(detalle, "lblTotalcom"));
        assertEquals("María Fernández Solís", labelText(detalle, "lblCliente"));
        JasperPrint pdf = (JasperPrint) ((ComprobanteService) AppContext.getInstance().get("ComprobanteService"))
                .getcomprobantePDF(factura.getId()).getResultado(ESTADO.OK.VALUE());
        // The first text element on the first page ends with the document's consecutivo.
        assertTrue(((JRPrintText) pdf.getPages().get(0).getElements().get(0)).getFullText().endsWith(factura.getNumeroConsecutivo()));
    }

    /** Resend by e-mail from the list: an empty address is refused, two addresses get the PDF. */
    @Test
    void reenviarPorCorreo() {
        ComprobanteElectronicoDto factura = emitir("01", 2000, LocalDateTime.now(), null);
        Object facturas = abrirFacturas();
        seleccionar(facturas, factura.getNumeroConsecutivo());
        String[] respuesta = new String[1];
        TestSupport.ANSWERS.add(stage -> {
            // A blank address is tried first and its refusal is read from the reply text; then two
            // addresses split by ";" are sent from the same window.
            correo(stage, "  ");
            respuesta[0] = ((javafx.scene.text.Text) stage.getScene().lookup("#txtRespuesta")).getText();
            correo(stage, "compras@cliente.cr; contador@cliente.cr");
        });
        TestSupport.onFx(() -> invoke(facturas, "onBtnReenviarCorreo", (Object) null));
        assertEquals("Debe ingresar al menos un correo destinatario.", respuesta[0]);
        // The two addresses appear in the To line joined by ", ", and the attachment is named
        // after the consecutivo.
        Path mensaje = esperarCorreo("compras@cliente.cr, contador@cliente.cr");
        assertTrue(Files.exists(mensaje.resolve("Comprobante-" + factura.getNumeroConsecutivo() + ".pdf")));
    }

    /** A reversal: a credit note ("01") reverses the whole invoice; a re-issue ("04") does not. */
    @Test
    void notaDeCreditoReversaYReenvioNo() {
        // The invoices are issued two days back at a fixed time, so a reference date taken from
        // now would not match.
        LocalDateTime emitida = LocalDate.now().minusDays(2).atTime(9, 30);
        ComprobanteElectronicoDto factura = emitir("01", 3000, emitida, null);
        ComprobanteElectronicoDto otra = emitir("01", 4000, emitida, null);
        Object facturas = abrirFacturas(emitida.toLocalDate());
        seleccionar(facturas, factura.getNumeroConsecutivo());
        TestSupport.ANSWERS.add(observacion("Devolución total de la mercadería"));
        // The observation handler is queued before the action opens its window. The note is then
        // found in Db as a tipo "03" whose reference is the invoice's clave.
        TestSupport.onFx(() -> invoke(facturas, "onBtnGeneraNotaCredito", (Object) null));
        ComprobanteElectronicoDto nota = esperarReferencia(factura.getClave(), "03");
        // The credit note marks the invoice fully reversed ("S") and carries the same total.
        assertEquals("S", Comprobantes.porId(factura.getId()).getReversadoTotal());
        assertEquals(factura.getTotalComprobanteResumen(), nota.getTotalComprobanteResumen());
        assertEquals(emitida, Comprobantes.campo(nota, "fechaEmisionReferencia"), "the note refers to the invoice's own date");

        seleccionar(facturas, otra.getNumeroConsecutivo());
        TestSupport.ANSWERS.add(observacion("El cliente no recibió el correo"));
        // Re-issuing creates a tipo "01" that references the other invoice with that invoice's
        // emission date, but leaves it not reversed ("N").
        TestSupport.onFx(() -> invoke(facturas, "onBtnReenviarFactura", (Object) null));
        assertEquals(emitida, Comprobantes.campo(esperarReferencia(otra.getClave(), "01"), "fechaEmisionReferencia"));
        assertEquals("N", Comprobantes.porId(otra.getId()).getReversadoTotal());

        // Searching again reloads the rows, so the state column must come to read "Reversada" for
        // the reversed invoice only.
        TestSupport.onFx(() -> invoke(facturas, "onBtnBuscar", (Object) null));
        waitFor(() -> "Reversada".equals(fila(facturas, factura.getNumeroConsecutivo())));
        assertEquals("Aplicada", fila(facturas, otra.getNumeroConsecutivo()));
    }

    /** On a day of its own, facturas + débito − crédito, on the list's summary and on the sales report, each mailed. */
    @Test
    void resumenContableYReporteDeVentas() {
        // A fixed day that no other test issues on, so the summary totals hold only these four
        // documents.
        LocalDateTime dia = LocalDateTime.of(2026, 3, 17, 10, 0);
        ComprobanteElectronicoDto factura = emitir("01", 10000, dia, null);
        emitir("04", 5000, dia, null);
        // A debit note "02" of 1000 net and a credit note "03" of 10000 net, both referencing the
        // invoice.
        emitir("02", 1000, dia, factura);
        emitir("03", 10000, dia, factura);

        Object facturas = abrirFacturas(LocalDate.of(2026, 3, 17));
        String[] resumen = new String[1];
        // The summary window's four labels are read; then its mail button opens the address
        // window, which the next handler answers.
        TestSupport.ANSWERS.add(stage -> {
            resumen[0] = Stream.of("#lblFacturas", "#lblDebito", "#lblCredito", "#lblTotal")
                    .map(id -> ((Label) stage.getScene().lookup(id)).getText()).collect(Collectors.joining(" "));
            TestSupport.press(stage, "Enviar por correo");
        });
        TestSupport.ANSWERS.add(stage -> correo(stage, "contabilidad@solridor.cr"));
        TestSupport.onFx(() -> invoke(facturas, "onBtnGenerarResumen", (Object) null));
        // Facturas 16950 = invoice 11300 + tiquete 5650; débito 1130; crédito 11300; total 16950 +
        // 1130 − 11300 = 6780.
        assertEquals("16,950.00 1,130.00 11,300.00 6,780.00", resumen[0]);
        assertTrue(leer(esperarCorreo("contabilidad@solridor.cr")).contains("Total: 6780.00"));

        // The sales report over the same day must reach the same four totals, shown in another
        // number format with the colón sign.
        Object ventas = TestSupport.load("/solridor/view/ReporteVentasView.fxml").getController();
        TestSupport.onFx(() -> {
            TestSupport.<DatePicker>field(ventas, "dpFechaIni").setValue(LocalDate.of(2026, 3, 17));
            TestSupport.<DatePicker>field(ventas, "dpFechaFin").setValue(LocalDate.of(2026, 3, 17));
            return invoke(ventas, "onBtnBuscar", (Object) null);
        });
        assertEquals("₡ 16.950,00 ₡ 1.130,00 ₡ 11.300,00 ₡ 6.780,00", Stream.of("lblVentas", "lblDebitos", "lblCreditos", "lblTotal")
                .map(n -> labelText(ventas, n)).collect(Collectors.joining(" ")));
        TestSupport.ANSWERS.add(stage -> correo(stage, "gerencia@solridor.cr"));
        TestSupport.onFx(() -> invoke(ventas, "onBtnEnviar"));
        // The report's mail lists the credit notes' 11300.
        assertTrue(leer(esperarCorreo("gerencia@solridor.cr")).contains("Notas de crédito: 11300"));
    }

    /** The Hacienda cards of the day's invoices, Hacienda's answer, and a reversal from a card. */
    @Test
    void estadoHaciendaDetalleYReversion() {
        // Today's invoice must have a card in the Hacienda view loaded for tipo "01", found by its
        // clave label.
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
            return TestSupport.<VBox>field(hacienda, "vboxComprobantes").getChildren().stream().map(n -> (ComprobanteCCController) n)
                    .filter(t -> factura.getClave().equals(TestSupport.<Label>field(t, "lblClave").getText())).findFirst().orElseThrow();
        });
        // The card shows Hacienda's state in lowercase, while the detail window opened from it
        // shows "Aceptado".
        assertEquals("aceptado", labelText(tarjeta, "lblHacienda"));
        String[] mensaje = new String[1];
        TestSupport.ANSWERS.add(stage -> mensaje[0] = ((Label) stage.getScene().lookup("#lblMensaje")).getText());
        TestSupport.onFx(() -> invoke(tarjeta, "onBtnDetalle", (Object) null));
        assertEquals("Aceptado", mensaje[0]);

        TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Aceptar"));
        // Reversing from the card asks for a confirmation and then yields a credit note
        // referencing the invoice; the test waits for the note and for the invoice's reversed
        // flag.
        TestSupport.onFx(() -> invoke(tarjeta, "onBtnReversar", (Object) null));
        esperarReferencia(factura.getClave(), "03");
        waitFor(() -> "S".equals(Comprobantes.porId(factura.getId()).getReversadoTotal()));
        // A card built afresh from the Hacienda data of the clave shows "Reversado" and a disabled
        // reverse button.
        ComprobanteCCController reversada = TestSupport.onFx(() -> new ComprobanteCCController(Comprobantes.hacienda(factura.getClave())));
        assertEquals("Reversado", labelText(reversada, "lblEstado"));
        assertTrue(TestSupport.onFx(() -> TestSupport.<ButtonBase>field(reversada, "btnReversar").isDisable()));
    }

    /** Received comprobantes: a file that is not a comprobante is refused; an accepted one is answered on "Verificar". */
    @Test
    void confirmarComprobanteRecibido() throws IOException {
        Object recepcion = TestSupport.load("/solridor/view/RecepcionComprobanteView.fxml").getController();
        File mal = File.createTempFile("mensaje", ".xml");
        // A Hacienda message file has a Clave but is not a comprobante, so loading it is refused
        // with a message.
        Files.writeString(mal.toPath(), "<MensajeHacienda><Clave>123</Clave></MensajeHacienda>");
        TestSupport.onFx(() -> invoke(recepcion, "cargarXml", mal));
        waitFor(() -> TestSupport.lastMessage().contains("El archivo seleccionado no es un comprobante electrónico."));

        // The clave joins fixed parts, today's date as ddMMyy and eight digits taken from
        // nanoTime, so each run is very likely to send a clave not seen before.
        String clave = "506" + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy")) + "003101777888"
                + "00100001010000000321" + "1" + String.format("%08d", System.nanoTime() % 100_000_000);
        File xml = File.createTempFile("factura", ".xml");
        // A minimal invoice XML: clave, consecutivo, today's date at a fixed time, the emitter's
        // name and id, and the tax and total.
        Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?><FacturaElectronica><Clave>" + clave
                + "</Clave><NumeroConsecutivo>00100001010000000321</NumeroConsecutivo><FechaEmision>" + LocalDate.now()
                + "T08:30:00-06:00</FechaEmision><Emisor><Nombre>Ferretería El Clavo S.A.</Nombre><Identificacion><Tipo>02</Tipo>"
                + "<Numero>3101777888</Numero></Identificacion></Emisor><ResumenFactura><TotalImpuesto>2600.00</TotalImpuesto>"
                + "<TotalComprobante>22600.00</TotalComprobante></ResumenFactura></FacturaElectronica>", StandardCharsets.UTF_8);
        TestSupport.onFx(() -> invoke(recepcion, "cargarXml", xml));
        assertEquals("Ferretería El Clavo S.A.", labelText(recepcion, "lblEmisor"));
        // Sending must reach the reception resource with this clave, and the reply text must
        // report success.
        TestSupport.onFx(() -> invoke(recepcion, "onBtnEnviar"));
        waitFor(() -> ComprobanteRecepcionResource.recibidos().stream().anyMatch(r -> clave.equals(Comprobantes.campo(r, "clave"))));
        waitForOnFx(() -> String.valueOf(TestSupport.<javafx.scene.text.Text>field(recepcion, "txtRespuesta").getText())
                .startsWith("El comprobante fue enviado al Ministerio de Hacienda correctamente"));

        ComprobanteHaciendaViewController hacienda = TestSupport.load("/solridor/view/ComprobanteHaciendaView.fxml").getController();
        // setInterno(false) is set before the cards load. The card for the sent clave reads
        // "procesando" until "Verificar" turns it into "aceptado".
        hacienda.setInterno(false);
        TestSupport.onFx(() -> { hacienda.cargarComprobantes(); return null; });
        assertEquals("procesando", estadoTarjeta(hacienda, clave));
        TestSupport.onFx(() -> invoke(hacienda, "OnbtnVerficar", (Object) null));
        assertEquals("aceptado", estadoTarjeta(hacienda, clave));
    }

    /** A received credit note keeps its own date, not the one of the invoice its reference block names. */
    @Test
    void notaCreditoRecibidaConservaSuFecha() throws IOException {
        Object recepcion = TestSupport.load("/solridor/view/RecepcionComprobanteView.fxml").getController();
        // The note's own emission date. The reference block below carries an older invoice date,
        // which must not replace it on screen or in the stored record.
        String fecha = LocalDate.now() + "T11:45:00-06:00";
        String clave = "506" + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy")) + "003101777888"
                + "00100001030000000045" + "1" + String.format("%08d", System.nanoTime() % 100_000_000);
        File xml = File.createTempFile("nota", ".xml");
        Files.writeString(xml.toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?><NotaCreditoElectronica><Clave>" + clave
                + "</Clave><NumeroConsecutivo>00100001030000000045</NumeroConsecutivo><FechaEmision>" + fecha + "</FechaEmision>"
                + "<Emisor><Nombre>Ferretería El Clavo S.A.</Nombre><Identificacion><Tipo>02</Tipo><Numero>3101777888</Numero>"
                + "</Identificacion></Emisor><ResumenFactura><TotalImpuesto>260.00</TotalImpuesto><TotalComprobante>2260.00"
                + "</TotalComprobante></ResumenFactura><InformacionReferencia><TipoDoc>01</TipoDoc><Numero>50615012500310177788800100001010000000300"
                + "112345678</Numero><FechaEmision>2025-01-15T09:00:00-06:00</FechaEmision><Codigo>01</Codigo><Razon>Devolución</Razon>"
                + "</InformacionReferencia></NotaCreditoElectronica>", StandardCharsets.UTF_8);
        TestSupport.onFx(() -> invoke(recepcion, "cargarXml", xml));
        assertEquals(fecha, labelText(recepcion, "lblFecha"));
        TestSupport.onFx(() -> invoke(recepcion, "onBtnEnviar"));
        waitFor(() -> ComprobanteRecepcionResource.recibidos().stream().anyMatch(r -> clave.equals(Comprobantes.campo(r, "clave"))));
        // The stored fechaComprobante of the received note equals the XML's own FechaEmision text.
        assertEquals(fecha, ComprobanteRecepcionResource.recibidos().stream().filter(r -> clave.equals(Comprobantes.campo(r, "clave")))
                .map(r -> Comprobantes.campo(r, "fechaComprobante")).findFirst().orElseThrow());
    }

    /** The supplier documents of the inbox in December; one accepted, one rejected, both leave the list. */
    @Test
    void aceptarYRechazarDelCorreo() {
        Object correo = TestSupport.load("/solridor/view/ComprobantesCorreoNoAceptadosView.fxml").getController();
        TestSupport.onFx(() -> {
            // The inbox search for a fixed December must list two not-yet-accepted documents.
            TestSupport.<ComboBox<YearMonth>>field(correo, "cbxMes").getSelectionModel().select(YearMonth.of(2026, 12));
            return invoke(correo, "onBtnBuscar", (Object) null);
        });
        waitForOnFx(() -> TestSupport.<TableView<?>>field(correo, "tvComprobantes").getItems().size() == 2);
        // The rows are copied first because processing takes them off the table.
        List<ComprobanteRecepcionDto> filas = TestSupport.onFx(() -> List.copyOf(TestSupport.<TableView<ComprobanteRecepcionDto>>field(correo, "tvComprobantes").getItems()));
        // true accepts and false rejects; afterwards the table is empty and the stored states are
        // "A" and "R", in row order.
        TestSupport.onFx(() -> invoke(correo, "procesarAccion", filas.get(0), true));
        TestSupport.onFx(() -> invoke(correo, "procesarAccion", filas.get(1), false));
        assertTrue(labelText(correo, "lblResumen").startsWith("Mostrando 0 comprobante(s) en Diciembre 2026"));
        assertEquals(List.of("A", "R"), filas.stream().map(f -> ComprobanteRecepcionResource.recibidos().stream()
                .filter(r -> f.getId().equals(Comprobantes.campo(r, "id"))).findFirst().orElseThrow())
                .map(r -> (String) Comprobantes.campo(r, "estado")).collect(Collectors.toList()));
    }

    /** November's accepted expenses, their summary and its mail; an empty range is refused. */
    @Test
    void gastosYSuResumen() {
        ComprobanteRecepcionService servicio = (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
        // Two received records are accepted first, so they are listed as expenses in the month
        // searched below.
        assertTrue(servicio.aceptarNoAceptado(3).getEstado());
        assertTrue(servicio.aceptarNoAceptado(4).getEstado());
        Object gastos = TestSupport.load("/solridor/view/GastosView.fxml").getController();
        waitForOnFx(() -> TestSupport.<ComboBox<?>>field(gastos, "cbxEmisor").getValue() != null);
        // A range with no documents must refuse the summary with a message.
        buscarGastos(gastos, LocalDate.of(2020, 1, 1), LocalDate.of(2020, 1, 31));
        TestSupport.onFx(() -> invoke(gastos, "onBtnGenerarResumen", (Object) null));
        assertTrue(TestSupport.lastMessage().contains("No existen comprobantes en para el rango de fechas indicado."));

        buscarGastos(gastos, LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 30));
        // Only the two accepted documents fall in the month; the summary reads the expense and tax
        // totals and then mails them.
        waitForOnFx(() -> TestSupport.<TableView<GastosTv>>field(gastos, "tv_facturas").getItems().size() == 2);
        String[] resumen = new String[1];
        TestSupport.ANSWERS.add(stage -> {
            resumen[0] = ((Label) stage.getScene().lookup("#lblGastos")).getText() + " " + ((Label) stage.getScene().lookup("#lblImpuesto")).getText();
            TestSupport.press(stage, "Enviar por correo");
        });
        TestSupport.ANSWERS.add(stage -> correo(stage, "gastos@solridor.cr"));
        TestSupport.onFx(() -> invoke(gastos, "onBtnGenerarResumen", (Object) null));
        // Those two documents come to 96050 in expenses and 11050 in tax.
        assertEquals("96,050.00 11,050.00", resumen[0]);
        assertTrue(leer(esperarCorreo("gastos@solridor.cr")).contains("Total de gastos: 96050.00"));
    }

    /**
     * Sets the range and searches, then waits until the controller's comprobantes field is set,
     * which marks the search as done.
     */
    private void buscarGastos(Object gastos, LocalDate desde, LocalDate hasta) {
        TestSupport.onFx(() -> {
            TestSupport.<DatePicker>field(gastos, "dpFechaIni").setValue(desde);
            TestSupport.<DatePicker>field(gastos, "dpFechaFin").setValue(hasta);
            return invoke(gastos, "onBtnBuscar", (Object) null);
        });
        waitForOnFx(() -> field(gastos, "comprobantes") != null);
    }

    /** A sale document posted to Comprobante/comprobanteElectronico through the program's service (tipo 02/03 reference {@code origen}). */
    private static ComprobanteElectronicoDto emitir(String tipo, double neto, LocalDateTime fecha, ComprobanteElectronicoDto origen) {
        // Amounts use five decimals: neto 10000 gives base 10000.00000, tax 1300.00000 and total
        // 11300.00000. setScale(5) has no rounding mode, so base × 0.13 must be exact at five
        // places, which holds for whole amounts.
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
        // The receptor comes from the first entry of Db's receptores.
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
        // Notes ("02", "03") pass the document they refer to; its type and clave become the
        // reference, with code "01".
        if (origen != null) {
            comp.setTipoDocReferencia(origen.getTipoCom());
            comp.setNumeroDocReferencia(origen.getClave());
            comp.setCodigoReferencia("01");
        }
        // The service must accept the document; the last entry of Db's comprobantes is then taken
        // as the one just saved.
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
        // The activity combo fills after loading, so the search waits until it has items.
        waitForOnFx(() -> !TestSupport.<ComboBox<?>>field(c, "cbxActividad").getItems().isEmpty());
        TestSupport.onFx(() -> {
            TestSupport.<DatePicker>field(c, "dpFechaIni").setValue(dia);
            TestSupport.<DatePicker>field(c, "dpFechaFin").setValue(dia);
            return invoke(c, "onBtnBuscar", (Object) null);
        });
        // The day must already hold at least one issued document, or this condition never becomes
        // true.
        waitForOnFx(() -> !tabla(c).getItems().isEmpty());
        return c;
    }

    private TableView<FacturasTv> tabla(Object facturas) {
        return field(facturas, "tv_facturas");
    }

    private void seleccionar(Object facturas, String consecutivo) {
        TestSupport.onFx(() -> {
            TableView<FacturasTv> t = tabla(facturas);
            // Selects the row whose codigo is the consecutivo; orElseThrow fails the test when it
            // is not listed.
            t.getSelectionModel().select(t.getItems().stream().filter(f -> consecutivo.equals(f.codigo.get())).findFirst().orElseThrow());
            return null;
        });
    }

    private String fila(Object facturas, String consecutivo) {
        // Gives "" when the row is absent, so a waitFor on it keeps polling instead of failing.
        return TestSupport.onFx(() -> tabla(facturas).getItems().stream().filter(f -> consecutivo.equals(f.codigo.get()))
                .map(f -> f.estado.get()).findFirst().orElse(""));
    }

    /**
     * Answers the observation window by writing the reason and pressing Aceptar.
     */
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
        // A one-element array is used because the lambda can't assign a local; it keeps the match
        // from the last poll.
        ComprobanteElectronicoDto[] nota = new ComprobanteElectronicoDto[1];
        // Takes the first comprobante of the given tipo whose numeroDocReferencia is the clave.
        waitFor(() -> (nota[0] = Db.list("comprobantes", ComprobanteElectronicoDto.class).stream()
                .filter(c -> tipo.equals(c.getTipoCom()) && clave.equals(Comprobantes.campo(c, "numeroDocReferencia"))).findFirst()
                .orElse(null)) != null);
        return nota[0];
    }

    /** The message of this run sent to {@code para} (the outbox folders are named by the time they were written). */
    private static Path esperarCorreo(String para) {
        Path[] encontrado = new Path[1];
        waitFor(() -> {
            try (Stream<Path> dirs = Files.list(Mail.outbox())) {
                // Each outbox folder name starts with a millisecond time before "-", and only
                // folders from this run are read. The message must begin with the exact To line;
                // the line break stops one address from matching a longer one.
                encontrado[0] = dirs.filter(d -> Long.parseLong(d.getFileName().toString().split("-")[0]) >= INICIO)
                        .filter(d -> leer(d).startsWith("To: " + para + "\n")).findFirst().orElse(null);
            } catch (IOException ex) {
                // A listing error counts as "not found yet", so polling goes on.
                return false;
            }
            return encontrado[0] != null;
        });
        return encontrado[0];
    }

    private static String leer(Path dir) {
        try {
            // A missing message file reads as "", which matches no To line.
            return Files.readString(dir.resolve("message.txt"));
        } catch (IOException ex) {
            return "";
        }
    }

    private String estadoTarjeta(ComprobanteHaciendaViewController hacienda, String clave) {
        // Finds the card whose clave label is the clave and returns its Hacienda label, or "" when
        // no card has it.
        return TestSupport.onFx(() -> TestSupport.<VBox>field(hacienda, "vboxComprobantes").getChildren().stream()
                .filter(n -> clave.equals(TestSupport.<Label>field(n, "lblClave").getText())).map(n -> TestSupport.<Label>field(n, "lblHacienda").getText())
                .findFirst().orElse(""));
    }
}
