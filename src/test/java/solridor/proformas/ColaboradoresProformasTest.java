package solridor.proformas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.ANSWERS;
import static solridor.TestSupport.closeWindows;
import static solridor.TestSupport.field;
import static solridor.TestSupport.invoke;
import static solridor.TestSupport.lastMessage;
import static solridor.TestSupport.lastRow;
import static solridor.TestSupport.loadSystemParameters;
import static solridor.TestSupport.notifications;
import static solridor.TestSupport.onFx;
import static solridor.TestSupport.open;
import static solridor.TestSupport.openCashBox;
import static solridor.TestSupport.press;
import static solridor.TestSupport.show;
import static solridor.TestSupport.waitFor;
import static solridor.TestSupport.waitForOnFx;
import static solridor.TestSupport.waitInFx;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.controller.ColaboradorFacViewController;
import solridor.model.*;
import solridor.service.*;
import solridor.stub.Comprobantes;
import solridor.stub.Db;
import solridor.stub.Mail;
import solridor.stub.SecurityResource;
import solridor.util.AppContext;
import solridor.util.ESTADO;

/** Collaborator invoice, internal record, purchase invoice, proformas, against the stand-in. */
class ColaboradoresProformasTest {

    /**
     * Today's date in ISO form, used as both ends of the date range for the commission and expense
     * reports.
     */
    private static final String HOY = LocalDate.now().toString();
    private static ProductoServicioDto mesa;
    private static ProductoServicioDto silla;
    private static ColaboradorDto ana;
    /**
     * Main panel into which views opened from other screens are placed;
     * `panel.getChildren().get(0)` is read as the newly opened view.
     */
    private static AnchorPane panel;

    @BeforeAll
    static void preparar() {
        TestSupport.loginAdmin();
        loadSystemParameters();
        GlobalApp.vBoxNotificaciones = onFx(VBox::new);
        // Created on the FX thread and shown so that views placed into it are laid out and can be
        // looked up.
        panel = onFx(AnchorPane::new);
        GlobalApp.panelPrincipalGlobal = panel;
        show(panel);
        // An open cash box is needed to send documents; the internal record test checks that it
        // keeps this box's id.
        openCashBox(10000, "amora", null);
        mesa = TestSupport.product("FX9A", "Mesa plegable", "3612000000100", "08", 13, 20000, 100);
        silla = TestSupport.product("FX9B", "Silla de madera", "3612000000100", "08", 13, 5000, 100);
        ColaboradorDto nueva = new ColaboradorDto();
        nueva.setNombre("Ana Comisión Nueve");
        nueva.setRol("Vendedora");
        // Ana's own default share of 15 % is what the split dialog shows first, leaving 85 % for
        // the business.
        nueva.setPorcentaje(new BigDecimal(15));
        nueva.setEstado("A");
        nueva.setEmpresa(new EmpresaDto(1));
        // Saved through the real service from `AppContext`, so `ana` holds the stored collaborator
        // with its id, which later lookups compare against.
        ana = (ColaboradorDto) ((ColaboradoresService) AppContext.getInstance().get("ColaboradoresService")).save(nueva)
                .getResultado(ESTADO.OK.VALUE());
    }

    @AfterAll
    static void cerrar() {
        closeWindows();
    }

    /** An invoice whose first line earns Ana 30 %; refused first without the customer a factura needs. */
    @Test
    void facturaConComisionDeColaboradorPorLinea() throws Exception {
        Object c = open("/solridor/view/FacturacionColView.fxml");
        esperarCatalogos(c);
        // One mesa at 20000 + 13 % = 22600, and two sillas at 5000 make 10000 + 13 % = 11300.
        agregar(c, "FX9A", 1);
        agregar(c, "FX9B", 2);
        onFx(() -> invoke(c, "OnEnviarFactura"));
        // Sending without a customer is refused with this notification and stores nothing, so the
        // count taken later is not affected.
        assertTrue(notifications().contains("El dato del cliente es obligatorio en facturas electrónicas."));

        TableView<DetalleComprobanteTv> tabla = field(c, "tv_detalleComprobante");
        // Gives Ana 30 % of row 0. The business share shown in the dialog is 100 − 30 = 70.
        assertEquals("70", elegirAna(tabla, 0, "30"));
        // The row shows the collaborator's name and percentage as "Ana %30", with no space after
        // the percent sign.
        assertEquals("Ana %30", onFx(() -> tabla.getItems().get(0).detalleColaborador.get()));

        ANSWERS.add(stage -> {
            ((TextField) buscar(stage.getScene().getRoot(), "#txtNombre")).setText("112340567");
            waitInFx(() -> ((TableView<?>) buscar(stage.getScene().getRoot(), "#tv_clientes")).getItems().size() == 1);
            press(stage, "Seleccionar");
        });
        ANSWERS.add(stage -> {
            waitInFx(() -> !((ButtonBase) buscar(stage.getScene().getRoot(), "#btnGuardar")).isDisable());
            press(stage, "Guardar");
        });
        // The search-customer control's own click handler opens the lookup dialog, and then the
        // confirmation form, using the two answers queued above.
        onFx(() -> clic(field(c, "btnBuscarCliente")));
        int antes = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        ComprobanteElectronicoDto factura = lastRow("comprobantes", ComprobanteElectronicoDto.class, antes);

        assertEquals("01", factura.getTipoCom());
        assertEquals("María Fernández Solís", factura.getReceptor().getNombre());
        DetalleComElectronicoDto primera = factura.getListaDetalleComprobantes().get(0);
        // The split is stored on the detail line: the first line keeps Ana's id and 30, and the
        // second line, never assigned, has no collaborator.
        assertEquals(ana.getId(), Comprobantes.campo(primera, "idColaborador"));
        assertEquals(30, Comprobantes.campo(primera, "porcentajeColaborador"));
        assertNull(Comprobantes.campo(factura.getListaDetalleComprobantes().get(1), "idColaborador"));
        // The commission report reads the kept split: 30 % of the first line's 22,600.
        List<DetalleVentasColaboradorTv> comision = (List<DetalleVentasColaboradorTv>) ((ColaboradoresService) AppContext.getInstance()
                .get("ColaboradoresService")).getDetalleColaborador(ana.getId(), HOY, HOY).getResultado(ESTADO.OK.VALUE());
        assertEquals(1, comision.size());
        // Only one line was assigned, so the report has one row: 30 % of 22600 = 6780.
        assertEquals(6780, comision.get(0).getMonto(), 0.01);
    }

    /** The collaborator / business split of ColaboradorFacView: the collaborator's own % first, 100 minus it, 0 past 100. */
    @Test
    void repartoEntreColaboradorYNegocio() {
        FXMLLoader loader = TestSupport.load("/solridor/view/ColaboradorFacView.fxml");
        ColaboradorFacViewController c = loader.getController();
        show(loader.getRoot());
        ComboBox<ColaboradorDto> combo = field(c, "cbxColaborador");
        TextField colaborador = field(c, "txtPorcentajeColaborador");
        TextField negocio = field(c, "txtPorcentajeNegocio");
        // The collaborator list loads in the background. Ana is selected only once she appears in
        // it.
        waitForOnFx(() -> combo.getItems().stream().anyMatch(x -> x.getId().equals(ana.getId())));
        onFx(() -> seleccionarAna(combo));
        assertEquals("15", onFx(colaborador::getText));
        assertEquals("85", onFx(negocio::getText));
        // A collaborator share of 150 is above 100, so the business share becomes 0.
        assertEquals("0", onFx(() -> texto(colaborador, "150", negocio)));
        // A non-numeric entry is not kept: the collaborator field still reads "150" after "4x" is
        // typed.
        assertEquals("150", onFx(() -> texto(colaborador, "4x", colaborador)));
        // An empty collaborator share leaves all 100 to the business.
        assertEquals("100", onFx(() -> texto(colaborador, "", negocio)));
        onFx(() -> {
            colaborador.setText("25");
            return invoke(c, "OnBtnAplicar");
        });
        assertTrue(c.aplico);
        assertEquals(ana.getId(), c.getColaboradorActual().getId());
        // Apply hands back Ana with the edited 25 in place of her stored 15.
        assertEquals(25, c.getColaboradorActual().getPorcentaje());
        // The returned collaborator's name is "Ana", not the full stored name.
        assertEquals("Ana", c.getColaboradorActual().getNombre());
    }

    /** An internal record, stored with consecutivo "0", not sent to Hacienda; refused first with no lines. */
    @Test
    void registroInternoConColaborador() throws Exception {
        Object c = open("/solridor/view/RegistroInternoView.fxml");
        esperarCatalogos(c);
        // With no lines the send is refused with a notification, before any other check.
        onFx(() -> invoke(c, "OnEnviarFactura"));
        assertTrue(notifications().contains("Debe de ingresar como mínimo un producto o servicio."));
        agregar(c, "FX9B", 1);
        agregar(c, "FX9A", 1);
        // Row 1 is the mesa. No percentage is typed, so Ana's default 15 applies and the business
        // share shown is 85.
        assertEquals("85", elegirAna(field(c, "tv_detalleComprobante"), 1, null));
        int antes = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        ComprobanteElectronicoDto registro = lastRow("comprobantes", ComprobanteElectronicoDto.class, antes);

        assertEquals("04", registro.getTipoCom());
        // The internal record, type "04", is stored as a draft with consecutive "0" and no
        // Hacienda record.
        assertEquals("0", registro.getNumeroConsecutivo());
        assertEquals("S", Comprobantes.campo(registro, "borrador"));
        assertNull(Comprobantes.hacienda(registro.getClave()));
        assertEquals(GlobalApp.cajaActual.getId(), Comprobantes.campo(registro, "idCaja"));
        // Silla 5000 + mesa 20000 = 25000, and with 13 % the total is 28250.
        assertEquals(0, new BigDecimal("28250").compareTo(registro.getTotalComprobanteResumen()));
        assertNull(Comprobantes.campo(registro.getListaDetalleComprobantes().get(0), "idColaborador"));
        assertEquals(ana.getId(), Comprobantes.campo(registro.getListaDetalleComprobantes().get(1), "idColaborador"));
        // The stored percentage is Ana's default 15, taken from the dialog without any change.
        assertEquals(15, Comprobantes.campo(registro.getListaDetalleComprobantes().get(1), "porcentajeColaborador"));
    }

    /** An internal record with a 4 % line fully exonerated (4 points): the tax exonerated is 4 % of the line, not 4/13 of its tax. */
    @Test
    void registroInternoConLineaAl4Exonerada() throws Exception {
        // FX9C is created inside this test, so only this test uses it: price 1000 at 4 %.
        TestSupport.product("FX9C", "Harina de maíz", "2316100000100", "04", 4, 1000, 100);
        Object c = open("/solridor/view/RegistroInternoView.fxml");
        esperarCatalogos(c);
        agregar(c, "FX9C", 1);
        exonerar(c, "ZF-2024-00158", "4");
        int antes = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        DetalleComElectronicoDto linea = lastRow("comprobantes", ComprobanteElectronicoDto.class, antes).getListaDetalleComprobantes().get(0);

        // Exonerating 4 points of 1000 gives 40, not 4/13 of the 40 of tax (about 12.31).
        assertEquals(0, new BigDecimal("40").compareTo(linea.getMontoImpuestoExoneracion()), "exonerado " + linea.getMontoImpuestoExoneracion());
        // The line's tax amount is also stored as 40.
        assertEquals(0, new BigDecimal("40").compareTo(linea.getMontoImpuesto()), "impuesto " + linea.getMontoImpuesto());
    }

    /** A purchase invoice (08) from a registered supplier, numbered from the branch counter, listed as an expense. */
    @Test
    void facturaDeCompraAProveedorRegistrado() throws Exception {
        Object c = open("/solridor/view/FacturacionCompraView.fxml");
        esperarCatalogos(c);
        agregar(c, "FX9A", 2);
        agregar(c, "FX9B", 4);
        // Without a supplier as emisor, the purchase invoice is refused and nothing is stored in
        // `comprobantesCompra`.
        onFx(() -> invoke(c, "OnEnviarFactura"));
        assertTrue(lastMessage().startsWith("El dato del Emisor es obligatorio en facturas electrónicas de compra."), lastMessage());

        elegirProveedor(c);
        onFx(() -> {
            TestSupport.<TextField>field(c, "txtDocReferencia").setText("Compra de mobiliario usado");
            return null;
        });
        // The branch counter is read before sending: the document must use this value, and the
        // counter must then advance by one.
        int numero = SecurityResource.sucursal(1).getSecuenciaFacturaCompra();
        int antes = Db.list("comprobantesCompra", ComprobanteCompraDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        ComprobanteCompraDto compra = lastRow("comprobantesCompra", ComprobanteCompraDto.class, antes);

        assertEquals("08", compra.getTipoCom());
        // The consecutive number is a fixed prefix followed by the counter padded with zeros to
        // ten digits.
        assertEquals(String.format("0010000108%010d", numero), compra.getNumeroConsecutivo());
        assertTrue(compra.getClave().matches("506\\d{6}003101123456" + compra.getNumeroConsecutivo() + "1\\d{8}"), compra.getClave());
        assertEquals(numero + 1, SecurityResource.sucursal(1).getSecuenciaFacturaCompra());
        assertEquals("1", compra.getReceptor().getCodigoProvincia());
        // 2 × 20000 + 4 × 5000 = 60000, and with 13 % the total is 67800.
        assertEquals(0, new BigDecimal("67800").compareTo(compra.getTotalComprobanteResumen()));
        List<ComprobanteRecepcionResumenDto> gastos = (List<ComprobanteRecepcionResumenDto>) ((ComprobanteRecepcionService) AppContext
                .getInstance().get("ComprobanteRecepcionService")).getGastosEmisor(1, HOY, HOY).getResultado(ESTADO.OK.VALUE());
        // The expense listing for today includes this purchase, matched by type, consecutive
        // number and supplier name.
        assertTrue(gastos.stream().anyMatch(g -> "08".equals(g.getTipoCom()) && compra.getNumeroConsecutivo().equals(g.getConsecutivo())
                && "Distribuidora El Roble S.A.".equals(g.getEmisor())));
    }

    /** A purchase invoice with a goods line exonerated by AL-00012345-25: the sale counts the line once, the total is the lines'. */
    @Test
    void facturaDeCompraConLineaExonerada() throws Exception {
        Object c = open("/solridor/view/FacturacionCompraView.fxml");
        esperarCatalogos(c);
        agregar(c, "FX9A", 1);
        exonerar(c, "AL-00012345-25", null);
        elegirProveedor(c);
        int antes = Db.list("comprobantesCompra", ComprobanteCompraDto.class).size();
        onFx(() -> invoke(c, "OnEnviarFactura"));
        ComprobanteCompraDto compra = lastRow("comprobantesCompra", ComprobanteCompraDto.class, antes);

        // The sale summary counts the exonerated 20000 line once.
        assertEquals(0, new BigDecimal("20000").compareTo(compra.getTotalVentaResumen()), "venta " + compra.getTotalVentaResumen());
        BigDecimal lineas = compra.getListaDetalleComprobantes().stream().map(l -> (BigDecimal) Comprobantes.campo(l, "montoTotalLinea"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The document total is compared with the sum of the stored line totals, computed here
        // with `BigDecimal` to avoid rounding drift.
        assertEquals(0, lineas.compareTo(compra.getTotalComprobanteResumen()), lineas + " <> " + compra.getTotalComprobanteResumen());
    }

    /** A proforma for a new customer, then edited from its summary (one line removed): the same proforma is updated. */
    @Test
    void proformaCreadaYEditada() throws Exception {
        Object c = open("/solridor/view/FacturacionProformaView.fxml");
        // The proforma screen needs its document type set before it can be used; "01" is passed
        // here.
        onFx(() -> invoke(c, "setTipoComprobanteGlobal", "01"));
        waitForOnFx(() -> TestSupport.<ComboBox<?>>field(c, "cbxMoneda").getValue() != null);
        // These handlers take an event parameter, so a null `Object` is passed as the single
        // argument.
        onFx(() -> invoke(c, "OnEnviarFactura", (Object) null));
        assertTrue(lastMessage().startsWith("Debe de ingresar como mínimo un producto o servicio."), lastMessage());
        agregar(c, "FX9A", 3);
        agregar(c, "FX9B", 2);
        ANSWERS.add(stage -> {
            ((TextField) buscar(stage.getScene().getRoot(), "#txtIdentificacion")).setText("114569990");
            ((TextField) buscar(stage.getScene().getRoot(), "#txtNombre")).setText("Lucía Proforma Prueba");
            ((TextField) buscar(stage.getScene().getRoot(), "#txtCorreo")).setText("lucia.proforma@correo.cr");
            press(stage, "Guardar");
        });
        int antes = Db.list("proformas", ComprobanteProformaDto.class).size();
        onFx(() -> {
            clic(field(c, "imgEditarEmisor"));
            TestSupport.<TextInputControl>field(c, "txtDocReferencia").setText("Cotización salón de eventos");
            return invoke(c, "OnEnviarFactura", (Object) null);
        });
        ComprobanteProformaDto proforma = lastRow("proformas", ComprobanteProformaDto.class, antes);
        assertEquals("Lucía Proforma Prueba", proforma.getReceptor().getNombre());
        // A positive id shows that the quick-created customer was stored before the proforma.
        assertTrue(proforma.getReceptor().getId() > 0);
        assertEquals("Cotización salón de eventos", proforma.getDocumentoReferencia());
        assertEquals(2, proforma.getListaDetalleComprobantes().size());
        // 3 × 20000 + 2 × 5000 = 70000, and with 13 % the total is 79100.
        assertEquals(0, new BigDecimal("79100").compareTo(proforma.getTotalComprobanteResumen()));

        FXMLLoader resumen = TestSupport.load("/solridor/view/ProformaResumenView.fxml");
        show(resumen.getRoot());
        // Setting the id loads the stored proforma into the summary view. Its total label is
        // parsed back to compare the amount.
        onFx(() -> invoke(resumen.getController(), "setIdProforma", proforma.getId()));
        assertEquals(0, new BigDecimal("79100").compareTo(new BigDecimal(onFx(() -> ((Label) buscar(resumen.getRoot(), "#lblTotalcom")).getText()))));
        onFx(() -> invoke(resumen.getController(), "onBtnEditar"));
        // Edit places the editor view into the shared main panel. It is taken as that panel's
        // first child.
        Parent editor = onFx(() -> (Parent) panel.getChildren().get(0));
        waitForOnFx(() -> ((ComboBox<?>) buscar(editor, "#cbxMoneda")).getValue() != null);
        onFx(() -> {
            TableView<?> detalle = buscar(editor, "#tv_detalleComprobante");
            detalle.getSelectionModel().select(1);
            // Row 1 is the silla line. Removing it and sending again leaves only the mesa line.
            press(editor, "Eliminar línea");
            ((ButtonBase) buscar(editor, "#btnEnviarFactura")).fire();
            return null;
        });
        // The store is polled, not read once, until the same proforma id appears with one line,
        // which shows it was updated in place.
        waitFor(() -> Db.list("proformas", ComprobanteProformaDto.class).stream()
                .anyMatch(p -> p.getId().equals(proforma.getId()) && p.getListaDetalleComprobantes().size() == 1));
        ComprobanteProformaDto editada = Db.list("proformas", ComprobanteProformaDto.class).stream()
                .filter(p -> p.getId().equals(proforma.getId())).findFirst().get();
        assertEquals("Mesa plegable", editada.getListaDetalleComprobantes().get(0).getDetalle());
        // Only the three mesas remain: 60000 + 13 % = 67800.
        assertEquals(0, new BigDecimal("67800").compareTo(editada.getTotalComprobanteResumen()));
    }

    /** Find two proformas by customer, view one, e-mail it (a bad address first), delete the other. */
    @Test
    void proformasVerEnviarPorCorreoYEliminar() throws Exception {
        // Both proformas are saved directly through the service, so only the list screen is tested
        // here.
        ComprobanteProformaDto primera = guardarProforma("Cliente Once Primero", 1, 1);
        ComprobanteProformaDto segunda = guardarProforma("Cliente Once Segundo", 2, 1);
        Object c = open("/solridor/view/ProformasView.fxml");
        TableView<FacturasTv> tabla = field(c, "tv_facturas");
        waitForOnFx(() -> TestSupport.<ComboBox<?>>field(c, "cbxSucursal").getValue() != null);
        onFx(() -> {
            // The lower-case search text "cliente once" is expected to match both saved customer
            // names.
            TestSupport.<TextField>field(c, "txtCliente").setText("cliente once");
            return invoke(c, "onBtnBuscar", (Object) null);
        });
        waitForOnFx(() -> tabla.getItems().size() == 2);
        // Viewing with nothing selected posts a message and opens nothing.
        onFx(() -> invoke(c, "onBtnVerFactura", (Object) null));
        assertTrue(lastMessage().startsWith("Debe de seleccionar un comprobante."), lastMessage());

        seleccionar(tabla, primera.getId());
        // The view dialog is closed right away. Its content is then checked through the last
        // message, which holds the customer and both lines in order.
        ANSWERS.add(stage -> press(stage, "Cerrar"));
        onFx(() -> invoke(c, "onBtnVerFactura", (Object) null));
        assertTrue(lastMessage().matches(".*Cliente Once Primero.*Mesa plegable.*Silla de madera.*"), lastMessage());

        // Filled by the dialog handler and read after the handler returns, because the answer runs
        // inside the e-mail dialog's lifetime.
        List<String> respuestas = new ArrayList<>();
        ANSWERS.add(stage -> {
            Text respuesta = buscar(stage.getScene().getRoot(), "#txtRespuesta");
            TextField destino = buscar(stage.getScene().getRoot(), "#txtDestino");
            // A malformed address is tried first and must fail, then a valid one. The response
            // text is cleared before each try so that the wait sees the new result.
            for (String correo : new String[] {"cliente-once.correo.cr", "cliente.once@correo.cr"}) {
                respuesta.setText("");
                destino.setText(correo);
                press(stage, "Enviar");
                waitInFx(() -> respuesta.getText().startsWith("Correo") || respuesta.getText().startsWith("Error"));
                respuestas.add(respuesta.getText());
            }
            press(stage, "Cerrar");
        });
        onFx(() -> invoke(c, "onBtnReenviarCorreo", (Object) null));
        assertEquals(List.of("Error al enviar el correo.", "Correo enviado exitosamente."), respuestas);
        Path mensaje;
        try (Stream<Path> archivos = Files.walk(Mail.outbox())) {
            // Of all sent files named after this proforma, the greatest path is taken.
            mensaje = archivos.filter(a -> a.endsWith("Proforma-" + primera.getId() + ".pdf")).max(Path::compareTo).get();
        }
        // The attachment is read as ISO-8859-1 bytes only to check the PDF header.
        assertTrue(new String(Files.readAllBytes(mensaje), "ISO-8859-1").startsWith("%PDF"));
        String texto = Files.readString(mensaje.resolveSibling("message.txt"));
        // The message file next to the attachment records the recipient and the subject with the
        // proforma number.
        assertTrue(texto.startsWith("To: cliente.once@correo.cr\nSubject: Proforma N° " + primera.getId()), texto);

        seleccionar(tabla, segunda.getId());
        // The deletion confirmation is accepted. The table then shrinks to one row, and the
        // proforma is gone from the store.
        ANSWERS.add(stage -> press(stage, "Aceptar"));
        onFx(() -> invoke(c, "onBtnEliminarProforma", (Object) null));
        assertTrue(lastMessage().startsWith("Proforma eliminada correctamente."), lastMessage());
        waitForOnFx(() -> tabla.getItems().size() == 1);
        assertTrue(Db.list("proformas", ComprobanteProformaDto.class).stream().noneMatch(p -> p.getId().equals(segunda.getId())));
    }

    /** A proforma's "Facturar": the proforma opens in the invoice screen and is sent as an invoice with the proforma's lines. */
    @Test
    void proformaConvertidaEnFactura() throws Exception {
        // "María Fernández Solís" is looked up among stored customers, so the proforma gets that
        // existing receptor and id.
        ComprobanteProformaDto proforma = guardarProforma("María Fernández Solís", 2, 3);
        Object c = open("/solridor/view/ProformasView.fxml");
        TableView<FacturasTv> tabla = field(c, "tv_facturas");
        waitForOnFx(() -> TestSupport.<ComboBox<?>>field(c, "cbxSucursal").getValue() != null);
        onFx(() -> invoke(c, "onBtnBuscar", (Object) null));
        waitForOnFx(() -> tabla.getItems().stream().anyMatch(f -> f.getFactura().getId().equals(proforma.getId())));
        seleccionar(tabla, proforma.getId());
        // Invoicing opens the invoice screen in the main panel, loaded with the proforma's lines
        // and customer.
        onFx(() -> invoke(c, "onBtnFacturar", (Object) null));
        // The branch and the sale-condition catalog must be loaded before sending, as on any
        // invoice screen.
        Parent factura = onFx(() -> (Parent) panel.getChildren().get(0));
        waitForOnFx(() -> buscar(factura, "#cbxSucursal") != null && ((ComboBox<?>) buscar(factura, "#cbxSucursal")).getValue() != null
                && !((ComboBox<?>) buscar(factura, "#cbxCondicionVenta")).getItems().isEmpty());
        assertEquals(2, onFx(() -> ((TableView<?>) buscar(factura, "#tv_detalleComprobante")).getItems().size()));
        int antes = Db.list("comprobantes", ComprobanteElectronicoDto.class).size();
        onFx(() -> {
            ((ButtonBase) buscar(factura, "#btnEnviarFactura")).fire();
            return null;
        });
        ComprobanteElectronicoDto emitida = lastRow("comprobantes", ComprobanteElectronicoDto.class, antes);
        assertEquals("01", emitida.getTipoCom());
        assertEquals(proforma.getReceptor().getId(), emitida.getReceptor().getId());
        assertEquals(0, proforma.getTotalComprobanteResumen().compareTo(emitida.getTotalComprobanteResumen()));
        // Lines are compared by detail and whole quantity in order, for example "Mesa plegable x2"
        // and "Silla de madera x3".
        assertEquals(proforma.getListaDetalleComprobantes().stream().map(l -> l.getDetalle() + " x" + l.getCantidad().intValue()).toList(),
                emitida.getListaDetalleComprobantes().stream().map(l -> l.getDetalle() + " x" + l.getCantidad().intValue()).toList());
    }

    /** A proforma saved through ProformaService (as the proforma screen does), for an existing customer or a new name. */
    private static ComprobanteProformaDto guardarProforma(String cliente, int mesas, int sillas) {
        ComprobanteProformaDto proforma = new ComprobanteProformaDto();
        // Reuses a stored customer with that exact name. Otherwise it builds an unsaved receptor
        // from JSON with the next free id of "receptores".
        proforma.setReceptor(Db.list("receptores", ReceptorDto.class).stream().filter(r -> cliente.equals(r.getNombre())).findFirst()
                .orElseGet(() -> Db.GSON.fromJson("{\"id\":" + Db.nextId("receptores") + ",\"nombre\":\"" + cliente + "\"}", ReceptorDto.class)));
        proforma.setFechaEmision(LocalDateTime.now());
        proforma.setTipoCom("01");
        proforma.setEmisor(new EmisorDto(1));
        proforma.setSucursal(new SucursalEmisorDto(1));
        proforma.setCodigoMonedaResumen("CRC");
        proforma.setTipoCambioResumen(BigDecimal.ONE);
        proforma.setListaDetalleComprobantes(new ArrayList<>());
        BigDecimal venta = BigDecimal.ZERO;
        for (ProductoServicioDto producto : List.of(mesa, silla)) {
            // Mesa takes the first count and silla the second, compared by identity with the
            // shared static products.
            BigDecimal cantidad = new BigDecimal(producto == mesa ? mesas : sillas);
            BigDecimal monto = producto.getPrecioSinImp().multiply(cantidad);
            DetalleComProformaDto linea = new DetalleComProformaDto();
            linea.setDetalle(producto.getDescripcion());
            linea.setCantidad(cantidad);
            linea.setPrecioUnitario(producto.getPrecioSinImp());
            linea.setMontoTotal(monto);
            linea.setMontoDescuento(BigDecimal.ZERO);
            linea.setSubTotal(monto);
            // Every line is taxed at a fixed 13 %, for example one mesa at 20000 gives 2600 of tax
            // and a line total of 22600.
            linea.setMontoImpuesto(monto.multiply(new BigDecimal("0.13")));
            linea.setMontoTotalLinea(monto.multiply(new BigDecimal("1.13")));
            linea.setProductoServicio(producto);
            proforma.getListaDetalleComprobantes().add(linea);
            venta = venta.add(monto);
        }
        proforma.setTotalVentaResumen(venta);
        proforma.setTotalDescuentosResumen(BigDecimal.ZERO);
        // Summary tax and total use the same 13 % on the whole sale, so they match the sum of the
        // lines.
        proforma.setMontoImpuestoResumen(venta.multiply(new BigDecimal("0.13")));
        proforma.setTotalComprobanteResumen(venta.multiply(new BigDecimal("1.13")));
        int antes = Db.list("proformas", ComprobanteProformaDto.class).size();
        assertTrue(((ProformaService) AppContext.getInstance().get("ProformaService")).saveComprobante(proforma).getEstado());
        // Returns the row as stored, so its id and receptor are the ones the tests look up in the
        // screens.
        return lastRow("proformas", ComprobanteProformaDto.class, antes);
    }

    private void esperarCatalogos(Object c) {
        // Sending before the branch and the sale conditions are loaded would race with the
        // background catalog load.
        waitForOnFx(() -> TestSupport.<ComboBox<?>>field(c, "cbxSucursal").getValue() != null
                && !TestSupport.<ComboBox<?>>field(c, "cbxCondicionVenta").getItems().isEmpty());
    }

    private void agregar(Object c, String codigo, int cantidad) {
        // The row count is taken first so that the wait below expects exactly one new row. A code
        // that updates an existing line would leave the count unchanged.
        int filas = onFx(() -> TestSupport.<TableView<?>>field(c, "tv_detalleComprobante").getItems().size());
        onFx(() -> {
            TestSupport.<TextField>field(c, "txtCantidad").setText(String.valueOf(cantidad));
            TestSupport.<TextField>field(c, "txtCodigoPS").setText(codigo);
            return invoke(c, "onEnterTxtCodigoPS", (Object) null);
        });
        // Waits for the row, because the product is added asynchronously after the Enter handler
        // returns.
        waitForOnFx(() -> TestSupport.<TableView<?>>field(c, "tv_detalleComprobante").getItems().size() == filas + 1);
    }

    /** Picks the registered supplier 3101654321 as the purchase invoice's emisor, through its dialog. */
    private static void elegirProveedor(Object c) {
        // Validating the identification fills in the supplier's registered data. Save is pressed
        // once the name has arrived and the button is enabled.
        ANSWERS.add(stage -> {
            Parent raiz = stage.getScene().getRoot();
            ((TextField) buscar(raiz, "#txtIdentificacion")).setText("3101654321");
            press(stage, "Validar");
            waitInFx(() -> "Distribuidora El Roble S.A.".equals(((TextField) buscar(raiz, "#txtNombre")).getText())
                    && !((ButtonBase) buscar(raiz, "#btnGuardar")).isDisable());
            press(stage, "Guardar");
        });
        // This `clic` calls the image's own click handler, not its parent's.
        onFx(() -> clic(field(c, "imgEditarEmisor")));
    }

    /** Exonerates the first line with this document (Buscar, then the points given, if any, then Aplicar). */
    private static void exonerar(Object c, String documento, String puntos) {
        // The dialog looks the document up first. Points typed afterwards replace the exoneration
        // share that the lookup filled in.
        ANSWERS.add(stage -> {
            waitInFx(() -> !((ComboBox<?>) stage.getScene().lookup("#cbxInstituciones")).getItems().isEmpty());
            ((TextField) stage.getScene().lookup("#txtNumeroDoc")).setText(documento);
            press(stage, "Buscar");
            // With no points given, the exoneration keeps what the document lookup set.
            if (puntos != null) {
                ((TextField) stage.getScene().lookup("#txtPorcentaje")).setText(puntos);
            }
            press(stage, "Aplicar");
        });
        onFx(() -> {
            TestSupport.<TableView<?>>field(c, "tv_detalleComprobante").getSelectionModel().select(0);
            return invoke(c, "onBtnExonerarLinea");
        });
    }

    /** The "% Colaborador" button of a row, answered with Ana (and a percentage, if given); answers the business share shown. */
    private static String elegirAna(TableView<?> tabla, int fila, String porcentaje) {
        // A one-element array carries the business share out of the dialog lambda, which cannot
        // assign a local variable.
        String[] negocio = new String[1];
        ANSWERS.add(stage -> {
            ComboBox<ColaboradorDto> combo = buscar(stage.getScene().getRoot(), "#cbxColaborador");
            waitInFx(() -> combo.getItems().stream().anyMatch(x -> x.getId().equals(ana.getId())));
            seleccionarAna(combo);
            if (porcentaje != null) {
                ((TextField) buscar(stage.getScene().getRoot(), "#txtPorcentajeColaborador")).setText(porcentaje);
            }
            negocio[0] = ((TextField) buscar(stage.getScene().getRoot(), "#txtPorcentajeNegocio")).getText();
            press(stage, "Aplicar");
        });
        onFx(() -> {
            // Layout is forced so that the table's cells exist and have indexes before they are
            // searched.
            tabla.layout();
            for (Node n : tabla.lookupAll(".table-cell")) {
                // The collaborator button is taken to be the first cell in the row whose graphic
                // is a button.
                if (((TableCell<?, ?>) n).getIndex() == fila && ((TableCell<?, ?>) n).getGraphic() instanceof ButtonBase) {
                    ((ButtonBase) ((TableCell<?, ?>) n).getGraphic()).fire();
                    return null;
                }
            }
            // Fails the test if the row has no such button, so a missing cell is reported instead
            // of leaving the queued answer unused.
            throw new AssertionError("No hay botón de colaborador en la fila " + fila);
        });
        // Read after `onFx` returns, by which time the dialog answer has run and stored the value.
        return negocio[0];
    }

    private static Object seleccionarAna(ComboBox<ColaboradorDto> combo) {
        // Selects by Ana's id, because the list's objects differ from the one saved in `preparar`.
        combo.getSelectionModel().select(combo.getItems().stream().filter(x -> x.getId().equals(ana.getId())).findFirst().get());
        return null;
    }

    private static void seleccionar(TableView<FacturasTv> tabla, Integer id) {
        onFx(() -> {
            // The row is found by the proforma id inside each table item, not by its position.
            tabla.getSelectionModel().select(tabla.getItems().stream().filter(f -> f.getFactura().getId().equals(id)).findFirst().get());
            return null;
        });
    }

    private static String texto(TextField campo, String valor, TextField leido) {
        // Writes one field and reads another, possibly the same, so the listeners that link the
        // two fields have run by the time it is read.
        campo.setText(valor);
        return leido.getText();
    }

    private static Object clic(ImageView imagen) {
        // Fires the image's handler with a null event, which works only while that handler ignores
        // its event argument.
        imagen.getOnMouseClicked().handle(null);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T buscar(Parent raiz, String selector) {
        // Unchecked cast to whatever type the caller expects. A wrong type fails at the call site
        // with a `ClassCastException`, and a selector that matches nothing returns null.
        return (T) raiz.lookup(selector);
    }
}
