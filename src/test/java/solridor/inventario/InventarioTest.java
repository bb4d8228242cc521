package solridor.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.input;
import static solridor.TestSupport.invoke;
import static solridor.TestSupport.notifications;
import static solridor.TestSupport.waitForOnFx;
import static solridor.TestSupport.waitInFx;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.controller.MovimientoInventarioViewController;
import solridor.controller.ProductoServicioPaginadoViewController;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoInventarioTv;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.ReceptorDto;
import solridor.model.SucursalEmisorDto;
import solridor.service.MovimientoInventarioService;
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.stub.Db;
import solridor.stub.SecurityResource;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

/** Customers, products with CABYS, inventory entries and exits, low-stock settings, inventory reports. */
class InventarioTest {

    /**
     * Fetched once in setup and used by the helpers to save products and read them back.
     */
    static ProductoServicioService productos;

    @BeforeAll
    static void inicio() {
        System.setProperty("java.awt.headless", "true");   // no Desktop.open of the PDFs (it hangs under Xvfb)
        TestSupport.loginAdmin();
        GlobalApp.vBoxNotificaciones = TestSupport.onFx(VBox::new);
        // Main panel on its own shown stage. The tests take its first child as the screen
        // currently displayed.
        GlobalApp.panelPrincipalGlobal = TestSupport.onFx(() -> {
            AnchorPane panel = new AnchorPane();
            Stage principal = new Stage();
            principal.setScene(new Scene(panel, 1200, 800));
            principal.show();
            return panel;
        });
        productos = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
    }

    @Test
    void clientesSeGuardanYLosHallaLaFactura() throws Exception {
        FXMLLoader lista = TestSupport.load("/solridor/view/ReceptorView.fxml");
        Label resumen = (Label) ((Parent) lista.getRoot()).lookup("#lblResumen");
        // Waits for the paging summary, so the list has loaded before customers are created from
        // it.
        waitForOnFx(() -> resumen.getText() != null && resumen.getText().matches("Mostrando 1 a \\d+ de \\d+ resultados"));
        String[][] clientes = {{"Cédula física", "301230456", "Rosa Quesada Mora", "rosa.quesada@correo.cr"},
                {"Cédula jurídica", "3102777888", "Panadería La Espiga Ltda.", "ventas@laespiga.cr"}};
        // Each customer is first saved with a malformed e-mail, which must be refused. It is then
        // saved with the real e-mail, after which the list must be back in the main panel.
        for (String[] c : clientes) {
            nuevoCliente(lista, c[0], c[1], c[2], "correo-malo");
            assertTrue(TestSupport.lastMessage().startsWith("El formato de la direccion de correo es incorrecto."));
            nuevoCliente(lista, c[0], c[1], c[2], c[3]);
            assertTrue(TestSupport.onFx(() -> GlobalApp.panelPrincipalGlobal.lookup("#tv_receptores") != null), "back to the list");
        }
        assertTrue(notifications().contains("La información del cliente se guardó correctamente."));

        ReceptorService receptores = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        // Service-level check: the name fragment finds the juridical customer, stored with
        // identification type 02.
        List<ReceptorDto> hallados = (List<ReceptorDto>) receptores.buscarReceptoresLte(1, "espiga").getResultado(ESTADO.OK.VALUE());
        assertEquals("3102777888", hallados.get(0).getNumeroIdentificacion());
        assertEquals("02", hallados.get(0).getTipoIdentificacion());
        ReceptorDto rosa = (ReceptorDto) receptores.getReceptorIdenificacion(1, "301230456").getResultado(ESTADO.OK.VALUE());
        // The province and other signs come from the location section that nuevoCliente ticks and
        // fills.
        assertEquals("1", rosa.getCodigoProvincia());
        assertEquals("Frente al parque", rosa.getOtrasSenas());
        Integer idRosa = rosa.getId();
        // Id 0 makes the save an insert with a number already in use, so it is refused.
        rosa.setId(0);
        rosa.setEmisor(new EmisorDto(1));
        assertEquals("Ya existe un cliente con la identificación 301230456.", receptores.saveReceptor(rosa).getMensaje());
        // After the delete, the lookup by number reports the customer as missing.
        assertTrue(receptores.deleteReceptor(idRosa).getEstado());
        assertEquals("No existe un cliente con la identificación 301230456.",
                receptores.getReceptorIdenificacion(1, "301230456").getMensaje());
    }

    @Test
    void largoDeLaIdentificacionSegunElTipo() throws Exception {
        FXMLLoader lista = TestSupport.load("/solridor/view/ReceptorView.fxml");
        waitForOnFx(() -> ((ComboBox<?>) ((Parent) lista.getRoot()).lookup("#cbxEmisor")).getValue() != null);
        // Each identification is off from the length its type needs: 8 digits for physical, 9 for
        // juridical, 10 for DIMEX and 11 for NITE. The empty e-mail does not stop these messages
        // from appearing.
        String[][] casos = {{"Cédula física", "30123045", "La cédula física debe de contener 9 digitos."},
                {"Cédula jurídica", "310277788", "La cédula jurídica debe de contener 10 digitos."},
                {"DIMEX", "1234567890", "El DIMEX debe de contener 11 o 12 digitos sin ceros al inicio."},
                {"NITE", "12345678901", "El NITE debe de contener 10 digitos."}};
        for (String[] caso : casos) {
            nuevoCliente(lista, caso[0], caso[1], "Cliente de prueba", "");
            assertTrue(TestSupport.lastMessage().contains(caso[2]), TestSupport.lastMessage());
        }
        // Twelve digits with no leading zero pass as a DIMEX, and the form returns to the list.
        nuevoCliente(lista, "DIMEX", "184000123456", "Jean Dupont", "");
        assertTrue(TestSupport.onFx(() -> GlobalApp.panelPrincipalGlobal.lookup("#tv_receptores") != null), "a 12-digit DIMEX is saved");
    }

    @Test
    void productosConCabys() throws Exception {
        FXMLLoader lista = TestSupport.load("/solridor/view/ProductoServicioPaginadoView.fxml");
        ProductoServicioPaginadoViewController controller = lista.getController();
        TableView<?> tabla = (TableView<?>) ((Parent) lista.getRoot()).lookup("#tv_productoServicio");
        // Waits until at least four products are listed before creating more.
        waitForOnFx(() -> tabla.getItems().size() >= 4);
        // code, description, price, stock, type, CABYS search (code | words)
        String[][] nuevos = {{"INV-T1", "Café tostado en grano 250 g", "2000", "10", "Producto", "", "cafe tostado"},
                {"INV-S1", "Instalación de equipo de cómputo", "15000", "0", "Servicio", "8711", ""}};
        // For each product, the CABYS answer is queued before the form opens the search through
        // Buscar CABYS.
        for (String[] p : nuevos) {
            TestSupport.onFx(() -> invoke(controller, "OnBtnCrearPs"));
            Parent form = TestSupport.onFx(() -> (Parent) GlobalApp.panelPrincipalGlobal.getChildren().get(0));
            waitForOnFx(() -> form.lookup("#cbxTipoPS") != null);
            TestSupport.ANSWERS.add(stage -> {
                // A search with empty criteria must first report that criteria are needed. Only
                // then does the real search run.
                input(stage.getScene().getRoot(), "txtDescripcion").setText("");
                TestSupport.press(stage, "Buscar");
                Label estado = (Label) stage.getScene().lookup("#lblEstado");
                waitInFx(() -> estado.getText().startsWith("Debes ingresar"));
                elegirCabys(p[5], p[6]).accept(stage);
            });
            TestSupport.onFx(() -> {
                elegir(form, "cbxTipoPS", p[4]);
                input(form, "txtCodigo").setText(p[0]);
                input(form, "txtDescripcion").setText(p[1]);
                input(form, "txtExistencia").setText(p[3]);
                TestSupport.press(form, "Buscar CABYS");
                // The general 13% tariff with a typed rate of 4 must be refused. Then 13 is typed
                // and accepted.
                elegir(form, "cbxTarifaImpuesto", "Tarifa general 13%");
                input(form, "txtPrecioU").setText(p[2]);
                input(form, "txtTarifaImpuesto").setText("4");
                TestSupport.press(form, "Guardar");
                return null;
            });
            assertTrue(TestSupport.lastMessage().startsWith("El impuesto debe corresponder al tipo de tarifa seleccionado."));
            TestSupport.onFx(() -> {
                input(form, "txtTarifaImpuesto").setText("13");
                TestSupport.press(form, "Guardar");
                return null;
            });
            waitForOnFx(() -> GlobalApp.panelPrincipalGlobal.lookup("#tv_productoServicio") != null);
        }
        ProductoServicioDto cafe = buscarProducto("INV-T1");
        assertEquals("2391100000200", cafe.getCodigoCabys());
        // 2000 x 1.13 = 2260 as the price with tax.
        assertEquals(0, new BigDecimal("2260").compareTo(cafe.getPrecioConImp()));
        assertEquals(0, new BigDecimal("13").compareTo(cafe.getTarifaImpuesto()));
        assertEquals("8711100000000", buscarProducto("INV-S1").getCodigoCabys());
        assertEquals("S", buscarProducto("INV-S1").getTipo());
        // A null id makes the save an insert that collides with the existing code.
        cafe.setId(null);
        assertEquals("Ya existe un producto o servicio con el código INV-T1.", productos.saveProductoServicio(cafe).getMensaje());

        // A product with an empty CABYS code, to trigger the prompt an invoice line shows.
        ProductoServicioDto sinCabys = nuevoProducto("INV-K1");
        sinCabys.setCodigoCabys("");
        // One-element array so the lambda can hand the status text back to the test.
        String[] filtrada = new String[1];
        // Two answers: the prompt's Asignar CABYS, then the search modal. The modal is filtered at
        // 4% first, then set back to all rates before picking.
        TestSupport.ANSWERS.add(stage -> TestSupport.press(stage, "Asignar CABYS"));
        TestSupport.ANSWERS.add(stage -> {
            ComboBox<String> impuesto = (ComboBox<String>) stage.getScene().lookup("#cbxImpuesto");
            impuesto.setValue("4%");
            input(stage.getScene().getRoot(), "txtDescripcion").setText("cafe");
            TestSupport.press(stage, "Buscar");
            Label estado = (Label) stage.getScene().lookup("#lblEstado");
            waitInFx(() -> estado.getText().contains("encontraron"));
            filtrada[0] = estado.getText();
            impuesto.setValue("Todos");
            elegirCabys("3532100000100", "").accept(stage);
        });
        // Returns true once a code is assigned, and the stored product then holds that code.
        assertTrue(TestSupport.onFx(() -> new FuncionesGenerales().mostrarModalValidaCabys(sinCabys)), "an invoice line asks for the CABYS");
        assertEquals("No se encontraron resultados. Intenta con otros criterios.", filtrada[0], "no coffee code is taxed at 4%");
        assertEquals("3532100000100", buscarProducto("INV-K1").getCodigoCabys());
    }

    @Test
    void entradasYSalidasCambianLaExistencia() throws Exception {
        // The product starts at stock 10. An entry of 5 gives 15, and an exit of 3 then gives 12.
        ProductoServicioDto producto = nuevoProducto("INV-M1");
        FXMLLoader vista = TestSupport.load("/solridor/view/MovimientoInventarioView.fxml");
        MovimientoInventarioViewController controller = vista.getController();
        TableView<?> tabla = (TableView<?>) ((Parent) vista.getRoot()).lookup("#tv_movimientos");
        waitForOnFx(() -> ((ComboBox<?>) ((Parent) vista.getRoot()).lookup("#cbxSucursal")).getValue() != null);
        String[][] movimientos = {{"ENT", "5", "15"}, {"SAL", "3", "12"}};
        for (String[] m : movimientos) {
            String[] nuevo = new String[1];
            // Movement dialog answer. Buscar producto opens the product search, which the second
            // answer handles; then the quantity is typed and the previewed stock is read before
            // Aplicar.
            TestSupport.ANSWERS.add(stage -> {
                TestSupport.press(stage, "Buscar producto");
                input(stage.getScene().getRoot(), "txtCantidadMov").setText(m[1]);
                nuevo[0] = input(stage.getScene().getRoot(), "txtNuevoStock").getText();
                TestSupport.press(stage, "Aplicar");
            });
            TestSupport.ANSWERS.add(elegirProducto("INV-M1"));
            TestSupport.onFx(() -> {
                // The type is set before onBtnCrear, so the dialog opens as an entry or an exit.
                controller.setTipoMovimiento(m[0]);
                return invoke(controller, "onBtnCrear");
            });
            assertEquals(Double.parseDouble(m[2]), Double.parseDouble(nuevo[0]), "new stock shown live");
            assertEquals(0, new BigDecimal(m[2]).compareTo(existencia(producto.getId())));
            waitForOnFx(() -> tabla.getItems().stream()
                    .anyMatch(f -> "INV-M1".equals(((MovimientoInventarioTv) f).getProductoServicio().getCodigo())));
        }
        assertTrue(notifications().containsAll(List.of("Entrada aplicada correctamente.", "Salida aplicada correctamente.")));
        String[] visto = new String[2];
        // This answer only reads the viewing dialog's quantity and title.
        TestSupport.ANSWERS.add(stage -> {
            visto[0] = input(stage.getScene().getRoot(), "txtCantidadMov").getText();
            visto[1] = ((Label) stage.getScene().lookup("#lblTitulo2")).getText();
        });
        TestSupport.onFx(() -> {
            // Selects the first INV-M1 row. The asserted values show it is the exit of 3.
            tabla.getItems().stream().filter(f -> "INV-M1".equals(((MovimientoInventarioTv) f).getProductoServicio().getCodigo()))
                    .findFirst().ifPresent(f -> ((TableView<Object>) tabla).getSelectionModel().select(f));
            return invoke(controller, "onBtnVerMov");
        });
        assertEquals("3.0", visto[0]);
        assertTrue(visto[1].startsWith("Movimiento de salida - "), visto[1]);

        // 13 exceeds the stock of 12, so the exit is refused and the stock stays unchanged.
        Respuesta demasiado = movimiento(producto, "SAL", 13);
        assertEquals("La salida supera la existencia del producto (12).", demasiado.getMensaje());
        assertEquals(0, new BigDecimal("12").compareTo(existencia(producto.getId())));
    }

    @Test
    void avisoDeStockBajo() {
        FXMLLoader vista = TestSupport.load("/solridor/view/AjustesInventarioView.fxml");
        Parent raiz = vista.getRoot();
        // Copy of the issuer taken before the saves, so its name can be compared afterwards.
        EmisorDto antes = Db.copy(SecurityResource.emisor(1), EmisorDto.class);
        // Each row is the option, the minimum and the expected flag. Turning notification off with
        // an empty quantity stores N and 0.
        String[][] ajustes = {{"Si notificar", "8", "S"}, {"No notificar", "", "N"}, {"Si notificar", "5", "S"}};
        for (String[] a : ajustes) {
            TestSupport.onFx(() -> {
                elegir(raiz, "cbxNotifica", a[0]);
                input(raiz, "txtCantidadNotificar").setText(a[1]);
                TestSupport.press(raiz, "Guardar");
                return null;
            });
            assertTrue(TestSupport.lastMessage().startsWith("Ajustes del inventario guardado correctamente."));
            assertEquals(a[2], SecurityResource.emisor(1).getInvNotificaStock());
            assertEquals(0, new BigDecimal(a[1].isEmpty() ? "0" : a[1]).compareTo(SecurityResource.emisor(1).getInvMinStock()));
        }
        assertEquals(antes.getNombre(), SecurityResource.emisor(1).getNombre(), "only the settings change");
    }

    @Test
    void reportesDeInventarioEnPdf() throws Exception {
        // 10 + 6 + 4 - 2 = 18 in stock: two entries totalling 10 and one exit of 2.
        ProductoServicioDto producto = nuevoProducto("INV-R1");
        movimiento(producto, "ENT", 6);
        movimiento(producto, "ENT", 4);
        movimiento(producto, "SAL", 2);
        FXMLLoader vista = TestSupport.load("/solridor/view/ReportesInventarioView.fxml");
        TestSupport.ANSWERS.add(elegirProducto("INV-R1"));
        TestSupport.onFx(() -> invoke(vista.getController(), "onBtnBuscar"));
        assertEquals("Producto de prueba INV-R1", TestSupport.onFx(() -> input(vista.getRoot(), "txtNombre").getText()));

        String entradas = pdf(vista, "onBtnReporteEntradas", "Entradas");
        assertTrue(entradas.contains("Entradas de inventario"), entradas);
        assertTrue(entradas.contains("Movimientos: 2") && entradas.contains("Cantidad total: 10"), entradas);
        // Split with limit -1 keeps trailing pieces, so the piece count minus one equals the
        // occurrences: one per entry observation.
        assertEquals(2, entradas.split("Prueba INV-R1", -1).length - 1, entradas);
        assertTrue(pdf(vista, "onBtnReporteSalidas", "Salidas").contains("Cantidad total: 2"));
        String toma = pdf(vista, "onBtnReporteTomaFisica", "ReporteInventario");
        assertTrue(toma.contains("Toma física de inventario") && toma.contains("INV-R1") && toma.contains("18"), toma);
    }

    // ---- helpers ----

    /** Opens the new-customer form from the list, fills it and presses Guardar. */
    static void nuevoCliente(FXMLLoader lista, String tipo, String cedula, String nombre, String correo) throws Exception {
        // The creation form opens in the main panel, where it is read as the first child.
        TestSupport.onFx(() -> invoke(lista.getController(), "OnBtnCrearReceptor"));
        Parent form = TestSupport.onFx(() -> (Parent) GlobalApp.panelPrincipalGlobal.getChildren().get(0));
        TestSupport.onFx(() -> {
            elegir(form, "cbxTipoIdentificacion", tipo);
            input(form, "txtIdentificacion").setText(cedula);
            input(form, "txtNombre").setText(nombre);
            input(form, "txtCorreo").setText(correo);
            ((CheckBox) form.lookup("#checkActivaUbicacion")).fire();
            input(form, "txtOtrasSenas").setText("Frente al parque");
            TestSupport.press(form, "Guardar");
            return null;
        });
    }

    /** The answer to the product search modal: search the code and pick the row. */
    static Consumer<Stage> elegirProducto(String codigo) {
        // Waits until the search lists exactly that code before selecting, so a stale result is
        // not picked.
        return stage -> {
            input(stage.getScene().getRoot(), "txtNombre").setText(codigo);
            TestSupport.press(stage, "Buscar");
            TableView<?> filas = (TableView<?>) stage.getScene().lookup("#tv_productoServicio");
            waitInFx(() -> filas.getItems().size() == 1 && codigo.equals(((ProductoServicioLte) filas.getItems().get(0)).getCodigo()));
            filas.getSelectionModel().select(0);
            TestSupport.press(stage, "Seleccionar");
        };
    }

    /** The answer to the CABYS search modal: search by code and/or words and pick the first row. */
    static Consumer<Stage> elegirCabys(String codigo, String palabras) {
        // An empty code or empty words leave that criterion blank.
        return stage -> {
            input(stage.getScene().getRoot(), "txtCodigo").setText(codigo);
            input(stage.getScene().getRoot(), "txtDescripcion").setText(palabras);
            TestSupport.press(stage, "Buscar");
            TableView<?> cabys = (TableView<?>) stage.getScene().lookup("#tv_cabys");
            waitInFx(() -> !cabys.getItems().isEmpty());
            cabys.getSelectionModel().select(0);
            TestSupport.press(stage, "Seleccionar");
        };
    }

    /** Runs a report handler of the screen and answers the text of the PDF it wrote. */
    static String pdf(FXMLLoader vista, String handler, String prefijo) throws Exception {
        // Taken before the handler runs, so only files written by it are considered.
        long antes = System.currentTimeMillis();
        TestSupport.onFx(() -> invoke(vista.getController(), handler));
        File[] archivos = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith(prefijo) && n.endsWith(".pdf"));
        // Allows one second of slack for coarse file times. The newest match wins, and orElseThrow
        // fails when no file was written.
        File ultimo = Arrays.stream(archivos).filter(f -> f.lastModified() >= antes - 1000)
                .max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        PdfReader lector = new PdfReader(ultimo.getPath());
        StringBuilder texto = new StringBuilder();
        // PDF pages are numbered from 1.
        for (int i = 1; i <= lector.getNumberOfPages(); i++) {
            texto.append(new PdfTextExtractor(lector).getTextFromPage(i)).append('\n');
        }
        return texto.toString();
    }

    static ProductoServicioDto nuevoProducto(String codigo) {
        // Based on P001 so every other field is valid. A null id makes the save create a new
        // product with stock 10.
        ProductoServicioDto p = buscarProducto("P001");
        p.setId(null);
        p.setCodigo(codigo);
        p.setDescripcion("Producto de prueba " + codigo);
        p.setExistencia(BigDecimal.TEN);
        p.setEmisor(new EmisorDto(1));
        p.setSucursalEmisor(new SucursalEmisorDto(1));
        return (ProductoServicioDto) productos.saveProductoServicio(p).getResultado("ProductoServicio");
    }

    static ProductoServicioDto buscarProducto(String codigo) {
        return Db.copy(Db.list("productos", ProductoServicioDto.class).stream().filter(p -> codigo.equals(p.getCodigo()))
                .findFirst().orElseThrow(), ProductoServicioDto.class);
    }

    static BigDecimal existencia(Integer id) {
        // Read through the service, because the local DTO keeps the stock it had when it was
        // saved.
        return ((ProductoServicioDto) productos.getProductoServicioId(id).getResultado("ProductoServicio")).getExistencia();
    }

    /**
     * Saves straight through the service for branch 1, skipping the screen. The observation names
     * the product so the reports can count its rows.
     */
    static Respuesta movimiento(ProductoServicioDto producto, String tipo, double cantidad) {
        MovimientoInventarioTv mov = new MovimientoInventarioTv();
        mov.setTipo(tipo);
        mov.setCantidad(cantidad);
        mov.setIdSucursal(1);
        mov.setObservaciones("Prueba " + producto.getCodigo());
        mov.setProductoServicio(producto);
        return ((MovimientoInventarioService) AppContext.getInstance().get("MovimientoInventarioService")).save(mov);
    }

    static void elegir(Parent raiz, String id, String texto) {
        // Selects the item whose text equals the given text, and fails when that option is absent.
        ComboBox<Object> combo = (ComboBox<Object>) raiz.lookup("#" + id);
        combo.getSelectionModel().select(combo.getItems().stream().filter(t -> texto.equals(t.toString())).findFirst().orElseThrow());
    }
}
