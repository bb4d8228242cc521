/*
 * Sets up customers, collaborators, products and sales directly in the Db stub, then drives
 * MovCreditoView and ReporteColaboradoresView by invoking their controller handlers on the FX
 * thread. Each test waits until the tables are re-enabled with the expected row count before
 * reading them. Dialogs that open during a handler are answered by lambdas queued in
 * TestSupport.ANSWERS beforehand. All tests share the admin login, the fresh notifications box and
 * the test branch set up in inicio. Credit balances follow each sale, payment and return, while
 * commissions are summed per collaborator from line totals and percentages.
 */
package solridor.credito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.invoke;
import static solridor.TestSupport.notifications;
import static solridor.TestSupport.text;
import static solridor.TestSupport.waitForOnFx;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.model.CajaDto;
import solridor.model.ColaboradorDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleVentasColaboradorTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.MovimientoCreditoTv;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalDto;
import solridor.service.CajasService;
import solridor.service.ColaboradoresService;
import solridor.service.MovimientoCreditoService;
import solridor.stub.Comprobantes;
import solridor.stub.Db;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.Respuesta;

/** Customer credit (balance, payments, returns) and the collaborator commission report with its PDF. */
class CreditoComisionesTest {

    /**
     * Turns amounts into the text the balance and total labels show; with the default locale,
     * 10000 becomes ten thousand with two decimals.
     */
    static final DecimalFormat MONTO = new DecimalFormat("#,##0.00");
    /**
     * Set once in inicio; movimientos reads customer movements through it.
     */
    static MovimientoCreditoService creditos;

    @BeforeAll
    static void inicio() {
        TestSupport.loginAdmin();
        // The notifications box is created on the FX thread and stored in GlobalApp before any
        // view is loaded.
        GlobalApp.vBoxNotificaciones = TestSupport.onFx(VBox::new);
        // Every sale built by venta and every cash box opened belongs to this branch.
        GlobalApp.idSucursal = TestSupport.branch("Sucursal de pruebas de crédito").getId();
        creditos = (MovimientoCreditoService) AppContext.getInstance().get("MovimientoCreditoService");
    }

    @Test
    void creditoAbonoYDevolucion() throws Exception {
        // A copy of the first product, with a new id and 5 in stock, lets the return be checked as
        // stock going from 5 to 6 without touching the original product.
        ProductoServicioDto producto = Db.copy(Db.list("productos", ProductoServicioDto.class).get(0), ProductoServicioDto.class);
        producto.setId(Db.nextId("productos"));
        producto.setDescripcion("Taladro de prueba crédito");
        producto.setExistencia(new BigDecimal(5));
        Db.list("productos", ProductoServicioDto.class).add(producto);
        ReceptorDto ana = cliente("Ana Crédito Prueba");
        ReceptorDto beto = cliente("Beto Crédito Prueba");
        // Ana owes 10000 from one credit sale, condition "02". Beto owes 3000 + 1500 = 4500 across
        // two lines.
        Comprobantes.registrarCredito(venta(ana, LocalDateTime.now().minusDays(2), "02", linea("Taladro", "10000", null, producto)));
        Comprobantes.registrarCredito(venta(beto, LocalDateTime.now().minusDays(1), "02",
                linea("Taladro", "3000", null, producto), linea("Taladro", "1500", null, producto)));

        FXMLLoader loader = TestSupport.load("/solridor/view/MovCreditoView.fxml");
        Parent root = loader.getRoot();
        ComboBox<ReceptorDto> combo = TestSupport.onFx(() -> (ComboBox<ReceptorDto>) root.lookup("#cbxCliente"));
        TableView<MovimientoCreditoTv> tabla = TestSupport.onFx(() -> (TableView<MovimientoCreditoTv>) root.lookup("#tv_movimientos"));
        Label saldo = TestSupport.onFx(() -> (Label) root.lookup("#lblSaldo"));
        Stage ventana = TestSupport.show(root);
        // The combo fills in asynchronously; choosing before it is loaded and enabled would find
        // no customer.
        waitForOnFx(() -> !combo.getItems().isEmpty() && !combo.isDisabled() && !tabla.isDisabled());
        elegir(combo, ana, tabla, 1);
        assertEquals(MONTO.format(10000), saldo.getText());

        // no open cash box while the company requires one
        abonar(loader, "4000");
        assertTrue(notifications().contains("No existe ninguna caja abierta para registrtar el movimiento."));
        TestSupport.openCashBox(0, null, null);
        CajasService cajas = (CajasService) AppContext.getInstance().get("CajasService");

        // 3000 in cash plus 1000 by card makes 4000, so Ana's balance drops from 10000 to 6000.
        // The new payment is row 0, ahead of the sale.
        abonar(loader, "3000", "1000");
        waitForOnFx(() -> tabla.getItems().size() == 2 && !tabla.isDisabled());
        assertTrue(notifications().contains("Abono aplicado correctamente."));
        assertEquals(MONTO.format(6000), saldo.getText());
        assertEquals("Abono", tabla.getItems().get(0).getTipo().get());
        MovimientoCreditoDto abono = movimientos(ana).get(0);
        // compareTo ignores scale, so 1000 matches a stored 1000.00, which equals would not.
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) Comprobantes.campo(abono, "montoTarjeta")));
        // The payment must point to the last cash box of the test branch, the one openCashBox just
        // opened.
        assertEquals(((CajaDto) cajas.getUltimaCaja(GlobalApp.idSucursal).getResultado(ESTADO.OK.VALUE())).getId(),
                Comprobantes.campo(abono, "idCaja"));

        // a payment above the balance is refused
        abonar(loader, "7000");
        // 7000 is above the 6000 balance. No movement is added, so the count stays at 2 and the
        // balance at 6000.
        waitForOnFx(() -> !tabla.isDisabled());
        assertTrue(notifications().contains("Error al aplicar el abono, intente mas tarde."));
        assertEquals(2, movimientos(ana).size());
        assertEquals(MONTO.format(6000), saldo.getText());

        // return of Beto's 1 500 line: the sale is marked, the balance drops to 3 000 and the product is back in stock
        elegir(combo, beto, tabla, 2);
        assertEquals(MONTO.format(4500), saldo.getText());
        // Answers the confirmation dialog that onBtnDevolucion opens.
        TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Aceptar"));
        TestSupport.onFx(() -> {
            // The row is picked by its amount, so it is the 1500 line of Beto's sale that is
            // returned.
            tabla.getSelectionModel().select(tabla.getItems().stream().filter(t -> t.getTotalMovimiento() == 1500).findFirst().get());
            return invoke(loader.getController(), "onBtnDevolucion");
        });
        assertTrue(notifications().contains("Devolución aplicada correctamente."));
        List<MovimientoCreditoDto> filas = movimientos(beto);
        // Row 0 is the new return with a running balance of 4500 − 1500 = 3000. Row 1 is marked as
        // returned.
        assertEquals("D", filas.get(0).getTipo());
        assertEquals(0, new BigDecimal(3000).compareTo(filas.get(0).getSaldo()));
        assertEquals("S", filas.get(1).getDevuelto());
        assertEquals(0, new BigDecimal(6).compareTo(producto.getExistencia()));

        // the same sale can't be returned twice
        TestSupport.onFx(() -> invoke(loader.getController(), "onCbxClienteChanged"));
        waitForOnFx(() -> tabla.getItems().size() == 3 && !tabla.isDisabled());
        TestSupport.onFx(() -> {
            tabla.getSelectionModel().select(tabla.getItems().stream().filter(t -> "Devuelto".equals(t.getEstado().get())).findFirst().get());
            return invoke(loader.getController(), "onBtnDevolucion");
        });
        assertTrue(notifications().contains("La venta seleccionada ya fue devuelta anteriormente."));
        assertEquals(MONTO.format(3000), saldo.getText());
        TestSupport.onFx(() -> {
            ventana.close();
            return null;
        });
    }

    /** A payment of exactly the balance with céntimos (1 000.10) pays it off. */
    @Test
    void abonoSaldaUnSaldoConDecimales() throws Exception {
        ReceptorDto carla = cliente("Carla Crédito Decimales");
        // Carla's only sale is 1000.10, on credit, with no product attached.
        Comprobantes.registrarCredito(venta(carla, LocalDateTime.now().minusDays(1), "02", linea("Brocas", "1000.10", null, null)));
        TestSupport.openCashBox(0, null, null);
        FXMLLoader loader = TestSupport.load("/solridor/view/MovCreditoView.fxml");
        Parent root = loader.getRoot();
        ComboBox<ReceptorDto> combo = TestSupport.onFx(() -> (ComboBox<ReceptorDto>) root.lookup("#cbxCliente"));
        TableView<MovimientoCreditoTv> tabla = TestSupport.onFx(() -> (TableView<MovimientoCreditoTv>) root.lookup("#tv_movimientos"));
        Stage ventana = TestSupport.show(root);
        waitForOnFx(() -> !combo.getItems().isEmpty() && !combo.isDisabled() && !tabla.isDisabled());
        elegir(combo, carla, tabla, 1);

        // "1000.1" has one decimal place fewer than the balance but the same value, so the balance
        // must come out exactly zero.
        abonar(loader, "1000.1");
        waitForOnFx(() -> !tabla.isDisabled());
        List<String> avisos = notifications();
        // Only the last notification is checked, so an earlier success message from another test
        // can't make this pass.
        assertEquals("Abono aplicado correctamente.", avisos.get(avisos.size() - 1));
        assertEquals(MONTO.format(0), TestSupport.onFx(() -> ((Label) root.lookup("#lblSaldo")).getText()));
        // compareTo accepts zero at any scale, such as 0.00.
        assertEquals(0, BigDecimal.ZERO.compareTo(movimientos(carla).get(0).getSaldo()));
        TestSupport.onFx(() -> {
            ventana.close();
            return null;
        });
    }

    @Test
    void reporteDeComisiones() throws Exception {
        // Luis gets 10 % and Sara 5 %.
        ColaboradorDto luis = colaborador("Luis Comisión Prueba", 10);
        ColaboradorDto sara = colaborador("Sara Comisión Prueba", 5);
        ReceptorDto cliente = cliente("Cliente Comisiones Prueba");
        // In range: Luis 5000 and 3000, the second sale with no customer, and Sara 2000. Two
        // months back (9000) and the reversed sale from today (4000) must not count.
        guardar(venta(cliente, LocalDateTime.now().minusDays(2), "01", linea("Instalación", "5000", luis, null), linea("Cable", "2000", sara, null)));
        guardar(venta(null, LocalDateTime.now().minusDays(1), "01", linea("Mantenimiento", "3000", luis, null)));
        guardar(venta(cliente, LocalDateTime.now().minusMonths(2), "01", linea("Fuera de rango", "9000", luis, null)));
        // guardar returns the same object it stored, so marking it reversed here changes the sale
        // held in Db.
        guardar(venta(cliente, LocalDateTime.now(), "01", linea("Anulada", "4000", luis, null))).setReversadoTotal("S");

        FXMLLoader loader = TestSupport.load("/solridor/view/ReporteColaboradoresView.fxml");
        Parent root = loader.getRoot();
        ComboBox<ColaboradorDto> combo = TestSupport.onFx(() -> (ComboBox<ColaboradorDto>) root.lookup("#cbxColaborador"));
        TableView<DetalleVentasColaboradorTv> tabla = TestSupport.onFx(() -> (TableView<DetalleVentasColaboradorTv>) root.lookup("#tv_detalle"));
        Label total = TestSupport.onFx(() -> (Label) root.lookup("#lblTotal"));

        // Asking to see an invoice with no row selected only raises a notice.
        TestSupport.onFx(() -> invoke(loader.getController(), "onBtnVerFactura"));
        assertTrue(notifications().contains("Debe de seleccionar una factura para continuar."));

        // Sara: 2000 × 5 % = 100 from one row. Luis: 5000 × 10 % + 3000 × 10 % = 800 from two
        // rows, with the customer-less sale shown as "Cliente contado".
        buscar(loader, combo, tabla, sara, 1);
        assertEquals(MONTO.format(100), total.getText());
        buscar(loader, combo, tabla, luis, 2);
        assertEquals(MONTO.format(800), total.getText());
        DetalleVentasColaboradorTv instalacion = tabla.getItems().get(0);
        assertEquals("Instalación", instalacion.getDetalle());
        assertEquals("Cliente Comisiones Prueba", instalacion.getCliente());
        assertEquals(10.0, instalacion.getPorcentajeColaborador());
        assertEquals(500.0, instalacion.getMonto());
        assertEquals("Cliente contado", tabla.getItems().get(1).getCliente());

        LocalDate hoy = LocalDate.now();
        // The report covers one month back through tomorrow, so today's reversed sale is inside
        // the range and has to be excluded because it is reversed. Total sold is 5000 + 3000 =
        // 8000.
        Respuesta respuesta = ((ColaboradoresService) AppContext.getInstance().get("ColaboradoresService"))
                .getReporte(luis.getId(), GlobalApp.idEmpresa, hoy.minusMonths(1).toString(), hoy.plusDays(1).toString());
        JasperPrint reporte = (JasperPrint) respuesta.getResultado(ESTADO.OK.VALUE());
        String texto = text(reporte);
        assertTrue(texto.contains("Colaborador: Luis Comisión Prueba"));
        assertTrue(texto.contains("Instalación | 5000.00 | 10 % | 500.00"));
        assertTrue(texto.contains("Total vendido: 8000.00"));
        assertTrue(texto.contains("Total comisión: 800.00"));
        // The first four bytes of the export, read as text, are the PDF signature.
        assertTrue(new String(JasperExportManager.exportReportToPdf(reporte), 0, 4).startsWith("%PDF"));
    }

    // ---- helpers ----

    static ReceptorDto cliente(String nombre) {
        // Type 01, state A, under emisor and empresa 1. The id comes from the "receptores"
        // sequence, and the identification is 100000000 plus the id, so id 42 gives 100000042.
        ReceptorDto cliente = Db.GSON.fromJson("{\"tipoIdentificacion\": \"01\", \"estado\": \"A\", \"emisor\": {\"id\": 1},"
                + " \"empresa\": {\"id\": 1}}", ReceptorDto.class);
        cliente.setId(Db.nextId("receptores"));
        cliente.setNombre(nombre);
        cliente.setNumeroIdentificacion(String.valueOf(100000000 + cliente.getId()));
        Db.list("receptores", ReceptorDto.class).add(cliente);
        return cliente;
    }

    static ColaboradorDto colaborador(String nombre, int porcentaje) {
        ColaboradorDto colaborador = new ColaboradorDto();
        colaborador.setNombre(nombre);
        colaborador.setRol("Vendedor");
        colaborador.setPorcentaje(new BigDecimal(porcentaje));
        colaborador.setEstado("A");
        colaborador.setEmpresa(new EmpresaDto(1));
        // Saved through the service, which returns the stored collaborator whose id the combo
        // lookups later match on.
        return (ColaboradorDto) ((ColaboradoresService) AppContext.getInstance().get("ColaboradoresService")).save(colaborador)
                .getResultado(ESTADO.OK.VALUE());
    }

    static DetalleComElectronicoDto linea(String detalle, String monto, ColaboradorDto colaborador, ProductoServicioDto producto) {
        DetalleComElectronicoDto linea = new DetalleComElectronicoDto();
        linea.setDetalle(detalle);
        linea.setCantidad(BigDecimal.ONE);
        linea.setMontoTotalLinea(new BigDecimal(monto));
        linea.setProductoServicio(producto);
        if (colaborador != null) {
            linea.setIdColaborador(colaborador.getId());
            // The percentage is stored as an int, so any fraction is truncated.
            linea.setPorcentajeColaborador(colaborador.getPorcentaje().intValue());
        }
        return linea;
    }

    /**
     * Every sale is type 01 in the current test branch, not a draft. condicion separates credit
     * ("02") from the sales the commission report reads ("01"). The lines go into a mutable list.
     */
    static ComprobanteElectronicoDto venta(ReceptorDto cliente, LocalDateTime fecha, String condicion, DetalleComElectronicoDto... lineas) {
        ComprobanteElectronicoDto venta = new ComprobanteElectronicoDto();
        venta.setTipoCom("01");
        venta.setCondicionVenta(condicion);
        venta.setFechaEmision(fecha);
        venta.setReceptor(cliente);
        venta.setBorrador("N");
        venta.setEmisor(new EmisorDto(1));
        venta.setEmpresa(new EmpresaDto(1));
        venta.setSucursal(new SucursalDto(GlobalApp.idSucursal));
        venta.setListaDetalleComprobantes(new ArrayList<>(List.of(lineas)));
        return venta;
    }

    static ComprobanteElectronicoDto guardar(ComprobanteElectronicoDto venta) {
        // Added straight to the "comprobantes" list with the next id and a clave of "506" plus
        // that id, without going through any service.
        venta.setId(Db.nextId("comprobantes"));
        Comprobantes.poner(venta, "clave", "506" + venta.getId());
        Db.list("comprobantes", ComprobanteElectronicoDto.class).add(venta);
        return venta;
    }

    static List<MovimientoCreditoDto> movimientos(ReceptorDto cliente) {
        // The result is cast to a list of movements. The tests read index 0 as the newest
        // movement.
        return (List<MovimientoCreditoDto>) creditos.getMovimientos(1, cliente.getId()).getResultado(ESTADO.OK.VALUE());
    }

    /** Picks a customer as the user does and waits for its rows. */
    static void elegir(ComboBox<ReceptorDto> combo, ReceptorDto cliente, TableView<?> tabla, int filas) {
        TestSupport.onFx(() -> {
            // Matches on id because the combo holds its own ReceptorDto objects. get fails if the
            // customer isn't loaded yet.
            combo.getSelectionModel().select(combo.getItems().stream().filter(r -> r.getId().equals(cliente.getId())).findFirst().get());
            return null;
        });
        waitForOnFx(() -> tabla.getItems().size() == filas && !tabla.isDisabled());
    }

    /** Opens the payment window (the amounts go into cash, card, transfer) and saves it. */
    static void abonar(FXMLLoader loader, String... montos) throws Exception {
        // The amounts fill cash, card and transfer in that order, so more than three would run
        // past the field names. The answer is queued before onBtnAbono opens the payment window.
        TestSupport.ANSWERS.add(stage -> {
            String[] campos = {"txtMontoEfectivo", "txtMontoTarjeta", "txtMontoTransferencia"};
            for (int i = 0; i < montos.length; i++) {
                ((TextInputControl) stage.getScene().lookup("#" + campos[i])).setText(montos[i]);
            }
            TestSupport.press(stage, "Guardar");
        });
        TestSupport.onFx(() -> invoke(loader.getController(), "onBtnAbono"));
    }

    static void buscar(FXMLLoader loader, ComboBox<ColaboradorDto> combo, TableView<?> tabla, ColaboradorDto colaborador, int filas) {
        TestSupport.onFx(() -> {
            // Selects the collaborator by id, runs the search and waits for that many rows in the
            // re-enabled table.
            combo.getSelectionModel().select(combo.getItems().stream().filter(c -> c.getId().equals(colaborador.getId())).findFirst().get());
            return invoke(loader.getController(), "onBtnBuscar");
        });
        waitForOnFx(() -> tabla.getItems().size() == filas && !tabla.isDisabled());
    }
}
