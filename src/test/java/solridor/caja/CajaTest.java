/*
 * Drives one cash box of a dedicated sucursal through its life in a fixed order. The box is opened
 * through the real view, then movements and sales are added and it is closed with a physical
 * count. The tests then check the stored closing, the daily and monthly reports and the read-only
 * views. Later tests depend on earlier ones: tests 2 to 4 use the box opened by test 1, and the
 * monthly close sums the daily closings of tests 4 and 5. Dialogs are answered by handlers queued
 * on TestSupport.ANSWERS before the action that opens them, in the order the windows open; values
 * read inside those handlers go to VISTO and are asserted afterwards.
 */
package solridor.caja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.input;
import static solridor.TestSupport.invoke;
import static solridor.TestSupport.notifications;
import static solridor.TestSupport.text;
import static solridor.TestSupport.waitForOnFx;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import solridor.TestSupport;
import solridor.controller.CerrarCajaViewController;
import solridor.controller.CrearCajaViewController;
import solridor.controller.MovimientosCajaViewController;
import solridor.model.CajaDto;
import solridor.model.CierreCajaDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.GlobalApp;
import solridor.model.MesDto;
import solridor.model.MovimientoCajaDto;
import solridor.model.MovimientoCreditoDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.CajasService;
import solridor.service.MovimientoCajaService;
import solridor.stub.Db;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

/** Open the box, cash movements, close with the physical count, browse, monthly close (in a sucursal of its own). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CajaTest {

    /**
     * Formats expected amounts for comparison with view labels: grouped thousands, two decimals
     * and a " CRC" suffix.
     */
    static final DecimalFormat CRC = new DecimalFormat("#,##0.00 CRC");
    /**
     * Written by the dialog handlers and read by the asserts once the dialog is done; it is a
     * concurrent map because writer and reader may be on different threads.
     */
    static final Map<String, String> VISTO = new ConcurrentHashMap<>();
    static CajasService cajas;
    static Integer idSucursal;
    /**
     * Set by the closing test from the closed box.
     */
    static Integer idCierre;

    @BeforeAll
    static void inicio() {
        System.setProperty("java.awt.headless", "true");   // no Desktop.open of the PDFs (it hangs under Xvfb)
        TestSupport.loginAdmin();
        // A sucursal of its own keeps the one-open-box rule and the month totals free of boxes
        // opened elsewhere; code that reads GlobalApp.idSucursal then works on it.
        idSucursal = TestSupport.branch("Sucursal de pruebas de caja").getId();
        GlobalApp.idSucursal = idSucursal;
        GlobalApp.vBoxNotificaciones = TestSupport.onFx(VBox::new);
        cajas = (CajasService) AppContext.getInstance().get("CajasService");
    }

    @Test
    @Order(1)
    void abrirCaja() {
        FuncionesGenerales funciones = new FuncionesGenerales();
        // Precondition: no box is open yet in the new sucursal.
        assertFalse(funciones.isCajaAbierta());
        TestSupport.ANSWERS.add(stage -> {
            TextInputControl monto = input(stage.getScene().getRoot(), "txtMontoApertura");
            monto.setText("10000");
            // A non-numeric amount is tried; the field is expected to keep the earlier "10000", as
            // asserted after the dialog.
            monto.setText("10000x");
            VISTO.put("monto", monto.getText());
            input(stage.getScene().getRoot(), "txtObservaciones").setText("Apertura del día");
            TestSupport.press(stage, "Abrir caja");
        });
        // The view receives the sucursal's last box before it is shown.
        modal("/solridor/view/CrearCajaView.fxml", c -> ((CrearCajaViewController) c).setUltimaCaja(funciones.getUltimaCaja()));

        assertEquals("10000", VISTO.get("monto"), "the screen refuses an amount that isn't a number");
        assertTrue(notifications().contains("Caja abierta correctamente."));
        CajaDto caja = funciones.getUltimaCaja();
        assertEquals("A", caja.getEstado());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 10000 and 10000.00 would differ; every amount check here relies on this.
        assertEquals(0, new BigDecimal("10000").compareTo(caja.getMontoApertura()));
        // The opening user is the one logged in by loginAdmin.
        assertEquals("amora", caja.getUsuarioApertura());
    }

    @Test
    @Order(2)
    void unaSolaCajaAbiertaPorSucursal() {
        assertTrue(new FuncionesGenerales().isCajaAbierta());
        // A second box for the same sucursal with estado "A" must be refused while the first one
        // is open.
        CajaDto otra = new CajaDto();
        otra.setEstado("A");
        otra.setSucursal(new SucursalEmisorDto(idSucursal));
        otra.setMontoApertura(BigDecimal.ONE);
        otra.setMontoCierre(BigDecimal.ZERO);
        Respuesta respuesta = cajas.save(otra, "A");
        assertFalse(respuesta.getEstado());
        assertEquals("Ya existe una caja abierta, debe cerrar la caja actual para continuar.", respuesta.getMensaje());
    }

    @Test
    @Order(3)
    void movimientosDeCaja() {
        FXMLLoader loader = TestSupport.load("/solridor/view/MovimientosCajaView.fxml");
        MovimientosCajaViewController controller = loader.getController();
        TableView<?> tabla = (TableView<?>) ((Parent) loader.getRoot()).lookup("#tv_movimientos");
        // Each row is {tipo, monto, detalle}: a withdrawal "R" of 2000, other income "I" of 500
        // and an expense "E" of 300. These amounts feed the closing and monthly totals later.
        String[][] movimientos = {{"R", "2000", "Retiro a bóveda"}, {"I", "500", "Venta de cartón"}, {"E", "300", "Limpieza"}};
        for (String[] mov : movimientos) {
            // The handler is queued before the button action because it answers the form window
            // that action opens.
            TestSupport.ANSWERS.add(stage -> {
                input(stage.getScene().getRoot(), "txtMonto").setText(mov[1]);
                input(stage.getScene().getRoot(), "txtObservaciones").setText(mov[2]);
                TestSupport.press(stage, "Guardar");
            });
            TestSupport.onFx(() -> {
                // The type is set on the controller before each create, so the form saves that
                // kind of movement.
                controller.setTipoMovimiento(mov[0]);
                return invoke(controller, "onBtnCrearMovimiento");
            });
        }
        // After the loop the table holds one row, and the notification checked is the expense's,
        // the last movement saved.
        waitForOnFx(() -> tabla.getItems().size() == 1);
        assertTrue(notifications().contains("El egreso se guardó satisfactoriamente."));

        MovimientoCajaService service = (MovimientoCajaService) AppContext.getInstance().get("MovimientoCajaService");
        String hoy = java.time.LocalDate.now().toString();
        // Filtering by this sucursal, today only and tipo "R" must give just the 2000 withdrawal.
        List<MovimientoCajaDto> retiros = (List<MovimientoCajaDto>) service.getMovimientosCajaFiltro(idSucursal, hoy, hoy, "R")
                .getResultado(ESTADO.OK.VALUE());
        assertEquals(1, retiros.size());
        assertEquals("Retiro a bóveda", retiros.get(0).getDetalle());
        assertEquals(0, new BigDecimal("2000").compareTo(retiros.get(0).getMonto()));
    }

    @Test
    @Order(4)
    void cerrarCajaConConteoFisico() throws Exception {
        Integer idCaja = new FuncionesGenerales().getUltimaCaja().getId();
        // Two sales are tied to the open box. Tipo "04" is paid 3000 in cash; tipo "01" is paid
        // 1500 by card and 700 by bank, so the sales come to 5200.
        venta(idCaja, "04", "01", "3000", "0", "0");
        venta(idCaja, "01", "01", "0", "1500", "700");
        // Three windows are answered in order: the close view (choose physical count, then close),
        // then the count form, then a final confirmation.
        TestSupport.ANSWERS.add(stage -> {
            TestSupport.press(stage, "Conteo físico");
            TestSupport.press(stage, "Cerrar caja");
        });
        TestSupport.ANSWERS.add(stage -> {
            // 10 000 + 2 000 + 1 000 + 500 + 100 + 50 = 13 650 counted
            for (String id : new String[]{"txtCan10m", "txtCan2m", "txtCan1m", "txtCan500", "txtCan100", "txtCan50"}) {
                input(stage.getScene().getRoot(), id).setText("1");
            }
            TestSupport.press(stage, "Aceptar");
        });
        TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Aceptar"));
        modal("/solridor/view/CerrarCajaView.fxml", c -> ((CerrarCajaViewController) c).setCierreCajaDto(null, null));

        assertTrue(notifications().contains("Caja cerrada correctamente."));
        CajaDto caja = new FuncionesGenerales().getUltimaCaja();
        assertEquals("C", caja.getEstado());
        // The closing amount is the counted 13650, not the system total.
        assertEquals(0, new BigDecimal("13650").compareTo(caja.getMontoCierre()));
        idCierre = caja.getIdCierre();
        // The stored closing is read back through the id the closed box carries.
        CierreCajaDto cierre = (CierreCajaDto) cajas.getCierreById(idCierre).getResultado(ESTADO.OK.VALUE());
        // system total = opening 10 000 + sales 5 200 + other income 500 - withdrawals 2 000 (expenses are not cash)
        assertEquals(0, new BigDecimal("13700").compareTo(cierre.getTotalSistema()));
        // The difference is counted minus system: 13650 − 13700 = −50. The split of 3000 cash and
        // 700 bank, the 300 expense and the single withdrawal are stored too.
        assertEquals(0, new BigDecimal("-50").compareTo(cierre.getDiferencia()));
        assertEquals(0, new BigDecimal("3000").compareTo(cierre.getVentasEfectivo()));
        assertEquals(0, new BigDecimal("700").compareTo(cierre.getVentasBanco()));
        assertEquals(0, new BigDecimal("300").compareTo(cierre.getGastos()));
        assertEquals(1, cierre.getCanRetiros());

        // The day report is filled for this closing and the current empresa; its text must name
        // the sucursal and show the totals.
        JasperPrint reporte = (JasperPrint) cajas.getReporteCierreDia(idCierre, GlobalApp.idEmpresa).getResultado(ESTADO.OK.VALUE());
        String texto = text(reporte);
        assertTrue(texto.contains("Sucursal de pruebas de caja"));
        // (?s) lets .* cross line breaks, so the pattern only requires the system total to appear
        // before the difference, each followed by its formatted amount.
        assertTrue(texto.matches("(?s).*Total del sistema\\s+13700\\.00 CRC.*Diferencia\\s+-50\\.00 CRC.*"));
        // ISO-8859-1 maps every byte to one char, so the exported bytes can be checked for the PDF
        // header.
        assertTrue(new String(JasperExportManager.exportReportToPdf(reporte), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    @Order(5)
    void losTotalesCuentanSoloElDineroDeLaCaja() {
        // A second box is opened straight through the service, with the counted 13650 as its
        // opening, so its sales stay apart from the first box's.
        CajaDto caja = new CajaDto();
        caja.setEstado("A");
        caja.setSucursal(new SucursalEmisorDto(idSucursal));
        caja.setMontoApertura(new BigDecimal("13650"));
        caja.setMontoCierre(BigDecimal.ZERO);
        Integer idCaja = ((CajaDto) cajas.save(caja, "A").getResultado(ESTADO.OK.VALUE())).getId();
        venta(idCaja, "01", "01", "1000", "0", "0");
        venta(idCaja, "01", "02", "4000", "0", "0");           // on credit: no money in the box
        venta(idCaja, "03", "01", "200", "0", "0");            // credit note: money given back
        // venta returns the object it already added to Db, so marking it a draft afterwards still
        // affects the stored sale and keeps its 900 out of the totals.
        venta(idCaja, "01", "01", "900", "0", "0").setBorrador("S");
        // A credit payment ("A") of 600 by card, tied to this box, is expected to show up as card
        // sales.
        MovimientoCreditoDto abono = new MovimientoCreditoDto();
        abono.setTipo("A");
        abono.setIdCaja(idCaja);
        abono.setMontoEfectivo(BigDecimal.ZERO);
        abono.setMontoTarjeta(new BigDecimal("600"));
        abono.setMontoTransferencia(BigDecimal.ZERO);
        Db.list("movimientosCredito", MovimientoCreditoDto.class).add(abono);

        CierreCajaDto cierre = (CierreCajaDto) cajas.getReporteCierre(idCaja).getResultado(ESTADO.OK.VALUE());
        // Cash is 800 = 1000 − 200 given back by the credit note; the 4000 credit sale and the 900
        // draft do not count. The total is 1400 = 800 cash + 600 card, and a new box has no
        // withdrawals.
        assertEquals(0, new BigDecimal("800").compareTo(cierre.getVentasEfectivo()));
        assertEquals(0, new BigDecimal("600").compareTo(cierre.getVentasTarjeta()));
        assertEquals(0, new BigDecimal("1400").compareTo(cierre.getTotalVentas()));
        assertEquals(0, cierre.getCanRetiros());

        cierre.setIdCaja(idCaja);
        cierre.setTipo("C");
        cierre.setUsuario("Ana Mora");
        cierre.setFecha(LocalDateTime.now());
        cierre.setFechaFin(LocalDateTime.now());
        // 15050 = opening 13650 + 1400 of sales; counted equals system, so the difference is zero.
        cierre.setTotalSistema(new BigDecimal("15050"));
        cierre.setTotalFisico(new BigDecimal("15050"));
        cierre.setDiferencia(BigDecimal.ZERO);
        assertTrue(cajas.saveCierre(cierre).getEstado());
        // Saving the same closing a second time is refused because the box is already closed.
        Respuesta otraVez = cajas.saveCierre(cierre);
        assertFalse(otraVez.getEstado());
        assertEquals("La caja ya está cerrada.", otraVez.getMensaje());
    }

    @Test
    @Order(6)
    void verCajasYSusCierres() {
        FXMLLoader loader = TestSupport.load("/solridor/view/CajasView.fxml");
        TableView<?> tabla = (TableView<?>) ((Parent) loader.getRoot()).lookup("#tv_cajas");
        ComboBox<?> sucursal = (ComboBox<?>) ((Parent) loader.getRoot()).lookup("#cbxSucursal");
        // The search waits until the sucursal combo has a value, which the view sets by itself
        // after loading.
        waitForOnFx(() -> sucursal.getValue() != null);
        TestSupport.onFx(() -> invoke(loader.getController(), "onBtnBuscar"));
        // Two boxes are listed: the one closed with the count and the one closed through the
        // service.
        waitForOnFx(() -> tabla.getItems().size() == 2);
        TestSupport.ANSWERS.add(stage -> {
            // This handler only reads the box window's labels: the counted box must show 13700 as
            // system total and a disabled close button.
            VISTO.put("sistema", ((Label) stage.getScene().lookup("#lblTotalSistema")).getText());
            VISTO.put("cerrarDeshabilitado", String.valueOf(stage.getScene().lookup("#btnCerrarCaja").isDisabled()));
        });
        TestSupport.onFx(() -> {
            tabla.getSelectionModel().select(1);    // newest first: the box closed with the count
            return invoke(loader.getController(), "onBtnVerCaja");
        });
        assertEquals(CRC.format(13700), VISTO.get("sistema"));
        assertEquals("true", VISTO.get("cerrarDeshabilitado"));
    }

    @Test
    @Order(7)
    void cierreDeMesSumaLosCierresDelMes() {
        // Generate runs first so the labels hold the month's totals; the sales label is then read
        // and the closing saved, and the next handler confirms.
        TestSupport.ANSWERS.add(stage -> {
            TestSupport.press(stage, "Generar");
            VISTO.put("ventasMes", ((Label) stage.getScene().lookup("#lblTotalVentas")).getText());
            TestSupport.press(stage, "Guardar cierre");
        });
        TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Aceptar"));
        modal("/solridor/view/CerrarCajaMesView.fxml", c -> { });
        assertEquals(CRC.format(6600), VISTO.get("ventasMes"));

        // Exactly one monthly closing exists for the sucursal after saving.
        List<CierreCajaDto> meses = (List<CierreCajaDto>) cajas.getCierresMes(idSucursal).getResultado(ESTADO.OK.VALUE());
        assertEquals(1, meses.size());
        CierreCajaDto mes = meses.get(0);
        assertEquals(0, new BigDecimal("6600").compareTo(mes.getTotalVentas()));      // 5 200 + 1 400
        // Withdrawals, other income and expenses all come from the first box; the second box had
        // none.
        assertEquals(0, new BigDecimal("2000").compareTo(mes.getRetiros()));
        assertEquals(0, new BigDecimal("500").compareTo(mes.getOtrosIngresos()));
        assertEquals(0, new BigDecimal("300").compareTo(mes.getGastos()));
        assertEquals(0, new BigDecimal("4800").compareTo(mes.getDiferencia()));     // (6 600 + 500) - (300 + 2 000)
        String texto = text((JasperPrint) cajas.getReporteCierreMes(mes.getId(), GlobalApp.idEmpresa).getResultado(ESTADO.OK.VALUE()));
        // The month report must show the total and then list each daily closing's sales, 5200
        // before 1400.
        assertTrue(texto.matches("(?s).*Total de ventas\\s+6600\\.00 CRC.*Cierres diarios del mes:.*ventas\\s+5200\\.00.*ventas\\s+1400\\.00.*"));

        FXMLLoader lista = TestSupport.load("/solridor/view/CierresMesView.fxml");
        TableView<?> tabla = (TableView<?>) ((Parent) lista.getRoot()).lookup("#tv_cierres");
        waitForOnFx(() -> tabla.getItems().size() == 1);
        // A saved monthly closing opened from the list must have its save button disabled.
        TestSupport.ANSWERS.add(stage -> VISTO.put("guardarDeshabilitado", String.valueOf(stage.getScene().lookup("#btnGuardar").isDisabled())));
        TestSupport.onFx(() -> {
            tabla.getSelectionModel().select(0);
            return invoke(lista.getController(), "onBtnVerCierre");
        });
        assertEquals("true", VISTO.get("guardarDeshabilitado"));
    }

    @Test
    @Order(8)
    void otroMesNoGuardaLosTotalesDelGenerado() {
        // This is the month after the current one, wrapping around: month 12 gives 1, month 5
        // gives 6.
        int otroMes = java.time.LocalDate.now().getMonthValue() % 12 + 1;
        TestSupport.ANSWERS.add(stage -> {
            // Totals are generated for the current month, then another month is picked before
            // saving; the closing saved for that other month must not carry the generated sales.
            TestSupport.press(stage, "Generar");
            ComboBox<MesDto> mes = (ComboBox<MesDto>) stage.getScene().lookup("#cbxMes");
            mes.getSelectionModel().select(mes.getItems().stream().filter(m -> m.getNumero() == otroMes).findFirst().get());
            TestSupport.press(stage, "Guardar cierre");
        });
        TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Aceptar"));
        modal("/solridor/view/CerrarCajaMesView.fxml", c -> { });

        // Picks the closing whose fecha falls in the other month; get() fails the test if none was
        // saved.
        CierreCajaDto otro = ((List<CierreCajaDto>) cajas.getCierresMes(idSucursal).getResultado(ESTADO.OK.VALUE())).stream()
                .filter(c -> c.getFecha().getMonthValue() == otroMes).findFirst().get();
        assertTrue(otro.getTotalVentas() == null || otro.getTotalVentas().signum() == 0, "ventas del otro mes: " + otro.getTotalVentas());
    }

    // ---- helpers ----

    static ComprobanteElectronicoDto venta(Integer idCaja, String tipo, String condicion, String efectivo, String tarjeta, String banco) {
        // Builds a sale with a fresh id and appends it to Db's comprobantes directly, without
        // going through a service.
        ComprobanteElectronicoDto venta = new ComprobanteElectronicoDto();
        venta.setId(Db.nextId("comprobantes"));
        venta.setTipoCom(tipo);
        venta.setCondicionVenta(condicion);
        venta.setIdCaja(idCaja);
        venta.setBorrador("N");
        venta.setFechaEmision(LocalDateTime.now());
        venta.setMontoEfectivo(new BigDecimal(efectivo));
        venta.setMontoTarjeta(new BigDecimal(tarjeta));
        venta.setMontoTransferencia(new BigDecimal(banco));
        Db.list("comprobantes", ComprobanteElectronicoDto.class).add(venta);
        return venta;
    }

    /** Loads a view and shows it as a modal the way the menu does (FuncionesGenerales.showView); ANSWERS drive it. */
    static void modal(String vista, java.util.function.Consumer<Object> preparar) {
        FXMLLoader loader = TestSupport.load(vista);
        TestSupport.onFx(() -> {
            preparar.accept(loader.getController());
            // Runs on the FX thread; the controller is prepared before the view is shown, so its
            // values are in place when the dialog opens.
            FuncionesGenerales.showView(loader.getRoot());
            return null;
        });
    }
}
