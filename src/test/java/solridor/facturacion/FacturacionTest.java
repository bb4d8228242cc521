package solridor.facturacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.controller.ClienteViewController;
import solridor.controller.FacturacionViewController;
import solridor.controller.MediosPagoViewController;
import solridor.model.CajaDto;
import solridor.model.ClienteTv;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteHaciendaDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.CajasService;
import solridor.service.ParametroService;
import solridor.stub.Comprobantes;
import solridor.stub.Db;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;

/** Jobs 4, 6, 7, 12 and 13: invoicing screens against the backend stand-in, and the rules they rest on. */
class FacturacionTest {

    private static final List<Stage> VENTANAS = new ArrayList<>();
    private static ProductoServicioDto arroz;
    private static ProductoServicioDto aceite;

    @BeforeAll
    static void preparar() {
        TestSupport.loginAdmin();
        TestSupport.fx();
        GlobalApp.parametrosSistema = (ParametrosGeneralesDto) ((ParametroService) AppContext.getInstance().get("ParametroService"))
                .getParametrosApp("EFE", "stag").getResultado("ParametrosGenerales");
        GlobalApp.vBoxNotificaciones = enFx(VBox::new);
        if (new FuncionesGenerales().getUltimaCaja() == null || !"A".equals(GlobalApp.cajaActual.getEstado())) {
            CajaDto caja = new CajaDto();
            caja.setEstado("A");
            caja.setMontoApertura(BigDecimal.valueOf(20000));
            caja.setMontoCierre(BigDecimal.ZERO);
            caja.setObservaciones("Caja de pruebas de facturación");
            caja.setUsuarioApertura("amora");
            caja.setSucursal(new SucursalEmisorDto(1));
            assertTrue(((CajasService) AppContext.getInstance().get("CajasService")).save(caja, "A").getEstado());
        }
        arroz = producto("FX8A", "Arroz integral 2 kg", "2316100000100", "02", 1, 2000, 40);
        aceite = producto("FX8B", "Aceite de oliva 500 ml", "2151100000100", "08", 13, 4000, 25);
        producto("FX8X", "Producto mal configurado", "2151100000100", "08", 10, 1000, 10);
    }

    @AfterAll
    static void cerrar() {
        enFx(() -> {
            for (Window ventana : new ArrayList<>(Window.getWindows())) {
                if (ventana instanceof Stage) {
                    ((Stage) ventana).close();
                }
            }
            return null;
        });
    }

    /** Job 4 with 12 and 13: a credit invoice to a quick-created customer, with an exonerated line. */
    @Test
    void facturaACreditoConClienteNuevoYLineaExonerada() {
        FacturacionViewController c = abrir("/solridor/view/FacturacionView.fxml");
        esperar(() -> !this.<ComboBox<?>>campo(c, "cbxCondicionVenta").getItems().isEmpty()
                && campo(c, "cbxSucursal") != null && this.<ComboBox<?>>campo(c, "cbxSucursal").getValue() != null);
        agregar(c, "FX8-NO-EXISTE");
        esperar(() -> TestSupport.lastMessage().contains("No se encontró ningún producto o servicio con el código digitado."));
        agregar(c, "FX8A");
        esperar(() -> filas(c) == 1);
        enFx(() -> {
            this.<TextField>campo(c, "txtCantidad").setText("2");
            return null;
        });
        agregar(c, "FX8B");
        esperar(() -> filas(c) == 2);

        TestSupport.ANSWERS.add(stage -> {
            esperarEnFx(() -> !((ComboBox<?>) stage.getScene().lookup("#cbxInstituciones")).getItems().isEmpty());
            ((TextField) stage.getScene().lookup("#txtNumeroDoc")).setText("AL-00012345-25");
            TestSupport.press(stage, "Buscar");
            TestSupport.press(stage, "Aplicar");
        });
        enFx(() -> {
            this.<TableView<?>>campo(c, "tv_detalleComprobante").getSelectionModel().select(1);
            return invocar(c, "onBtnExonerarLinea");
        });
        DetalleComprobanteTv exonerada = enFx(() -> this.<TableView<DetalleComprobanteTv>>campo(c, "tv_detalleComprobante").getItems().get(1));
        assertEquals(13, exonerada.getPorcentajeCompraExoneracion());
        assertEquals(0, exonerada.getMontoImpuesto(), 0.001);
        assertEquals("1,040.00", texto(c, "lblExonerado"));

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
        enFx(() -> {
            ComboBox<CondicionVentaDto> condicion = campo(c, "cbxCondicionVenta");
            condicion.getItems().stream().filter(x -> "02".equals(x.getCodigo())).findFirst().ifPresent(condicion::setValue);
            invocar(c, "onBtnObservacion");
            clic(campo(c, "imgEditarPlazoCredito"));
            clic(campo(c, "imgEditarEmisor"));
            return null;
        });
        assertEquals("30", texto(c, "txtPlazoCredito"));
        assertEquals("Marta Vargas Quesada", texto(c, "txtReceptor"));

        BigDecimal arrozAntes = arroz.getExistencia();
        int hechos = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        enFx(() -> invocar(c, "OnEnviarFactura"));
        ComprobanteElectronicoDto factura = esperarComprobante(hechos);

        assertEquals("01", factura.getTipoCom());
        assertEquals("Entregar el lunes", factura.getDocumentoReferencia());
        assertEquals("Marta Vargas Quesada", factura.getReceptor().getNombre());
        assertNotNull(factura.getReceptor().getId());
        // 2000 at 1% + 2 x 4000 at 13% fully exonerated: 10,000 + 20 of tax.
        assertEquals(0, new BigDecimal("10020").compareTo(factura.getTotalComprobanteResumen()));
        assertTrue(factura.getNumeroConsecutivo().matches("0010000101\\d{10}"), factura.getNumeroConsecutivo());
        assertTrue(factura.getClave().matches("506\\d{6}003101123456" + factura.getNumeroConsecutivo() + "1\\d{8}"), factura.getClave());
        ComprobanteHaciendaDto hacienda = Comprobantes.hacienda(factura.getClave());
        assertEquals("aceptado", hacienda.getEstadoComprobante());
        assertTrue(hacienda.getRespuestaEnvio().contains(factura.getClave()));
        assertEquals(GlobalApp.cajaActual.getId(), Comprobantes.campo(factura, "idCaja"));
        assertEquals(0, arrozAntes.subtract(BigDecimal.ONE).compareTo(arroz.getExistencia()));
        assertEquals(2, Db.list("movimientosCredito", MovimientoCreditoDto.class).stream()
                .filter(m -> m.getCliente().getId().equals(factura.getReceptor().getId()) && "V".equals(m.getTipo())).count());
    }

    /** Job 6: POS ticket for a found customer, paid in cash and card; a payment short of the total is refused first. */
    @Test
    @SuppressWarnings("unchecked")
    void ventaPosConClienteEncontradoEnEfectivoYTarjeta() {
        Object c = abrir("/solridor/view/FacturacionPosView.fxml");
        esperar(() -> !this.<ComboBox<?>>campo(c, "cbxCondicionVenta").getItems().isEmpty());
        agregar(c, "FX8A");
        esperar(() -> filas(c) == 1);
        agregar(c, "FX8B");
        esperar(() -> filas(c) == 2);

        TestSupport.ANSWERS.add(stage -> {
            ((TextField) stage.getScene().lookup("#txtNombre")).setText("112340567");
            TableView<ClienteTv> clientes = (TableView<ClienteTv>) stage.getScene().lookup("#tv_clientes");
            esperarEnFx(() -> clientes.getItems().size() == 1
                    && "112340567".equals(clientes.getItems().get(0).getReceptor().getNumeroIdentificacion()));
            TestSupport.press(stage, "Seleccionar");
        });
        TestSupport.ANSWERS.add(stage -> {
            esperarEnFx(() -> !((Button) stage.getScene().lookup("#btnGuardar")).isDisable());
            TestSupport.press(stage, "Guardar");
        });
        enFx(() -> invocar(c, "onBtnCliente"));
        assertEquals("María Fernández Solís", enFx(() -> this.<Text>campo(c, "txtReceptor").getText()));

        // Total 2000 x 1.01 + 4000 x 1.13 = 6540: 1000 in cash and 5000 by card do not cover it.
        pagar(c, "1000", "5000");
        enFx(() -> invocar(c, "OnEnviarFactura"));
        assertTrue(TestSupport.lastMessage().startsWith("El monto a pagar no cubre el total de la factura."));

        pagar(c, "2000", "5000");
        assertEquals("460.00", texto(c, "lblVuelto"));
        int hechos = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        enFx(() -> invocar(c, "OnEnviarFactura"));
        ComprobanteElectronicoDto tiquete = esperarComprobante(hechos);
        assertEquals("01", tiquete.getTipoCom());
        assertEquals(Integer.valueOf(1), tiquete.getReceptor().getId());
        assertEquals(0, new BigDecimal("6540").compareTo(tiquete.getTotalComprobanteResumen()));
        assertEquals("01:6540.00000", Comprobantes.campo(tiquete, "medioPago1"));
    }

    /** Job 7: simplified-regime POS sale, anonymous, on credit card and cash: stored without electronic numbering. */
    @Test
    void ventaPosSimplificada() {
        Object c = abrir("/solridor/view/FacturacionPosSimpliView.fxml");
        esperar(() -> !this.<ComboBox<?>>campo(c, "cbxCondicionVenta").getItems().isEmpty());
        agregar(c, "FX8B");
        esperar(() -> filas(c) == 1);
        agregar(c, "FX8A");
        esperar(() -> filas(c) == 2);
        pagar(c, "3000", "3540");
        BigDecimal aceiteAntes = aceite.getExistencia();
        int hechos = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        enFx(() -> invocar(c, "OnEnviarFactura"));
        ComprobanteElectronicoDto venta = esperarComprobante(hechos);
        assertEquals("0", venta.getNumeroConsecutivo());
        assertNull(Comprobantes.hacienda(venta.getClave()));
        assertEquals(0, new BigDecimal("3540").compareTo((BigDecimal) Comprobantes.campo(venta, "montoTarjeta")));
        assertEquals(0, new BigDecimal("3000").compareTo((BigDecimal) Comprobantes.campo(venta, "montoEfectivo")));
        assertEquals(0, aceiteAntes.subtract(BigDecimal.ONE).compareTo(aceite.getExistencia()));
    }

    /** Job 12: the customer form looks the cédula up in Hacienda's registry and refuses a customer without e-mail. */
    @Test
    void clienteDesdeHaciendaYSinCorreo() {
        FXMLLoader loader = TestSupport.load("/solridor/view/ClienteView.fxml");
        ClienteViewController c = loader.getController();
        enFx(() -> {
            mostrar(loader.getRoot());
            c.setIdEmisor(1);
            this.<TextField>campo(c, "txtIdentificacion").setText("109870654");
            return invocar(c, "onBtnBuscarIdentificacion");
        });
        esperar(() -> "Validación exitosa".equals(texto(c, "lblEstadoValidacion")));
        assertEquals("MARIA FERNANDA VARGAS SOTO", enFx(() -> this.<TextField>campo(c, "txtNombre").getText()));
        enFx(() -> invocar(c, "OnBtnGuardar"));
        assertFalse(c.guardo);
        assertTrue(enFx(() -> this.<Text>campo(c, "txtCorreoRequerido").isVisible()));
        enFx(() -> {
            this.<TextField>campo(c, "txtCorreo").setText("mfvargas@correo.cr");
            return invocar(c, "OnBtnGuardar");
        });
        assertTrue(c.guardo);
        assertEquals("741201", c.receptorDto.getCodigoActividad());
        assertEquals(Integer.valueOf(0), c.receptorDto.getId());
    }

    /** Payment methods must add up to the invoice total before they can be saved. */
    @Test
    void mediosDePagoDebenSumarElTotal() {
        FXMLLoader loader = TestSupport.load("/solridor/view/MediosPagoView.fxml");
        MediosPagoViewController c = loader.getController();
        String restante = enFx(() -> {
            c.cargarMediosPago(new FuncionesGenerales().llenarMedioPagos(), new BigDecimal("10000"));
            this.<CheckBox>campo(c, "checkTarjeta").fire();
            this.<TextField>campo(c, "txtMontoEfectivo").setText("6000");
            this.<TextField>campo(c, "txtMontoTarjeta").setText("3000");
            return texto(c, "lblError") + (this.<Button>campo(c, "btnGuardar").isDisable() ? "|bloqueado" : "");
        });
        assertEquals("Debe completar el total del monto de la factura. Restante: 1,000.00|bloqueado", restante);
        String sobrante = enFx(() -> {
            this.<TextField>campo(c, "txtMontoTarjeta").setText("4500");
            return texto(c, "lblError");
        });
        assertEquals("No se puede superar el total del monto de la factura. Sobrante: 500.00", sobrante);
        assertFalse(enFx(() -> {
            this.<TextField>campo(c, "txtMontoTarjeta").setText("4000");
            return this.<Button>campo(c, "btnGuardar").isDisable();
        }));
    }

    /** Totals of setResumenComprobante with a discounted service line and a partly exonerated goods line. */
    @Test
    void resumenConDescuentoYExoneracionParcial() {
        FacturacionViewController c = TestSupport.load("/solridor/view/FacturacionView.fxml").getController();
        ComprobanteElectronicoDto comp = enFx(() -> {
            TableView<DetalleComprobanteTv> tabla = campo(c, "tv_detalleComprobante");
            ProductoServicioDto servicio = Db.GSON.fromJson("{\"codigo\":\"S1\",\"codigoCabys\":\"8413100000000\","
                    + "\"tarifaImpuesto\":13,\"tipoImpuesto\":\"01\",\"exento\":\"N\",\"tipo\":\"S\"}", ProductoServicioDto.class);
            DetalleComprobanteTv lineaServicio = new DetalleComprobanteTv(1D, "Sp", "Asesoría", 10000D, 10000D, 0D, 10000D, 1300D, 11300D, "S1", servicio);
            lineaServicio.setExento("N");
            tabla.getItems().add(lineaServicio);
            DetalleComprobanteTv lineaBien = new DetalleComprobanteTv(2D, "Unid", "Aceite", 4000D, 8000D, 0D, 8000D, 1040D, 9040D, "FX8B", aceite);
            lineaBien.setExento("N");
            tabla.getItems().add(lineaBien);
            invocar(c, "applyDiscountLogic", lineaServicio, new solridor.model.CodigoDescuentoDto("02", 1000D));
            tabla.getSelectionModel().select(lineaBien);
            return null;
        });
        // Exonerate 10 of the 13 points of the goods line.
        TestSupport.ANSWERS.add(stage -> {
            esperarEnFx(() -> !((ComboBox<?>) stage.getScene().lookup("#cbxInstituciones")).getItems().isEmpty());
            ((TextField) stage.getScene().lookup("#txtNumeroDoc")).setText("ZF-2024-00158");
            TestSupport.press(stage, "Buscar");
            TestSupport.press(stage, "Aplicar");
        });
        enFx(() -> invocar(c, "onBtnExonerarLinea"));
        ComprobanteElectronicoDto resumen = enFx(() -> {
            ComprobanteElectronicoDto nuevo = new ComprobanteElectronicoDto();
            invocar(c, "setResumenComprobante", nuevo);
            return nuevo;
        });
        DetalleComprobanteTv bien = enFx(() -> this.<TableView<DetalleComprobanteTv>>campo(c, "tv_detalleComprobante").getItems().get(1));
        assertEquals(10, bien.getPorcentajeCompraExoneracion());
        assertEquals(240, bien.getMontoImpuesto(), 0.001);
        assertEquals(800, bien.getMontoImpuestoExoneracion().doubleValue(), 0.001);
        assertDinero("10000", Comprobantes.campo(resumen, "totalServGravadosResumen"));
        assertDinero("1846.15385", Comprobantes.campo(resumen, "totalMercanciasGravadasResumen"));
        assertDinero("6153.84615", Comprobantes.campo(resumen, "totalMercanciasExoneradasResumen"));
        assertDinero("18000", resumen.getTotalVentaResumen());
        assertDinero("1000", resumen.getTotalDescuentosResumen());
        assertDinero("1410", resumen.getMontoImpuestoResumen());
        assertDinero("18410", resumen.getTotalComprobanteResumen());
    }

    /** A line whose tax rate disagrees with the catalog rate of its tariff code is refused. */
    @Test
    void lineaConTarifaMalConfiguradaSeRechaza() {
        FacturacionViewController c = abrir("/solridor/view/FacturacionView.fxml");
        esperar(() -> this.<ComboBox<?>>campo(c, "cbxSucursal").getValue() != null);
        agregar(c, "FX8X");
        esperar(() -> TestSupport.lastMessage().contains("El producto o servicio no esta configurado corectamente con el I.V.A"));
        assertEquals(0, filas(c));
    }

    /** Switching the invoice to dollars asks the exchange-rate service named in the settings. */
    @Test
    void tipoDeCambioAlFacturarEnDolares() {
        FacturacionViewController c = abrir("/solridor/view/FacturacionView.fxml");
        esperar(() -> !this.<ComboBox<?>>campo(c, "cbxMoneda").getItems().isEmpty());
        enFx(() -> {
            ComboBox<solridor.model.MonedaDto> moneda = campo(c, "cbxMoneda");
            moneda.getItems().stream().filter(m -> "USD".equals(m.getCodigo())).findFirst().ifPresent(moneda::setValue);
            return null;
        });
        esperar(() -> "512.35".equals(this.<TextField>campo(c, "txtTipoCambio").getText()));
    }

    // ---------------------------------------------------------------------------------------------------------------

    private static ProductoServicioDto producto(String codigo, String descripcion, String cabys, String codigoTarifa, int tarifa,
            int precio, int existencia) {
        ProductoServicioDto p = Db.GSON.fromJson("{\"id\":" + Db.nextId("productos") + ",\"codigo\":\"" + codigo + "\",\"tipoCodigo\":\"04\","
                + "\"descripcion\":\"" + descripcion + "\",\"unidadMedida\":\"Unid\",\"precioUnidad\":" + precio + ",\"tipoImpuesto\":\"01\","
                + "\"codigoTarifa\":\"" + codigoTarifa + "\",\"tarifaImpuesto\":" + tarifa + ",\"montoImpuesto\":" + precio * tarifa / 100.0
                + ",\"precioSinImp\":" + precio + ",\"existencia\":" + existencia + ",\"impuestoIncluido\":\"N\",\"tipo\":\"P\",\"activo\":\"S\","
                + "\"exento\":\"N\",\"codigoCabys\":\"" + cabys + "\",\"sucursalEmisor\":{\"id\":1},\"empresa\":{\"id\":1},\"emisor\":{\"id\":1}}",
                ProductoServicioDto.class);
        Db.list("productos", ProductoServicioDto.class).add(p);
        return p;
    }

    private <T> T abrir(String vista) {
        FXMLLoader loader = TestSupport.load(vista);
        enFx(() -> mostrar(loader.getRoot()));
        return loader.getController();
    }

    private static Stage mostrar(Parent root) {
        Stage stage = new Stage();
        stage.setScene(new Scene(root, 1200, 760));
        stage.show();
        VENTANAS.add(stage);
        return stage;
    }

    private void agregar(Object c, String codigo) {
        enFx(() -> {
            this.<TextField>campo(c, "txtCodigoPS").setText(codigo);
            return invocar(c, "onEnterTxtCodigoPS", (Object) null);
        });
    }

    private void pagar(Object c, String efectivo, String otro) {
        enFx(() -> {
            this.<CheckBox>campo(c, "checkTarjeta").setSelected(true);
            this.<TextField>campo(c, "txtPagoEfectivo").setText(efectivo);
            this.<TextField>campo(c, "txtPagoOtro").setText(otro);
            return null;
        });
    }

    private int filas(Object c) {
        return enFx(() -> this.<TableView<?>>campo(c, "tv_detalleComprobante").getItems().size());
    }

    private String texto(Object c, String nombre) {
        return enFx(() -> this.<Label>campo(c, nombre).getText());
    }

    private static void clic(ImageView imagen) {
        imagen.getParent().getOnMouseClicked().handle(null);
    }

    private static ComprobanteElectronicoDto esperarComprobante(int antes) {
        esperarHilo(() -> Db.list("comprobantes", ComprobanteElectronicoDto.class).size() > antes);
        List<ComprobanteElectronicoDto> todos = Db.list("comprobantes", ComprobanteElectronicoDto.class);
        return todos.get(todos.size() - 1);
    }

    private static void assertDinero(String esperado, Object valor) {
        assertEquals(0, new BigDecimal(esperado).compareTo((BigDecimal) valor), esperado + " <> " + valor);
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
        for (Method metodo : objeto.getClass().getDeclaredMethods()) {
            if (metodo.getName().equals(nombre) && metodo.getParameterCount() == args.length) {
                metodo.setAccessible(true);
                return metodo.invoke(objeto, args);
            }
        }
        throw new AssertionError("No existe " + nombre);
    }

    /** Runs on the FX thread (directly when already on it) and gives the result. */
    private static <T> T enFx(java.util.concurrent.Callable<T> trabajo) {
        if (!Platform.isFxApplicationThread()) {
            return TestSupport.onFx(trabajo);
        }
        try {
            return trabajo.call();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits on the test thread for a condition read on the FX thread. */
    private static void esperar(Supplier<Boolean> condicion) {
        esperarHilo(() -> enFx(condicion::get));
    }

    private static void esperarHilo(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < fin, "Tiempo de espera agotado");
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Inside a modal's answer (FX thread): keeps events flowing until the condition holds (async look-ups). */
    private static void esperarEnFx(BooleanSupplier condicion) {
        Object llave = new Object();
        long fin = System.currentTimeMillis() + 10000;
        Thread vigia = new Thread(() -> {
            boolean[] listo = {false};
            while (!listo[0]) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
                Platform.runLater(() -> {
                    if (!listo[0] && (condicion.getAsBoolean() || System.currentTimeMillis() > fin)) {
                        listo[0] = true;
                        Platform.exitNestedEventLoop(llave, null);
                    }
                });
            }
        });
        vigia.setDaemon(true);
        vigia.start();
        Platform.enterNestedEventLoop(llave);
    }
}
