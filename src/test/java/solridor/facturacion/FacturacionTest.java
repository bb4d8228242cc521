package solridor.facturacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.closeWindows;
import static solridor.TestSupport.field;
import static solridor.TestSupport.invoke;
import static solridor.TestSupport.labelText;
import static solridor.TestSupport.lastRow;
import static solridor.TestSupport.loadSystemParameters;
import static solridor.TestSupport.onFx;
import static solridor.TestSupport.open;
import static solridor.TestSupport.openCashBox;
import static solridor.TestSupport.show;
import static solridor.TestSupport.waitForOnFx;
import static solridor.TestSupport.waitInFx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.controller.ClienteViewController;
import solridor.controller.ExoneracionViewController;
import solridor.controller.FacturacionViewController;
import solridor.controller.MediosPagoViewController;
import solridor.model.ClienteTv;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteHaciendaDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.ProductoServicioDto;
import solridor.service.TipoExoneracionService;
import solridor.stub.Comprobantes;
import solridor.stub.Db;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

/** Invoicing screens against the backend stand-in, and the rules they rest on. */
class FacturacionTest {

    /**
     * Kept so tests can read stock before and after a sale. Arroz is priced 2000 and taxed at 1%,
     * aceite at 4000 and 13%; every total asserted below derives from these numbers.
     */
    private static ProductoServicioDto arroz;
    private static ProductoServicioDto aceite;

    /**
     * Runs once before all tests. The order matters: login and system parameters come first, then
     * the notification box that screens post messages into, then the cash box and products the
     * sales need.
     */
    @BeforeAll
    static void preparar() {
        TestSupport.loginAdmin();
        loadSystemParameters();
        // Built on the FX thread because it is a JavaFX node; messages shown by the screens land
        // here.
        GlobalApp.vBoxNotificaciones = onFx(VBox::new);
        // Opens a cash box with 20000. The credit invoice later checks that its idCaja field holds
        // this box's id.
        openCashBox(20000, "amora", "Caja de pruebas de facturación");
        arroz = TestSupport.product("FX8A", "Arroz integral 2 kg", "2316100000100", "02", 1, 2000, 40);
        aceite = TestSupport.product("FX8B", "Aceite de oliva 500 ml", "2151100000100", "08", 13, 4000, 25);
        // Same CABYS code and tax type as aceite, but at rate 10 instead of 13. Only the refusal
        // test adds it, expecting the line to be rejected.
        TestSupport.product("FX8X", "Producto mal configurado", "2151100000100", "08", 10, 1000, 10);
    }

    @AfterAll
    static void cerrar() {
        // Closes whatever windows the tests left open, once all of them have run.
        closeWindows();
    }

    /** A credit invoice to a quick-created customer, with an exonerated line. */
    @Test
    void facturaACreditoConClienteNuevoYLineaExonerada() {
        // The screen fills its combos in the background. The test waits for sale conditions and a
        // selected branch before adding any line.
        FacturacionViewController c = open("/solridor/view/FacturacionView.fxml");
        waitForOnFx(() -> !TestSupport.<ComboBox<?>>field(c, "cbxCondicionVenta").getItems().isEmpty()
                && field(c, "cbxSucursal") != null && TestSupport.<ComboBox<?>>field(c, "cbxSucursal").getValue() != null);
        // An unknown code adds no row and only posts the not-found message checked next.
        agregar(c, "FX8-NO-EXISTE");
        waitForOnFx(() -> TestSupport.lastMessage().contains("No se encontró ningún producto o servicio con el código digitado."));
        agregar(c, "FX8A");
        waitForOnFx(() -> filas(c) == 1);
        // The quantity typed now applies to the next product added. Aceite therefore enters with 2
        // units while arroz keeps 1.
        onFx(() -> {
            TestSupport.<TextField>field(c, "txtCantidad").setText("2");
            return null;
        });
        agregar(c, "FX8B");
        waitForOnFx(() -> filas(c) == 2);

        // Answer for the exoneration dialog that onBtnExonerarLinea opens: wait until the
        // institutions list is loaded, type the document number, search it and apply it.
        TestSupport.ANSWERS.add(stage -> {
            waitInFx(() -> !((ComboBox<?>) stage.getScene().lookup("#cbxInstituciones")).getItems().isEmpty());
            ((TextField) stage.getScene().lookup("#txtNumeroDoc")).setText("AL-00012345-25");
            TestSupport.press(stage, "Buscar");
            TestSupport.press(stage, "Aplicar");
        });
        onFx(() -> {
            // Row 1 is the aceite line. Exonerating its full 13% leaves its tax at 0 and shows 2 x
            // 4000 x 13% = 1,040.00 as exonerated.
            TestSupport.<TableView<?>>field(c, "tv_detalleComprobante").getSelectionModel().select(1);
            return invoke(c, "onBtnExonerarLinea");
        });
        DetalleComprobanteTv exonerada = onFx(() -> TestSupport.<TableView<DetalleComprobanteTv>>field(c, "tv_detalleComprobante").getItems().get(1));
        assertEquals(13, exonerada.getPorcentajeCompraExoneracion());
        assertEquals(0, exonerada.getMontoImpuesto(), 0.001);
        assertEquals("1,040.00", labelText(c, "lblExonerado"));

        // Three answers, queued in the order the calls below open their dialogs: the observation,
        // a credit term of 30, then a new customer form.
        TestSupport.ANSWERS.add(stage -> {
            ((javafx.scene.control.TextArea) stage.getScene().lookup("#txtObservaciones")).setText("Entregar el lunes");
            TestSupport.press(stage, "Guardar");
        });
        TestSupport.ANSWERS.add(stage -> {
            ((TextField) stage.getScene().lookup("#txtValor")).setText("30");
            TestSupport.press(stage, "Aceptar");
        });
        TestSupport.ANSWERS.add(stage -> {
            ((TextField) stage.getScene().lookup("#txtIdentificacion")).setText("114560789");
            ((TextField) stage.getScene().lookup("#txtNombre")).setText("Marta Vargas Quesada");
            ((TextField) stage.getScene().lookup("#txtCorreo")).setText("marta.vargas@correo.cr");
            TestSupport.press(stage, "Guardar");
        });
        onFx(() -> {
            ComboBox<CondicionVentaDto> condicion = field(c, "cbxCondicionVenta");
            // Picks the sale condition with code 02, the credit sale this test is about. If no
            // item has that code, the value is left as it was.
            condicion.getItems().stream().filter(x -> "02".equals(x.getCodigo())).findFirst().ifPresent(condicion::setValue);
            invoke(c, "onBtnObservacion");
            // The edit images are triggered through their parent's click handler (see clic), as a
            // mouse click on them would.
            clic(field(c, "imgEditarPlazoCredito"));
            clic(field(c, "imgEditarEmisor"));
            return null;
        });
        assertEquals("30", labelText(c, "txtPlazoCredito"));
        assertEquals("Marta Vargas Quesada", labelText(c, "txtReceptor"));

        // Read right before sending, so the checks afterwards see only what this one sale changed.
        BigDecimal arrozAntes = arroz.getExistencia();
        int hechos = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        // lastRow is given the earlier count, so it reads the comprobante stored by this send.
        ComprobanteElectronicoDto factura = lastRow("comprobantes", ComprobanteElectronicoDto.class, hechos);

        assertEquals("01", factura.getTipoCom());
        // The text typed in the observation dialog is stored as the reference document.
        assertEquals("Entregar el lunes", factura.getDocumentoReferencia());
        assertEquals("Marta Vargas Quesada", factura.getReceptor().getNombre());
        assertNotNull(factura.getReceptor().getId());
        // 2000 at 1% + 2 x 4000 at 13% fully exonerated: 10,000 + 20 of tax.
        assertEquals(0, new BigDecimal("10020").compareTo(factura.getTotalComprobanteResumen()));
        // The consecutive number must be 0010000101 followed by ten digits. The key must be 506,
        // six digits, 003101123456, that consecutive number, 1, and eight more digits.
        assertTrue(factura.getNumeroConsecutivo().matches("0010000101\\d{10}"), factura.getNumeroConsecutivo());
        assertTrue(factura.getClave().matches("506\\d{6}003101123456" + factura.getNumeroConsecutivo() + "1\\d{8}"), factura.getClave());
        ComprobanteHaciendaDto hacienda = Comprobantes.hacienda(factura.getClave());
        assertEquals("aceptado", hacienda.getEstadoComprobante());
        assertTrue(hacienda.getRespuestaEnvio().contains(factura.getClave()));
        assertEquals(GlobalApp.cajaActual.getId(), Comprobantes.campo(factura, "idCaja"));
        // Arroz was sold once, so its stock must drop by exactly one unit.
        assertEquals(0, arrozAntes.subtract(BigDecimal.ONE).compareTo(arroz.getExistencia()));
        // Exactly two movements of type V must be recorded for the newly created customer.
        assertEquals(2, Db.list("movimientosCredito", MovimientoCreditoDto.class).stream()
                .filter(m -> m.getCliente().getId().equals(factura.getReceptor().getId()) && "V".equals(m.getTipo())).count());
    }

    /** A failed load of the exoneration types is told to the user, not left as an empty list. */
    @Test
    void tiposDeExoneracionQueNoCarganMuestranElError() {
        // The registered service is kept so the finally block can restore it. Without that, every
        // later test would get the failing replacement.
        Object servicio = AppContext.getInstance().get("TipoExoneracionService");
        // Replacement whose getTiposExoneracion always answers with a failure and a message that
        // the test then looks for.
        AppContext.getInstance().set("TipoExoneracionService", new TipoExoneracionService() {
            @Override
            public Respuesta getTiposExoneracion() {
                return new Respuesta(false, "El catálogo de tipos de exoneración no respondió.", "");
            }
        });
        try {
            ExoneracionViewController exoneracion = TestSupport.load("/solridor/view/ExoneracionView.fxml").getController();
            onFx(() -> {
                // All arguments are null because only the failed type load is exercised here.
                exoneracion.cargarExoneracion(null, null, null, null, null);
                return null;
            });
            assertTrue(TestSupport.lastMessage().contains("El catálogo de tipos de exoneración no respondió."), TestSupport.lastMessage());
        } finally {
            AppContext.getInstance().set("TipoExoneracionService", servicio);
        }
    }

    /** POS ticket for a found customer, paid in cash and card; a payment short of the total is refused first. */
    @Test
    @SuppressWarnings("unchecked")
    void ventaPosConClienteEncontradoEnEfectivoYTarjeta() {
        // The POS controller is reached only through reflection, hence the plain Object.
        Object c = open("/solridor/view/FacturacionPosView.fxml");
        waitForOnFx(() -> !TestSupport.<ComboBox<?>>field(c, "cbxCondicionVenta").getItems().isEmpty());
        agregar(c, "FX8A");
        waitForOnFx(() -> filas(c) == 1);
        agregar(c, "FX8B");
        waitForOnFx(() -> filas(c) == 2);

        // Two answers. The first is the customer search, which must list exactly the one customer
        // with that identification before Seleccionar is pressed. The second is the customer form,
        // whose Guardar is pressed once it is enabled.
        TestSupport.ANSWERS.add(stage -> {
            ((TextField) stage.getScene().lookup("#txtNombre")).setText("112340567");
            TableView<ClienteTv> clientes = (TableView<ClienteTv>) stage.getScene().lookup("#tv_clientes");
            waitInFx(() -> clientes.getItems().size() == 1
                    && "112340567".equals(clientes.getItems().get(0).getReceptor().getNumeroIdentificacion()));
            TestSupport.press(stage, "Seleccionar");
        });
        TestSupport.ANSWERS.add(stage -> {
            waitInFx(() -> !((Button) stage.getScene().lookup("#btnGuardar")).isDisable());
            TestSupport.press(stage, "Guardar");
        });
        // The customer dialog runs before any payment, so the receptor name is already shown when
        // the totals are checked.
        onFx(() -> invoke(c, "onBtnCliente"));
        assertEquals("María Fernández Solís", onFx(() -> TestSupport.<Text>field(c, "txtReceptor").getText()));

        // Total 2000 x 1.01 + 4000 x 1.13 = 6540: 1000 in cash and 5000 by card do not cover it.
        pagar(c, "1000", "5000");
        // The send is refused with the shortfall message, and the test goes on with the same
        // screen.
        onFx(() -> invoke(c, "OnEnviarFactura"));
        assertTrue(TestSupport.lastMessage().startsWith("El monto a pagar no cubre el total de la factura."));

        // 2000 + 5000 = 7000 against a total of 6540 gives 460.00 of change.
        pagar(c, "2000", "5000");
        assertEquals("460.00", labelText(c, "lblVuelto"));
        int hechos = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        ComprobanteElectronicoDto tiquete = lastRow("comprobantes", ComprobanteElectronicoDto.class, hechos);
        assertEquals("01", tiquete.getTipoCom());
        assertEquals(Integer.valueOf(1), tiquete.getReceptor().getId());
        assertEquals(0, new BigDecimal("6540").compareTo(tiquete.getTotalComprobanteResumen()));
        // The stored payment field pairs code 01 with the invoice total of 6540, not with the 7000
        // tendered.
        assertEquals("01:6540.00000", Comprobantes.campo(tiquete, "medioPago1"));
    }

    /** Re-scanning a product already in the POS detail adds the quantity typed, not one. */
    @Test
    void posReescaneoSumaLaCantidadDigitada() {
        Object c = open("/solridor/view/FacturacionPosView.fxml");
        waitForOnFx(() -> !TestSupport.<ComboBox<?>>field(c, "cbxCondicionVenta").getItems().isEmpty());
        agregar(c, "FX8B");
        waitForOnFx(() -> filas(c) == 1);
        onFx(() -> {
            // Typed after the first scan, so the re-scan adds 2 to the line's 1 unit instead of
            // creating a second row.
            TestSupport.<TextField>field(c, "txtCantidad").setText("2");
            return null;
        });
        agregar(c, "FX8B");
        DetalleComprobanteTv linea = onFx(() -> TestSupport.<TableView<DetalleComprobanteTv>>field(c, "tv_detalleComprobante").getItems().get(0));
        // The row object read above is updated in place. The test waits on it until the quantity
        // changes.
        waitForOnFx(() -> linea.getCantidad() > 1);
        // 3 x 4000 = 12000 of taxable base, and 12000 x 1.13 = 13560 of line total.
        assertEquals(3, linea.getCantidad(), 0.001);
        assertEquals(13560, linea.getMontoTotalLinea(), 0.001);
        assertDinero("12000", linea.getBaseImponible());
    }

    /** Simplified-regime POS sale, anonymous, on credit card and cash: stored without electronic numbering. */
    @Test
    void ventaPosSimplificada() {
        Object c = open("/solridor/view/FacturacionPosSimpliView.fxml");
        waitForOnFx(() -> !TestSupport.<ComboBox<?>>field(c, "cbxCondicionVenta").getItems().isEmpty());
        agregar(c, "FX8B");
        waitForOnFx(() -> filas(c) == 1);
        agregar(c, "FX8A");
        waitForOnFx(() -> filas(c) == 2);
        // Aceite 4520 plus arroz 2020 = 6540, split as 3000 in cash and 3540 by card so the total
        // is covered exactly.
        pagar(c, "3000", "3540");
        BigDecimal aceiteAntes = aceite.getExistencia();
        int hechos = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        ComprobanteElectronicoDto venta = lastRow("comprobantes", ComprobanteElectronicoDto.class, hechos);
        // No electronic numbering: the consecutive number is "0" and Hacienda holds no record for
        // the key.
        assertEquals("0", venta.getNumeroConsecutivo());
        assertNull(Comprobantes.hacienda(venta.getClave()));
        assertEquals(0, new BigDecimal("3540").compareTo((BigDecimal) Comprobantes.campo(venta, "montoTarjeta")));
        assertEquals(0, new BigDecimal("3000").compareTo((BigDecimal) Comprobantes.campo(venta, "montoEfectivo")));
        // Only aceite's stock is checked; it drops by the one unit sold.
        assertEquals(0, aceiteAntes.subtract(BigDecimal.ONE).compareTo(aceite.getExistencia()));
    }

    /** The customer form looks the cédula up in Hacienda's registry and refuses a customer without e-mail. */
    @Test
    void clienteDesdeHaciendaYSinCorreo() {
        FXMLLoader loader = TestSupport.load("/solridor/view/ClienteView.fxml");
        ClienteViewController c = loader.getController();
        onFx(() -> {
            // The form is shown and its issuer set before the lookup runs.
            show(loader.getRoot());
            c.setIdEmisor(1);
            TestSupport.<TextField>field(c, "txtIdentificacion").setText("109870654");
            return invoke(c, "onBtnBuscarIdentificacion");
        });
        // The registry answer arrives later, so the test waits until the status label reports
        // success.
        waitForOnFx(() -> "Validación exitosa".equals(labelText(c, "lblEstadoValidacion")));
        assertEquals("MARIA FERNANDA VARGAS SOTO", onFx(() -> TestSupport.<TextField>field(c, "txtNombre").getText()));
        // The first save has no e-mail. It must not save, and it must reveal the required-field
        // mark.
        onFx(() -> invoke(c, "OnBtnGuardar"));
        assertFalse(c.guardo);
        assertTrue(onFx(() -> TestSupport.<Text>field(c, "txtCorreoRequerido").isVisible()));
        onFx(() -> {
            TestSupport.<TextField>field(c, "txtCorreo").setText("mfvargas@correo.cr");
            return invoke(c, "OnBtnGuardar");
        });
        assertTrue(c.guardo);
        // The activity code is filled from the registry lookup, and the receptor still has id 0
        // after the save.
        assertEquals("741201", c.receptorDto.getCodigoActividad());
        assertEquals(Integer.valueOf(0), c.receptorDto.getId());
    }

    /** A customer chosen in "Mis clientes" keeps its number in the form and is saved with its identification type. */
    @Test
    @SuppressWarnings("unchecked")
    void clienteElegidoEnMisClientes() {
        FXMLLoader loader = TestSupport.load("/solridor/view/ClienteView.fxml");
        ClienteViewController c = loader.getController();
        // Answer for the Mis clientes search that onBtnFiltrar opens. It waits until only the
        // searched number is listed, then selects it.
        TestSupport.ANSWERS.add(stage -> {
            ((TextField) stage.getScene().lookup("#txtNombre")).setText("3101654321");
            TableView<ClienteTv> clientes = (TableView<ClienteTv>) stage.getScene().lookup("#tv_clientes");
            waitInFx(() -> clientes.getItems().size() == 1
                    && "3101654321".equals(clientes.getItems().get(0).getReceptor().getNumeroIdentificacion()));
            TestSupport.press(stage, "Seleccionar");
        });
        // Synchronized because the listener adds from the FX thread while the final assertion
        // reads it on the test thread.
        List<String> mostrados = Collections.synchronizedList(new ArrayList<>());
        onFx(() -> {
            // Added before the form is shown, so every value ever written into the field is
            // recorded.
            TestSupport.<TextField>field(c, "txtIdentificacion").textProperty().addListener((o, antes, ahora) -> mostrados.add(ahora));
            show(loader.getRoot());
            c.setIdEmisor(1);
            return invoke(c, "onBtnFiltrar");
        });
        // Hacienda's registry answers in the background: it gives the identification type and must leave the number shown.
        waitForOnFx(() -> field(c, "tipoIdentificacion") != null || mostrados.stream().anyMatch(t -> !"3101654321".equals(t)));
        // Exactly one value was ever written: the chosen number, which was never cleared or
        // replaced.
        assertEquals(List.of("3101654321"), mostrados);
        onFx(() -> invoke(c, "OnBtnGuardar"));
        assertTrue(c.guardo);
        assertEquals("3101654321", c.receptorDto.getNumeroIdentificacion());
        // The identification type is saved together with the unchanged number.
        assertEquals("02", c.receptorDto.getTipoIdentificacion());
    }

    /** Payment methods must add up to the invoice total before they can be saved. */
    @Test
    void mediosDePagoDebenSumarElTotal() {
        FXMLLoader loader = TestSupport.load("/solridor/view/MediosPagoView.fxml");
        MediosPagoViewController c = loader.getController();
        // Everything runs in one FX call. It returns the error label plus a marker when Guardar is
        // disabled, so both can be asserted together.
        String restante = onFx(() -> {
            c.cargarMediosPago(new FuncionesGenerales().llenarMedioPagos(), new BigDecimal("10000"));
            // fire ticks the card box as a click would, before the card amount is typed.
            TestSupport.<CheckBox>field(c, "checkTarjeta").fire();
            TestSupport.<TextField>field(c, "txtMontoEfectivo").setText("6000");
            TestSupport.<TextField>field(c, "txtMontoTarjeta").setText("3000");
            return labelText(c, "lblError") + (TestSupport.<Button>field(c, "btnGuardar").isDisable() ? "|bloqueado" : "");
        });
        // 6000 + 3000 = 9000 of 10000 leaves 1,000.00 to cover, and Guardar stays disabled.
        assertEquals("Debe completar el total del monto de la factura. Restante: 1,000.00|bloqueado", restante);
        String sobrante = onFx(() -> {
            TestSupport.<TextField>field(c, "txtMontoTarjeta").setText("4500");
            return labelText(c, "lblError");
        });
        // 6000 + 4500 = 10500 is 500.00 over the total.
        assertEquals("No se puede superar el total del monto de la factura. Sobrante: 500.00", sobrante);
        // 6000 + 4000 matches 10000 exactly, and Guardar becomes enabled.
        assertFalse(onFx(() -> {
            TestSupport.<TextField>field(c, "txtMontoTarjeta").setText("4000");
            return TestSupport.<Button>field(c, "btnGuardar").isDisable();
        }));
    }

    /** Totals of setResumenComprobante with a discounted service line and a partly exonerated goods line. */
    @Test
    void resumenConDescuentoYExoneracionParcial() {
        // Loaded but not opened. The table is filled by hand and the summary is computed directly.
        FacturacionViewController c = TestSupport.load("/solridor/view/FacturacionView.fxml").getController();
        ComprobanteElectronicoDto comp = onFx(() -> {
            TableView<DetalleComprobanteTv> tabla = field(c, "tv_detalleComprobante");
            // The service product is built from JSON with tipo S, so the summary can count its
            // line as a service rather than goods.
            ProductoServicioDto servicio = Db.GSON.fromJson("{\"codigo\":\"S1\",\"codigoCabys\":\"8413100000000\","
                    + "\"tarifaImpuesto\":13,\"tipoImpuesto\":\"01\",\"exento\":\"N\",\"tipo\":\"S\"}", ProductoServicioDto.class);
            // 10000 of base at 13%: 1300 of tax and 11300 of total before the discount.
            DetalleComprobanteTv lineaServicio = new DetalleComprobanteTv(1D, "Sp", "Asesoría", 10000D, 10000D, 0D, 10000D, 1300D, 11300D, "S1", servicio);
            lineaServicio.setExento("N");
            tabla.getItems().add(lineaServicio);
            DetalleComprobanteTv lineaBien = new DetalleComprobanteTv(2D, "Unid", "Aceite", 4000D, 8000D, 0D, 8000D, 1040D, 9040D, "FX8B", aceite);
            lineaBien.setExento("N");
            tabla.getItems().add(lineaBien);
            // A discount of 1000 with code 02 lowers the service base to 9000 and its tax to 1170.
            invoke(c, "applyDiscountLogic", lineaServicio, new solridor.model.CodigoDescuentoDto("02", 1000D));
            tabla.getSelectionModel().select(lineaBien);
            return null;
        });
        // Exonerate 10 of the 13 points of the goods line.
        TestSupport.ANSWERS.add(stage -> {
            waitInFx(() -> !((ComboBox<?>) stage.getScene().lookup("#cbxInstituciones")).getItems().isEmpty());
            ((TextField) stage.getScene().lookup("#txtNumeroDoc")).setText("ZF-2024-00158");
            TestSupport.press(stage, "Buscar");
            TestSupport.press(stage, "Aplicar");
        });
        onFx(() -> invoke(c, "onBtnExonerarLinea"));
        ComprobanteElectronicoDto resumen = onFx(() -> {
            ComprobanteElectronicoDto nuevo = new ComprobanteElectronicoDto();
            // setResumenComprobante fills the DTO passed to it, which is then returned for the
            // checks.
            invoke(c, "setResumenComprobante", nuevo);
            return nuevo;
        });
        DetalleComprobanteTv bien = onFx(() -> TestSupport.<TableView<DetalleComprobanteTv>>field(c, "tv_detalleComprobante").getItems().get(1));
        assertEquals(10, bien.getPorcentajeCompraExoneracion());
        // 3% of 8000 stays as tax (240), and 10% of 8000 (800) is exonerated.
        assertEquals(240, bien.getMontoImpuesto(), 0.001);
        assertEquals(800, bien.getMontoImpuestoExoneracion().doubleValue(), 0.001);
        assertDinero("10000", Comprobantes.campo(resumen, "totalServGravadosResumen"));
        // The 8000 of goods is split by 3/13 and 10/13: 1846.15385 taxed and 6153.84615
        // exonerated, both with five decimals.
        assertDinero("1846.15385", Comprobantes.campo(resumen, "totalMercanciasGravadasResumen"));
        assertDinero("6153.84615", Comprobantes.campo(resumen, "totalMercanciasExoneradasResumen"));
        // 10000 + 8000 sold, less the 1000 discount, plus 1170 + 240 of tax gives 18410.
        assertDinero("18000", resumen.getTotalVentaResumen());
        assertDinero("1000", resumen.getTotalDescuentosResumen());
        assertDinero("1410", resumen.getMontoImpuestoResumen());
        assertDinero("18410", resumen.getTotalComprobanteResumen());
    }

    /** A line whose tax rate disagrees with the catalog rate of its tariff code is refused. */
    @Test
    void lineaConTarifaMalConfiguradaSeRechaza() {
        FacturacionViewController c = open("/solridor/view/FacturacionView.fxml");
        waitForOnFx(() -> TestSupport.<ComboBox<?>>field(c, "cbxSucursal").getValue() != null);
        agregar(c, "FX8X");
        waitForOnFx(() -> TestSupport.lastMessage().contains("El producto o servicio no esta configurado corectamente con el I.V.A"));
        // The refused line never reaches the detail table.
        assertEquals(0, filas(c));
    }

    /** Switching the invoice to dollars asks the exchange-rate service named in the settings. */
    @Test
    void tipoDeCambioAlFacturarEnDolares() {
        FacturacionViewController c = open("/solridor/view/FacturacionView.fxml");
        waitForOnFx(() -> !TestSupport.<ComboBox<?>>field(c, "cbxMoneda").getItems().isEmpty());
        onFx(() -> {
            ComboBox<solridor.model.MonedaDto> moneda = field(c, "cbxMoneda");
            // Choosing USD makes the screen fetch a rate. The field must end up showing 512.35.
            moneda.getItems().stream().filter(m -> "USD".equals(m.getCodigo())).findFirst().ifPresent(moneda::setValue);
            return null;
        });
        waitForOnFx(() -> "512.35".equals(TestSupport.<TextField>field(c, "txtTipoCambio").getText()));
    }

    /** The same with the decimal comma of the es-CR locale the program is started with: the rate keeps its point. */
    @Test
    void tipoDeCambioEnDolaresConComaDecimal() {
        // Saved and restored in finally, so the changed default does not leak into other tests.
        Locale antes = Locale.getDefault();
        Locale.setDefault(new Locale("es", "CR"));
        try {
            tipoDeCambioAlFacturarEnDolares();
        } finally {
            Locale.setDefault(antes);
        }
    }

    /** Editing a line's discount cell recomputes its taxable base and net tax, which go into the sent detail. */
    @Test
    void descuentoEditadoEnLaCeldaActualizaBaseEImpuestoNeto() {
        FacturacionViewController c = open("/solridor/view/FacturacionView.fxml");
        waitForOnFx(() -> TestSupport.<ComboBox<?>>field(c, "cbxSucursal").getValue() != null);
        agregar(c, "FX8B");
        waitForOnFx(() -> filas(c) == 1);
        DetalleComprobanteTv linea = onFx(() -> {
            TableView<DetalleComprobanteTv> tabla = field(c, "tv_detalleComprobante");
            TableColumn<DetalleComprobanteTv, Number> descuento = field(c, "tbcDescuento");
            // Commits 500 through the column's own onEditCommit handler, using a CellEditEvent
            // built for row 0, as editing the cell would.
            descuento.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(tabla, new TablePosition<>(tabla, 0, descuento),
                    TableColumn.editCommitEvent(), 500D));
            return tabla.getItems().get(0);
        });
        // 4000 - 500 = 3500 of base, and 13% of that is 455 of net tax.
        assertDinero("3500", linea.getBaseImponible());
        assertDinero("455", linea.getMontoImpuestoNeto());
    }

    // ---------------------------------------------------------------------------------------------------------------

    private void agregar(Object c, String codigo) {
        // Types the code and runs the Enter handler. The cast passes a single null event argument
        // rather than a null argument array.
        onFx(() -> {
            TestSupport.<TextField>field(c, "txtCodigoPS").setText(codigo);
            return invoke(c, "onEnterTxtCodigoPS", (Object) null);
        });
    }

    /**
     * Ticks the card option so the second amount is used, then types the cash and the other
     * amount.
     */
    private void pagar(Object c, String efectivo, String otro) {
        onFx(() -> {
            TestSupport.<CheckBox>field(c, "checkTarjeta").setSelected(true);
            TestSupport.<TextField>field(c, "txtPagoEfectivo").setText(efectivo);
            TestSupport.<TextField>field(c, "txtPagoOtro").setText(otro);
            return null;
        });
    }

    /**
     * Row count of the detail table, read on the FX thread.
     */
    private int filas(Object c) {
        return onFx(() -> TestSupport.<TableView<?>>field(c, "tv_detalleComprobante").getItems().size());
    }

    private static void clic(ImageView imagen) {
        // Calls the click handler of the image's parent with a null event, so that handler must
        // not read its event.
        imagen.getParent().getOnMouseClicked().handle(null);
    }

    private static void assertDinero(String esperado, Object valor) {
        // compareTo ignores scale, so 12000 matches 12000.00000. The message shows both values
        // when they differ.
        assertEquals(0, new BigDecimal(esperado).compareTo((BigDecimal) valor), esperado + " <> " + valor);
    }
}
