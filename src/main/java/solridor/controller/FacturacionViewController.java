package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.ActividadEmisorDto;
import solridor.model.CajaDto;
import solridor.model.CodigoDescuentoDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.CondicionVentaDto;
import solridor.model.DetalleComElectronicoDto;
import solridor.model.DetalleComProformaDto;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.MedioPagoDto;
import solridor.model.MonedaDto;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.ResolucionHaciendaDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoComprobante;
import solridor.service.ProductoServicioService;
import solridor.service.ReceptorService;
import solridor.service.TarifaImpuestoService;
import solridor.util.AppContext;
import solridor.util.CabysUtil;
import solridor.util.ESTADO;
import solridor.util.FacturaInicioLoader;
import solridor.util.FacturacionUtil;
import solridor.util.FuncionesGenerales;
import solridor.util.FxBusy;
import solridor.util.FxIo;
import solridor.util.Mensaje;
import solridor.util.NotificacionHelper;
import solridor.util.ProductoCodigoLookup;
import solridor.util.Respuesta;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class FacturacionViewController implements Initializable {

    /**
     * The product found by the last code lookup, scanner hit or paginated search. agregarProducto
     * reads it instead of taking a parameter, so every path that adds a line must assign it first;
     * the filter search can set it to null, and then nothing is added.
     */
    ProductoServicioDto productoServicioAgregar = new ProductoServicioDto();
    /**
     * Backing lists for the issuer, activity and branch combos. Each catalog apply replaces the
     * whole list rather than editing it, so a combo never mixes entries from two loads.
     */
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<ActividadEmisorDto> actividadesLista;
    ObservableList<SucursalEmisorDto> sucursalLista;
    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    ComboBox<TipoComprobante> cbxTipoComprobante;
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    /**
     * Currency and sale-condition lists, replaced only when a load returns a non-empty list;
     * otherwise the previous items stay in the combo.
     */
    ObservableList<MonedaDto> monedasLista;
    ObservableList<CondicionVentaDto> condicionesVentaLista;

    /**
     * Used by the summary labels and the read-only money cells: grouping plus exactly two
     * decimals, so 1234.5 shows as 1,234.50 with the default locale's symbols, while the line
     * values themselves keep five decimals.
     */
    DecimalFormat formatter = new DecimalFormat("#,##0.00");
    @FXML
    private TableView<DetalleComprobanteTv> tv_detalleComprobante;
    @FXML
    private TableColumn<DetalleComprobanteTv, String> tbcCodigo, tbcDetalle, tbcUnidad;
    @FXML
    private TableColumn<DetalleComprobanteTv, Number> tbcCantidad, tbcPrecioUnidad, tbcTotal, tbcDescuento,
            tbcSubTotal, tbcImpuesto, tbcTotalLinea;
    @FXML
    private JFXCheckBox checkEfectivo, checkTarjeta, checkSinpe;
    @FXML
    JFXButton btnEnviarFactura;
    @FXML
    ComboBox<CondicionVentaDto> cbxCondicionVenta;
    @FXML
    ComboBox<MonedaDto> cbxMoneda;
    @FXML
    ComboBox<ActividadEmisorDto> cbxActividad;
    @FXML
    DatePicker dpFechaEmision;
    @FXML
    ImageView imgEditarPlazoCredito, imgEditarMedioPago, imgEditarEmisor;
    @FXML
    ImageView btnBuscarCliente;
    @FXML
    Label txtPlazoCredito, txtReceptor, lblClienteAyuda, lblClienteInicial, lblBtnBuscarCliente, txtMedioPago,
            lblTotalcom, lblImpuestos, lblExonerado, lblDescuentos, lblSubTotal, lblImpuestosAsumidos;
    @FXML
    HBox boxClienteRow, boxClienteCrear, boxClienteQuitar;
    @FXML
    private ScrollPane scrollFactura;
    @FXML
    private StackPane marcoFactura;
    @FXML
    private VBox boxFactura;
    @FXML
    private VBox boxLateral;
    /**
     * Re-entrancy guard for ajustarFacturaAlTamano: resizing boxFactura changes the viewport
     * bounds, which fires the listener again, and the flag makes that nested call return at once.
     */
    private boolean ajustandoPantalla;
    @FXML
    Label lblActividadGuia;

    @FXML
    TextField txtCodigoPS, txtCantidad, txtMinutos, txtTipoCambio;

    /**
     * The invoice's client. A ReceptorDto without an id counts as no client in mostrarCliente; on
     * send, a resolved receptor makes the document type 01 and none makes it 04.
     */
    ReceptorDto receptorFactura = new ReceptorDto();

    /**
     * Payment methods edited through the modal and read on send. ajustarMontosMedios changes their
     * amounts in place, and a list whose amounts sum to zero is treated as a full cash payment.
     */
    List<MedioPagoDto> mediosPago = new ArrayList<>();
    String tipoComprobanteGlobal = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Branch whose activity code picks the default economic activity. It is set from the loaded
     * catalog or the branch combo, and it becomes a new empty DTO when an issuer has no branches.
     */
    SucursalEmisorDto sucursalPrincipal = new SucursalEmisorDto();
    /**
     * Free-text notes from the observations modal. They are sent as the comprobante's reference
     * document and cleared after each send.
     */
    String observacionesFactura = null;
    /**
     * Grand total from the last obtenerResumen run. The payment modal receives it, and
     * OnEnviarFactura uses it as the cash amount when no payment method carries an amount.
     */
    BigDecimal montoFactura = new BigDecimal(BigInteger.ZERO);

    /**
     * True while loaded catalogs are pushed into the combos, so the combos' change handlers ignore
     * selections made by code and don't start another load.
     */
    private boolean aplicandoCatalogos;
    /**
     * Generation counter for background catalog loads. Each load takes the next value, and its
     * result is applied, and its busy state released, only if no newer load has started since.
     */
    private int cargaCatalogos;
    /**
     * Set while a send is handed off, so a second click on the send button during that call is
     * ignored.
     */
    private boolean enviandoFactura;

    /**
     * Registers the fit routine for viewport changes and runs it once on the next pulse, when the
     * scroll pane has real bounds. If any of the three layout nodes is missing from the FXML,
     * nothing is wired.
     */
    private void configurarAjustePantalla() {
        if (scrollFactura == null || boxFactura == null || marcoFactura == null) {
            return;
        }
        scrollFactura.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds anterior, Bounds actual) {
                ajustarFacturaAlTamano();
            }
        });
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ajustarFacturaAlTamano();
            }
        });
    }

    /**
     * Fits the invoice into the viewport. It measures the box's natural height at the viewport
     * width, scales down when the box is taller, widens the layout by the inverse of the scale so
     * the scaled box still spans the full width, and sizes the outer frame to the visual result.
     * Example: a 1000 by 600 viewport with a natural height of 750 gives scale 0.8, a layout width
     * of 1250 and a side column of min(400, 375) = 375; if the box is 700 tall at that width, the
     * frame becomes 1000 by 560.
     */
    private void ajustarFacturaAlTamano() {
        if (ajustandoPantalla || scrollFactura == null || boxFactura == null || marcoFactura == null) {
            return;
        }
        final double ancho  = scrollFactura.getViewportBounds().getWidth();
        final double alto   = scrollFactura.getViewportBounds().getHeight();
        // A viewport under 80 pixels on either side, as during the first layout passes, is skipped
        // rather than producing a tiny scale.
        if (ancho < 80 || alto < 80) {
            return;
        }

        ajustandoPantalla = true;
        try {
            // The side column takes 30% of the width, kept between 260 and 400. It is set before
            // measuring because its width changes how tall the invoice box wraps.
            double lateral = Math.max(260, Math.min(400, ancho * 0.30));
            if (boxLateral != null) {
                boxLateral.setMinWidth(lateral);
                boxLateral.setPrefWidth(lateral);
                boxLateral.setMaxWidth(lateral);
            }
            // The old scale is removed first so that prefHeight measures the unscaled box.
            boxFactura.getTransforms().clear();
            boxFactura.setMinWidth(ancho);
            boxFactura.setPrefWidth(ancho);
            boxFactura.setMaxWidth(ancho);

            double altoNatural = boxFactura.prefHeight(ancho);
            double escala = 1.0;
            if (altoNatural > alto) {
                escala = alto / altoNatural;
            }
            // The scale never drops below 0.72. A box twice as tall as the viewport (ratio 0.5) is
            // drawn at 0.72, and the rest is reached by scrolling.
            if (escala < 0.72) {
                escala = 0.72;
            }

            // Laying out at width divided by scale and then scaling by scale gives back exactly
            // the viewport width, so text wraps for the wider layout instead of leaving an empty
            // strip at the right.
            double anchoLayout = ancho / escala;
            if (boxLateral != null) {
                lateral = Math.max(260, Math.min(400, anchoLayout * 0.30));
                boxLateral.setMinWidth(lateral);
                boxLateral.setPrefWidth(lateral);
                boxLateral.setMaxWidth(lateral);
            }
            boxFactura.setMinWidth(anchoLayout);
            boxFactura.setPrefWidth(anchoLayout);
            boxFactura.setMaxWidth(anchoLayout);
            altoNatural = boxFactura.prefHeight(anchoLayout);

            // The box is stretched to the viewport height only when no scaling was needed and its
            // content is shorter, so the side column can reach the bottom; a scaled box keeps its
            // natural height.
            boolean llenar = escala >= 1.0 && altoNatural < alto;
            double altoLayout = llenar ? alto : altoNatural;
            boxFactura.setMinHeight(altoLayout);
            boxFactura.setPrefHeight(altoLayout);
            boxFactura.setMaxHeight(altoLayout);
            ajustarColumnaLateral(llenar, altoLayout);

            // Scaling around the top-left corner keeps the box anchored where the frame begins.
            boxFactura.getTransforms().setAll(new Scale(escala, escala, 0, 0));
            avisoLineasArriba();

            // In JavaFX, transforms are not part of a node's layout bounds, so the frame is given
            // the scaled size explicitly. Otherwise the scroll pane would size its content to the
            // unscaled box and show scrollbars for empty space.
            final double anchoVisual = anchoLayout * escala;
            final double altoVisual  = altoLayout  * escala;
            marcoFactura.setMinSize(anchoVisual, altoVisual);
            marcoFactura.setPrefSize(anchoVisual, altoVisual);
            marcoFactura.setMaxSize(anchoVisual, altoVisual);
        } finally {
            ajustandoPantalla = false;
        }
    }

    /** Cuando la factura ocupa todo el alto, la columna derecha llena la fila y fija el alto de su boton. */
    private void ajustarColumnaLateral(boolean llenar, double altoLayout) {
        // Acts only when the side column sits directly in an HBox row; any other parent leaves the
        // layout alone.
        if (boxLateral == null || !(boxLateral.getParent() instanceof HBox)) {
            return;
        }
        HBox fila = (HBox) boxLateral.getParent();
        fila.setFillHeight(true);
        // Without fill mode, both the row and the column go back to computed heights with no upper
        // limit, undoing heights fixed by an earlier fill pass.
        if (!llenar) {
            fila.setMinHeight(Region.USE_COMPUTED_SIZE);
            fila.setPrefHeight(Region.USE_COMPUTED_SIZE);
            fila.setMaxHeight(Double.MAX_VALUE);
            boxLateral.setMinHeight(Region.USE_COMPUTED_SIZE);
            boxLateral.setPrefHeight(Region.USE_COMPUTED_SIZE);
            boxLateral.setMaxHeight(Double.MAX_VALUE);
            return;
        }
        // The row height is the box height minus its top and bottom insets, with 160 as the floor;
        // a 600-high box with 12-pixel insets gives 576.
        double padding = boxFactura.getInsets().getTop() + boxFactura.getInsets().getBottom();
        double altoFila = altoLayout - padding;
        if (altoFila < 160) {
            altoFila = 160;
        }
        fila.setMinHeight(altoFila);
        fila.setPrefHeight(altoFila);
        fila.setMaxHeight(altoFila);
        boxLateral.setMinHeight(altoFila);
        boxLateral.setPrefHeight(altoFila);
        boxLateral.setMaxHeight(altoFila);
        // The send button is pinned to 44 pixels so that a stretched column does not grow it along
        // with the row.
        if (btnEnviarFactura != null) {
            btnEnviarFactura.setMinHeight(44);
            btnEnviarFactura.setPrefHeight(44);
            btnEnviarFactura.setMaxHeight(44);
        }
    }

    /**
     * Keeps the empty-table placeholder at the top of the table instead of the centre, which
     * matters once the fit routine stretches the table tall.
     */
    private void avisoLineasArriba() {
        if (tv_detalleComprobante == null || tv_detalleComprobante.getPlaceholder() == null) {
            return;
        }
        Node aviso = tv_detalleComprobante.getPlaceholder();
        if (aviso instanceof VBox) {
            VBox caja = (VBox) aviso;
            caja.setMaxWidth(Double.MAX_VALUE);
            caja.setMaxHeight(Double.MAX_VALUE);
            caja.setAlignment(Pos.TOP_CENTER);
        }
        // The placeholder's StackPane is top-aligned only when the placeholder is its sole child,
        // so no other node in that pane is moved.
        if (aviso.getParent() instanceof StackPane && ((StackPane) aviso.getParent()).getChildren().size() == 1) {
            ((StackPane) aviso.getParent()).setAlignment(Pos.TOP_CENTER);
        }
    }


    /**
     * Setup order matters: the table's cell factories exist before the action column is added and
     * the widths are aligned, and the background catalog load comes last, after the handlers it
     * can trigger are in place.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        configurarAjustePantalla();
        crearRelacionDetalle();
        configurarSelectorActividadGuia();
        cargarTiposComprobante();

        // Medios de pago por defecto.
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        // Starts with the default payment methods from FuncionesGenerales; limpiarFacturaActual
        // reloads the same defaults after each send.
        mediosPago = funGenerales.llenarMedioPagos();
        // The credit-term modal gets the current label text, and its return value replaces it.
        imgEditarPlazoCredito.setOnMouseClicked(event -> txtPlazoCredito
                .setText(funGenerales.MostrarPlazoCreditoModal(txtPlazoCredito.getText())));
        // bindImageHit only moves an existing click handler, so each call must come after the
        // matching setOnMouseClicked; called earlier, it returns without doing anything.
        bindImageHit(imgEditarPlazoCredito);

        // After the payment modal returns, the label lists each active method preceded by " - ",
        // so two active methods A and B show " - A - B". The modal receives the current total to
        // split.
        imgEditarMedioPago.setOnMouseClicked(event -> {
            mediosPago = funGenerales.MostrarModalMedioPago(mediosPago, montoFactura);
            String medios = "";
            for (MedioPagoDto m : mediosPago) {
                if (m.isActivo()) {
                    medios += " - " + m.getDescripcion();
                }
            }
            txtMedioPago.setText(medios);
        });
        bindImageHit(imgEditarMedioPago);
        // Opens the client form for the selected issuer with the current receptor. A null result
        // keeps the previous receptor, and the panel is redrawn in both cases.
        imgEditarEmisor.setOnMouseClicked(event -> {
            ReceptorDto creado = funGenerales.ClienteViewController(cbxEmisor.getSelectionModel().getSelectedItem().getId(), receptorFactura, false);
            if (creado != null) {
                receptorFactura = creado;
            }
            mostrarCliente(receptorFactura);
        });
        bindImageHit(imgEditarEmisor);
        Tooltip.install(imgEditarEmisor.getParent(), new Tooltip("Crear cliente"));

        // The search result replaces the receptor only when the user picked one; cancelling leaves
        // the current client untouched.
        btnBuscarCliente.setOnMouseClicked(event -> {
            ReceptorDto seleccionado = funGenerales.BusquedaClientesController(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            if (seleccionado != null) {
                receptorFactura = seleccionado;
                mostrarCliente(receptorFactura);
            }
        });
        bindImageHit(btnBuscarCliente);
        Tooltip.install(btnBuscarCliente.getParent(), new Tooltip("Buscar cliente"));
        // Removing the client swaps in an empty ReceptorDto rather than null, so later code can
        // still call getters on it.
        if (boxClienteQuitar != null) {
            boxClienteQuitar.setCursor(Cursor.HAND);
            boxClienteQuitar.setOnMouseClicked(event -> {
                receptorFactura = new ReceptorDto();
                mostrarCliente(receptorFactura);
            });
        }
        // Draws the empty-client state before any selection.
        mostrarCliente(receptorFactura);

        //Fecha Emision
        Date date = new Date();
        // The emission date defaults to today in the system time zone; the time of day is added
        // only at send time.
        Instant instant = date.toInstant();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        dpFechaEmision.setValue(localDate);

        // Validación del tipo de cambio
        txtTipoCambio.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Accepts up to four integer digits and an optional point with up to two decimals,
                // such as "1234.56" or "12."; anything else, such as "12345" or "1,5", restores
                // the previous text. An empty field is allowed here and is rejected later, when
                // OnEnviarFactura parses it.
                if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) {
                    txtTipoCambio.setText(oldValue);
                }
            }
        });

        // The action column is added before the widths are aligned so that ajustarAnchoDescripcion
        // counts its fixed 78 pixels.
        addButtonToTable();
        alinearColumnasDetalle();

        // La carga pesada de la base de datos corre en segundo plano: la pantalla se
        // muestra de inmediato y los datos llegan enseguida, sin bloquear el resto.
        iniciarCargaCatalogos();
    }

    /** Alinea el texto de los encabezados segun la columna de cada celda:
     * descripcion a la izquierda, cantidades/precios/totales a la derecha y los botones
     * centrados. */
    private void alinearColumnasDetalle() {
        // The arguments after the title are alignment, minimum, preferred and maximum width. The
        // description column has no maximum, so it can absorb the remaining table width.
        alinearColumna(tbcCodigo,      "Código",      Pos.CENTER_LEFT,   64,  72,  86);
        alinearColumna(tbcDetalle,     "Descripción", Pos.CENTER_LEFT,   140, 220, Double.MAX_VALUE);
        alinearColumna(tbcCantidad,    "Cant.",       Pos.CENTER_RIGHT,  64,  72,  80);
        alinearColumna(tbcPrecioUnidad,"Precio",      Pos.CENTER_RIGHT,  100, 110, 130);
        alinearColumna(tbcTotal,       "Total",       Pos.CENTER_RIGHT,  100, 110, 130);
        alinearColumna(tbcDescuento,   "Desc.",       Pos.CENTER_RIGHT,  88,  96,  110);
        alinearColumna(tbcSubTotal,    "Subtotal",    Pos.CENTER_RIGHT,  100, 110, 130);
        alinearColumna(tbcImpuesto,    "Impuesto",    Pos.CENTER_RIGHT,  96,  108, 124);
        alinearColumna(tbcTotalLinea,  "Total",       Pos.CENTER_RIGHT,  108, 118, 140);
        // With the unconstrained policy the table does not spread columns itself, so
        // ajustarAnchoDescripcion gives the description column whatever is left over.
        tv_detalleComprobante.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // A fixed row height lets the table skip measuring every row.
        tv_detalleComprobante.setFixedCellSize(38);
        tv_detalleComprobante.widthProperty().addListener((observable, oldWidth, newWidth) -> ajustarAnchoDescripcion());
        // Deferred to the next pulse because the table's width and its header nodes exist only
        // after the first layout.
        Platform.runLater(() -> {
            ajustarAnchoDescripcion();
            alinearEncabezadosConValores();
        });
    }

    private void ajustarAnchoDescripcion() {
        if (tv_detalleComprobante == null || tbcDetalle == null) {
            return;
        }
        // A table not yet laid out reports width 0, and nothing is changed until it has a real
        // width.
        double tableWidth = tv_detalleComprobante.getWidth();
        if (tableWidth <= 0) {
            return;
        }

        // The widths of all other visible columns plus 12 pixels of slack are reserved, and the
        // description gets the rest, at least 140. Example: a 900-pixel table with 700 pixels of
        // other columns gives 900 - 712 = 188; with 800 pixels it gives 140.
        double other = 12;
        for (TableColumn<?, ?> col : tv_detalleComprobante.getColumns()) {
            if (col != tbcDetalle && col.isVisible()) {
                other += col.getPrefWidth();
            }
        }
        double next = Math.max(140, tableWidth - other);
        // Changes of 4 pixels or less are ignored, so small width fluctuations do not keep
        // resetting the column and re-triggering layout.
        if (Math.abs(tbcDetalle.getPrefWidth() - next) > 4) {
            tbcDetalle.setPrefWidth(next);
        }
    }

    private void alinearColumna(TableColumn<?, ?> col, String titulo, Pos pos, double min, double pref, double max) {
        if (col == null) {
            return;
        }
        // Drops any FXML header graphic, so the plain title text set here is what
        // alinearEncabezadosConValores finds.
        col.setGraphic(null);
        col.setText(titulo);
        // Old alignment classes are removed first, so repeated calls leave exactly one of them.
        col.getStyleClass().removeAll("col-num", "col-text", "col-center");
        col.setMinWidth(min);
        col.setPrefWidth(pref);
        // A maximum of Double.MAX_VALUE, or anything above a quarter of it, is treated as no
        // limit, and the column's own maximum is left as is.
        if (max < Double.MAX_VALUE / 4) {
            col.setMaxWidth(max);
        }
        // The style class is what the header pass checks; the inline -fx-alignment style aligns
        // the cells of the column.
        if (pos == Pos.CENTER_RIGHT) {
            col.getStyleClass().add("col-num");
            col.setStyle("-fx-alignment: CENTER-RIGHT;");
        } else if (pos == Pos.CENTER) {
            col.getStyleClass().add("col-center");
            col.setStyle("-fx-alignment: CENTER;");
        } else {
            col.getStyleClass().add("col-text");
            col.setStyle("-fx-alignment: CENTER-LEFT;");
        }
    }

    /**
     * Right-aligns numeric header texts over their right-aligned values. It forces CSS and layout
     * so the header nodes exist, then finds each header's label and picks its alignment.
     */
    private void alinearEncabezadosConValores() {
        if (tv_detalleComprobante == null) {
            return;
        }
        tv_detalleComprobante.applyCss();
        tv_detalleComprobante.layout();
        // A header may itself be the label or may contain it; the first Label found under a header
        // node is used, and headers without one are skipped.
        for (Node header : tv_detalleComprobante.lookupAll(".column-header")) {
            Label label = null;
            if (header instanceof Label) {
                label = (Label) header;
            } else if (header instanceof Parent) {
                for (Node child : ((Parent) header).lookupAll(".label")) {
                    if (child instanceof Label) {
                        label = (Label) child;
                        break;
                    }
                }
            }
            if (label == null) {
                continue;
            }
            label.setMaxWidth(Double.MAX_VALUE);
            // A header counts as numeric by its style class or by its text matching one of the
            // numeric titles set in alinearColumnasDetalle, so renaming a title there also needs a
            // change here.
            boolean numerica = header.getStyleClass().contains("col-num")
                    || "Cant.".equals(label.getText()) || "Precio".equals(label.getText())
                    || "Desc.".equals(label.getText()) || "Subtotal".equals(label.getText())
                    || "Impuesto".equals(label.getText()) || "Total".equals(label.getText());
            boolean centro = header.getStyleClass().contains("col-center")
                    || label.getText() == null || label.getText().isEmpty();
            // Only a header with no text, such as the action column, is centred; every other
            // non-numeric header is left-aligned.
            if (numerica) {
                label.setAlignment(Pos.CENTER_RIGHT);
            } else if (centro && (label.getText() == null || label.getText().isEmpty())) {
                label.setAlignment(Pos.CENTER);
            } else {
                label.setAlignment(Pos.CENTER_LEFT);
            }
        }
    }

    /** Carga emisores, sucursal inicial, actividades, monedas y condiciones de venta en
     * segundo plano: la pantalla abre al instante y los combos se llenan (bloqueados mientras
     * tanto) cuando llega la respuesta. Las respuestas de cargas anteriores o de otra empresa
     * se descartan. */
    private void iniciarCargaCatalogos() {
        // The company id is captured before the load, so a reply for a company that is no longer
        // active can be recognised.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        final int gen = ++cargaCatalogos;
        // The five catalog combos are marked busy through FxBusy until the matching reply arrives
        // or a newer load supersedes this one.
        FxBusy.on(cbxEmisor, cbxSucursal, cbxActividad, cbxMoneda, cbxCondicionVenta);
        // The loader runs off the UI thread. The callback applies its result only if it is still
        // the latest load for the current company.
        FxIo.supply("factux-factura-catalogos", () -> FacturaInicioLoader.load(idEmpresa), data -> {
            try {
                // A newer load started meanwhile, for example after an issuer change, so this
                // result is dropped.
                if (gen != cargaCatalogos) {
                    return;
                }
                if (GlobalApp.idEmpresa == null || !GlobalApp.idEmpresa.equals(idEmpresa)) {
                    return;
                }
                aplicarCatalogosInicio(data);
            } finally {
                // Only the latest load releases the busy state; a superseded load would otherwise
                // unlock combos that a newer load is still filling.
                if (gen == cargaCatalogos) {
                    FxBusy.off(cbxEmisor, cbxSucursal, cbxActividad, cbxMoneda, cbxCondicionVenta);
                }
            }
        });
    }

    /** Pega los datos ya descargados a los combos. Corre en el hilo de la interfaz y por eso
     * aqui si se puede tocar la pantalla. Aqui no se vuelve a consultar la BD. */
    private void aplicarCatalogosInicio(FacturaInicioLoader.Data data) {
        if (data == null) {
            return;
        }
        // Setting items and selections below fires the combos' change handlers, which check this
        // flag and return instead of starting their own loads.
        aplicandoCatalogos = true;
        try {
            emisoresLista = FXCollections.observableArrayList(data.emisores);
            cbxEmisor.setItems(emisoresLista);
            // The loader's preferred issuer wins; otherwise the first issuer is taken, and an
            // empty list leaves no selection.
            if (data.emisor != null) {
                cbxEmisor.getSelectionModel().select(data.emisor);
            } else if (!emisoresLista.isEmpty()) {
                cbxEmisor.getSelectionModel().selectFirst();
            }
            // Branches go in before activities because the default activity is chosen from the
            // selected branch's activity code.
            aplicarSucursales(data.sucursales, data.sucursal);
            aplicarActividades(data.actividades);
            // An empty or missing list keeps the current currency items; the same holds for sale
            // conditions below.
            if (data.monedas != null && !data.monedas.isEmpty()) {
                monedasLista = FXCollections.observableArrayList(data.monedas);
                cbxMoneda.setItems(monedasLista);
                cbxMoneda.getSelectionModel().selectFirst();
            }
            if (data.condiciones != null && !data.condiciones.isEmpty()) {
                condicionesVentaLista = FXCollections.observableArrayList(data.condiciones);
                cbxCondicionVenta.setItems(condicionesVentaLista);
                cbxCondicionVenta.getSelectionModel().selectFirst();
            }
        } finally {
            aplicandoCatalogos = false;
        }
        // Runs after the flag is cleared and once the combos hold an issuer and a branch, so a
        // code typed while loading can now be looked up.
        retomarCodigoPendiente();
    }

    private void aplicarSucursales(List<SucursalEmisorDto> sucursales, SucursalEmisorDto sucursal) {
        // A null list is treated as empty, so the combo is still cleared.
        sucursalLista = FXCollections.observableArrayList(
                sucursales == null ? Collections.emptyList() : sucursales);
        cbxSucursal.setItems(sucursalLista);
        // With no branches, sucursalPrincipal becomes a new empty DTO instead of null, so the
        // default-activity step can still read its activity code.
        if (sucursalLista.isEmpty()) {
            sucursalPrincipal = new SucursalEmisorDto();
            return;
        }
        // The loader's branch is preferred, then the first one.
        sucursalPrincipal = (sucursal != null ? sucursal : sucursalLista.get(0));
        cbxSucursal.getSelectionModel().select(sucursalPrincipal);
    }

    private void aplicarActividades(List<ActividadEmisorDto> actividades) {
        // A null or empty list shows the guide prompt and leaves no activity selected.
        actividadesLista = FXCollections.observableArrayList(
                actividades == null ? Collections.emptyList() : actividades);
        cbxActividad.setItems(actividadesLista);
        if (actividadesLista.isEmpty()) {
            actualizarActividadGuia(null);
            return;
        }
        aplicarSeleccionActividadPorDefecto();
    }

    private void aplicarSeleccionActividadPorDefecto() {
        // The branch's activity code, which may be null, is passed to FacturacionUtil to choose
        // the default entry.
        String codigoSucursal = sucursalPrincipal != null ? sucursalPrincipal.getCodigoActividad() : null;
        FacturacionUtil.seleccionarActividadPorDefecto(cbxActividad, codigoSucursal);
        actualizarActividadGuia(cbxActividad.getSelectionModel().getSelectedItem());
        // On the next pulse a fresh button cell is installed and the same activity reselected, so
        // the closed combo shows the formatted code and description for the chosen item.
        Platform.runLater(() -> {
            ActividadEmisorDto selected = cbxActividad.getSelectionModel().getSelectedItem();
            if (selected != null) {
                cbxActividad.setButtonCell(crearCeldaActividad());
                cbxActividad.getSelectionModel().select(selected);
                actualizarActividadGuia(selected);
            }
        });
    }

    private void configurarSelectorActividadGuia() {
        // The converter formats activities for display; fromString returns null because an
        // activity cannot be built from typed text.
        cbxActividad.setConverter(new StringConverter<ActividadEmisorDto>() {
            @Override
            public String toString(ActividadEmisorDto actividad) {
                return formatearActividad(actividad);
            }

            @Override
            public ActividadEmisorDto fromString(String string) {
                return null;
            }
        });
        // The dropdown rows and the closed combo use the same cell type, so they show identical
        // text.
        cbxActividad.setCellFactory(listView -> crearCeldaActividad());
        cbxActividad.setButtonCell(crearCeldaActividad());
        // Any change of value, by the user or by code, refreshes the guide label.
        cbxActividad.valueProperty().addListener((observable, oldV, newV) -> actualizarActividadGuia(newV));
        actualizarActividadGuia(cbxActividad.getSelectionModel().getSelectedItem());
    }

    private ListCell<ActividadEmisorDto> crearCeldaActividad() {
        // Cells are reused while scrolling, so an empty or null item must clear the text left from
        // the previous item.
        return new ListCell<ActividadEmisorDto>() {
            @Override
            protected void updateItem(ActividadEmisorDto item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(formatearActividad(item));
                }
            }
        };
    }

    private String formatearActividad(ActividadEmisorDto actividad) {
        if (actividad == null) {
            return null;
        }
        // Null parts become empty strings and are trimmed. Both present gives "code -
        // description", one present gives just that part, and neither gives an empty string; "A1"
        // and " Retail " give "A1 - Retail".
        String codigo = actividad.getCodigo() == null ? "" : actividad.getCodigo().trim();
        String descripcion = actividad.getDescripcion() == null ? "" : actividad.getDescripcion().trim();
        if (codigo.isEmpty()) {
            return descripcion;
        }
        if (descripcion.isEmpty()) {
            return codigo;
        }
        return codigo + " - " + descripcion;
    }

    private void actualizarActividadGuia(ActividadEmisorDto actividad) {
        if (lblActividadGuia == null) {
            return;
        }
        if (actividad == null) {
            // With no selection, the label reminds the user to choose an activity before sending.
            lblActividadGuia.setText("Guia: seleccione una actividad economica antes de enviar la factura.");
        } else {
            lblActividadGuia.setText(formatearActividad(actividad));
        }
    }

    /** El usuario cambia de empresa emisora: recarga sucursales y actividades de esa empresa
     * en segundo plano, sin bloquear la pantalla. */
    @FXML
    private void onCbxEmisorChanged() {
        // Ignored while code is applying catalogs or when nothing is selected.
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        final EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        // Takes a new generation, so any older catalog load still in flight is discarded when it
        // returns.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxSucursal, cbxActividad);
        // In the background it loads the issuer's branches, lets the loader pick the default one,
        // then loads activities for that issuer and branch, all into one Data object.
        FxIo.supply("factux-sucursales", () -> {
            FacturaInicioLoader.Data data = new FacturaInicioLoader.Data();
            data.emisor = emisor;
            data.sucursales = FacturaInicioLoader.loadSucursales(emisor.getId());
            data.sucursal = FacturaInicioLoader.resolverSucursal(data.sucursales);
            data.actividades = FacturaInicioLoader.loadActividades(emisor, data.sucursal);
            return data;
        }, data -> {
            try {
                // A stale or null result is dropped. The flag keeps the branch combo's own handler
                // from starting a second load while its items are replaced.
                if (gen != cargaCatalogos || data == null) {
                    return;
                }
                aplicandoCatalogos = true;
                try {
                    aplicarSucursales(data.sucursales, data.sucursal);
                    aplicarActividades(data.actividades);
                } finally {
                    aplicandoCatalogos = false;
                }
            } finally {
                if (gen == cargaCatalogos) {
                    FxBusy.off(cbxSucursal, cbxActividad);
                }
            }
        });
    }

    /** El usuario cambia de sucursal: recarga las actividades de esa sucursal en segundo plano. */
    @FXML
    private void onCbxSucursalChanged() {
        if (aplicandoCatalogos || cbxSucursal.getSelectionModel().isEmpty()) {
            return;
        }
        // The chosen branch is stored even when no issuer is selected.
        sucursalPrincipal = cbxSucursal.getSelectionModel().getSelectedItem();
        if (cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
        final EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        final SucursalEmisorDto sucursal = sucursalPrincipal;
        // Only the activity combo is reloaded; a newer branch or issuer change discards this
        // result.
        final int gen = ++cargaCatalogos;
        FxBusy.on(cbxActividad);
        FxIo.supply("factux-actividades",
                () -> FacturaInicioLoader.loadActividades(emisor, sucursal),
                actividades -> {
                    try {
                        if (gen != cargaCatalogos) {
                            return;
                        }
                        aplicandoCatalogos = true;
                        try {
                            aplicarActividades(actividades);
                        } finally {
                            aplicandoCatalogos = false;
                        }
                    } finally {
                        if (gen == cargaCatalogos) {
                            FxBusy.off(cbxActividad);
                        }
                    }
                });
    }

    private Double getMontoImpuesto(Double precio,Double impuesto){
        Double montoImpuesto = precio * impuesto / 100;
        return montoImpuesto;
    }

    @FXML
    public void onEnterTxtCodigoPS(ActionEvent ae) {
        // Pressing Enter in the code field looks the code up without the empty-code warning.
        buscarCodigoLector(txtCodigoPS.getText(), false);
    }

    @FXML
    private void onBtnAgregarProducto() {
        // Unlike Enter, the button shows a message for an empty code instead of searching.
        if (txtCodigoPS.getText().isEmpty()) {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        } else {
            buscarCodigoLector(txtCodigoPS.getText(), false);
        }
    }

    // PRODUCTO - SERVICIO SE AGREGA AL DETALLE DE LA FACTURA.
    private void agregarProducto() {
        // Adds productoServicioAgregar as a new detail line. Checks run in order: exempt items are
        // refused, a low-stock warning may show without stopping, the Cabys check and the tax-rate
        // check must pass, and a quantity is required. Only then is the line built, the totals
        // refreshed and the new row selected.
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        String producto = productoServicioAgregar.getDescripcion();
        BigDecimal existencia = productoServicioAgregar.getExistencia();
        // Products flagged "S" as exempt are refused here with a message.
        if (productoServicioAgregar.getExento().equalsIgnoreCase("S")) {
            funcionesGenerales.MostrarModalInfo("El producto/servicio debe se tener almenos un impuesto configurado.");
            return;
        }
        // AVISA SOBRE LA CANTIDAD DEL PRODUCTO
        if (emisor.getInvNotificaStock().equalsIgnoreCase("S")
                && productoServicioAgregar.getExistencia().compareTo(emisor.getInvMinStock()) <= 0) {
            // Shown when the issuer has stock notices on and the stock is at or below its minimum;
            // the line is still added afterwards.
            funcionesGenerales.MostrarModalInfo("El producto/servicio [" + producto
                    + "] esta a punto de agotarse. Cantidad"
                    + " restante ["
                    + existencia.toEngineeringString()
                    + "]");
        }
        // VALIDA EL CAMPO CABYS DEL PRODUCTO
        if (funcionesGenerales.mostrarModalValidaCabys(productoServicioAgregar)) {
            if (isProductoServicioValidoIVA(productoServicioAgregar)) {
                if (txtCantidad.getText().isEmpty()) {
                    funcionesGenerales.MostrarModalInfo("Debe de ingresar una cantidad.");
                    return;
                }
                // Non-numeric quantity or minutes text makes Double.valueOf throw
                // NumberFormatException.
                Double cantidad = Double.valueOf(txtCantidad.getText());
                Double minutos = txtMinutos.getText().isEmpty() ? 0d : Double.valueOf(txtMinutos.getText());
                // Minutes become a fraction of an hour and are added to the quantity, so 1 unit
                // and 15 minutes give 1.25.
                minutos = minutos / 60;
                cantidad = cantidad + minutos; //Hora cantidad fraccionada de hora. 1.25
                Double precioUni = productoServicioAgregar.getPrecioSinImp().doubleValue();
                // The product's per-unit tax is multiplied by the fractional quantity. Example:
                // unit price 1000, unit tax 130 and quantity 1.25 give a line of 1250, tax 162.5
                // and total 1412.5.
                Double montoImpuesto = productoServicioAgregar.getMontoImpuesto().doubleValue() * cantidad;
                // si se ingresan minutos que vaya prorrateando los montos.
                Double precioConImpuesto = (precioUni * cantidad) + montoImpuesto; //Monto Impuesto total de la linea.
                // A new line starts with no discount, so its subtotal equals its total.
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad,
                        productoServicioAgregar.getUnidadMedida(),
                        productoServicioAgregar.getDescripcion(),
                        precioUni,
                        precioUni * cantidad,
                        0D,
                        precioUni * cantidad,
                        montoImpuesto,
                        precioConImpuesto,
                        productoServicioAgregar.getCodigo(),
                        productoServicioAgregar);
                nuevo.setTipo(productoServicioAgregar.getTipo());
                nuevo.setExento(productoServicioAgregar.getExento());
                tv_detalleComprobante.getItems().add(nuevo);
                obtenerResumen();
                // Only the code is cleared; quantity and minutes stay for the next item.
                txtCodigoPS.clear();
                // Mantener el foco en la fila agregada para evitar "salto" visual al final.
                int lastIndex = tv_detalleComprobante.getItems().size() - 1;
                // The refresh comes before the selection so the new row is rendered before it is
                // selected and scrolled into view.
                tv_detalleComprobante.refresh();
                tv_detalleComprobante.getSelectionModel().clearAndSelect(lastIndex);
                tv_detalleComprobante.scrollTo(lastIndex);
            }

        } else {
            //ALERTA PARA INDICAR QUE SE DEBE DE DIGITAR UN CABYS
            funcionesGenerales.MostrarModalInfo("El producto/servicio no se pudo agregar por falta de código CABYS.");
        }
    }

    @FXML
    private void onBtnAplicarDescuento() {
        // Acts on the selected row; the row's action menu selects its row before calling this.
        DetalleComprobanteTv seleccionado = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        if (seleccionado == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
            return;
        }
        // The modal receives the line and returns a discount code and amount, which
        // applyDiscountLogic applies to the line and the totals.
        CodigoDescuentoDto descuento = funcionesGenerales.MostrarModalDescuento(seleccionado);
        applyDiscountLogic(seleccionado, descuento);
    }

    @FXML
    private void onBtnObservacion() {
        // The modal gets the current notes, and its return value replaces them.
        observacionesFactura = funcionesGenerales.mostrarModalObsFacturacion(observacionesFactura);
    }

    @FXML
    private void onBtnBuscarPS() {

        if (!txtCodigoPS.getText().isEmpty()) {
            buscarCodigoLector(txtCodigoPS.getText(), false);
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de ingresar un código.");
        }
    }

    @FXML
    private void onBtnFiltrar() {
        // The paginated search is scoped by the selected issuer, the selected branch and the
        // issuer's shared-inventory flag; a null result adds nothing.
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        productoServicioAgregar = funcionesGenerales.mostrarBusquedaPSPaginado(emisorDto.getId(),
                cbxSucursal.getSelectionModel().getSelectedItem().getId(),
                emisorDto.getInventarioCompartido());

        if (productoServicioAgregar != null) {
            agregarProducto();
        }
    }

    @FXML
    private void onBtnExonerarLinea() {

        if (tv_detalleComprobante.getSelectionModel().getSelectedItem() != null) {
            // Only lines whose exempt flag is "N" can carry an exemption; exempt lines get a
            // message.
            if (tv_detalleComprobante.getSelectionModel().getSelectedItem().exento.equalsIgnoreCase("N")) {
                mostrarExoneracionLinea();
            } else {
                funcionesGenerales.MostrarModalInfo("El producto/servicio se encuentra exento de impuestos.");
            }
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar una línea del detalle.");
        }
    }

    /**
     * Edits the exemption of the selected line in ExoneracionView, prefilled with any data the
     * line already has. When the dialog reports a change, the line takes the new document data, an
     * adjusted percentage, the exempted amount, a net tax and a reduced rate, and then its tax,
     * its total and the summary are recomputed.
     */
    public void mostrarExoneracionLinea() {
        DetalleComprobanteTv detalleTv = tv_detalleComprobante.getSelectionModel().getSelectedItem();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ExoneracionView.fxml"));
        Parent root1 = null;
        // If loading the view fails, the error is logged and root1 stays null.
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ExoneracionViewController exoneracionViewController = fxmlLoader.getController();
        // CARGA LA EXONERACIÓN EN LA LINEA SI TIENE.
        exoneracionViewController.cargarExoneracion(
                detalleTv.getTipoDocumentoExoneracion(),
                detalleTv.getNumeroDocumentoExoneracion(),
                detalleTv.getInstitucionExoneracion(),
                detalleTv.getFechaDocExoneracion(),
                detalleTv.getPorcentajeCompraExoneracion());
        // The dialog's result fields are read as soon as showView returns.
        FuncionesGenerales.showView(root1);
        if (exoneracionViewController.modifico) {
            detalleTv.setTipoDocumentoExoneracion(exoneracionViewController.tipoDocumentoExoneracion);
            detalleTv.setNumeroDocumentoExoneracion(exoneracionViewController.numeroDocumentoExoneracion);
            detalleTv.setInstitucionExoneracion(exoneracionViewController.institucionExoneracion);
            detalleTv.setFechaDocExoneracion(exoneracionViewController.fechaDocExoneracion);
            // FacturacionUtil adjusts the entered percentage against the line's default tax rate
            // before it is stored.
            detalleTv.setPorcentajeCompraExoneracion(FacturacionUtil.ajustarPorcentajeExoneracion(detalleTv.getIvaDefecto(),
                    exoneracionViewController.porcentajeCompraExoneracion));
            // The exempted amount is the stored percentage of the subtotal, rounded to two
            // decimals by getMontoExonerado and kept at scale 5; 13 on 1000 gives 130.00.
            detalleTv.setMontoImpuestoExoneracion(new BigDecimal(getMontoExonerado(detalleTv.getPorcentajeCompraExoneracion(), detalleTv.getSubTotal()))
                    .setScale(5, RoundingMode.HALF_UP));
            // The net tax is taken from the line's tax before refrescarDetalle below recomputes
            // that tax at the reduced rate.
            double impuestoNeto = detalleTv.getMontoImpuesto() - detalleTv.getMontoImpuestoExoneracion().doubleValue();
            detalleTv.setMontoImpuestoNeto(new BigDecimal(impuestoNeto));
            // The new rate uses the percentage as entered in the dialog, not the adjusted one
            // stored on the line.
            detalleTv.setIva(calcularNuevoImpuesto(detalleTv.getIvaDefecto(), exoneracionViewController.porcentajeCompraExoneracion));
            refrescarDetalle(detalleTv);
            obtenerResumen();
        }
    }

    /**
     * Subtracts exemption points from a decimal rate, floors the result at 0 and rounds to two
     * decimals. Example: default rate 0.13 with 10 points gives 0.03; 13 or more points give 0.0.
     */
    private Double calcularNuevoImpuesto(double impuestoActual, int puntosExoneracion) {
        double valorExonerar = puntosExoneracion / 100.0;
        double impuestoNuevo = impuestoActual - valorExonerar;
        if (impuestoNuevo < 0) {
            impuestoNuevo = 0;
        }
        double impuestoNuevoRound = Math.round(impuestoNuevo * 100.0) / 100.0;
        return impuestoNuevoRound;
    }

    private void refrescarDetalle(DetalleComprobanteTv det) {

        // Recomputes the line's tax from its subtotal and current rate at scale 5, then the total
        // as tax plus subtotal; subtotal 1000 at rate 0.03 gives 30 and 1030. Net tax and
        // emitter-assumed tax are not touched.
        Double subTotal = det.getSubTotal();
        Double iva = det.getIva();
        // CAMBIAMOS MONTO IVA
        Double montoImpuesto = new BigDecimal(subTotal * iva)
                .setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoImpuesto(montoImpuesto);
        // CAMBIAMOS TOTAL
        Double totalLinea = new BigDecimal(montoImpuesto + subTotal)
                .setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setMontoTotalLinea(totalLinea);

    }

    // MOSTRAR COMPROBANTE PRINCIPAL PROCESOS GENERICOS
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        // Adds a waiting card to the global notifications box and lets the card's controller send
        // the comprobante. Returns false only when the card's FXML fails to load.
        try {
            // PROCESA NOTIFICACIONES EN LA PANTALLA
            FuncionesGenerales.procesaVBoxNotificaciones();
            // The notification box is made visible before the card is added so the card shows at
            // once.
            GlobalApp.vBoxNotificaciones.setVisible(true);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = (AnchorPane) fxmlLoader.load();
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarComprobanteElectronico();
            return true;
        } catch (IOException ex) {
            return false;
        }

    }

    /** Deja la pantalla lista para un nuevo cobro sin cerrar el POS ni recargar catálogos. */
    private void limpiarFacturaActual() {
        // Reset after a send: clears lines, client, notes, payments and input fields, selects the
        // CRC currency if listed and the first sale condition, then recalculates so the labels and
        // montoFactura go back to zero. Catalogs are not reloaded.
        if (tv_detalleComprobante != null) {
            tv_detalleComprobante.getItems().clear();
        }
        receptorFactura = new ReceptorDto();
        mostrarCliente(receptorFactura);
        observacionesFactura = null;
        mediosPago = funcionesGenerales.llenarMedioPagos();
        if (txtMedioPago != null) {
            txtMedioPago.setText("Efectivo");
        }
        if (txtPlazoCredito != null) {
            txtPlazoCredito.setText("1");
        }
        if (txtCodigoPS != null) {
            txtCodigoPS.clear();
        }
        if (txtCantidad != null) {
            txtCantidad.setText("1");
        }
        if (txtMinutos != null) {
            txtMinutos.setText("0");
        }
        // Only the first currency with code CRC, ignoring case, is selected; without one, the
        // current selection stays.
        if (cbxMoneda != null && cbxMoneda.getItems() != null) {
            for (MonedaDto moneda : cbxMoneda.getItems()) {
                if (moneda != null && "CRC".equalsIgnoreCase(moneda.getCodigo())) {
                    cbxMoneda.getSelectionModel().select(moneda);
                    break;
                }
            }
        }
        if (cbxCondicionVenta != null && cbxCondicionVenta.getItems() != null && !cbxCondicionVenta.getItems().isEmpty()) {
            cbxCondicionVenta.getSelectionModel().selectFirst();
        }
        obtenerResumen();
    }

    // ________________________________________________EVENTOS_____________________________________________________

    @FXML
    private void onCbxMonedaChanged() {
        // Obtener la moneda seleccionada
        MonedaDto seleccion = cbxMoneda.getSelectionModel().getSelectedItem();

        // Sets the exchange-rate field for the chosen currency; other codes leave the field as it
        // is.
        if (seleccion != null) { // Validar que siempre este en diferente a nulo o vacio ya que sino peta.
            switch (seleccion.getCodigo()) {
                // CRC gets a fixed rate of 1.00 and the field is disabled.
                case "CRC":
                    // Para Costa Rica, tipo de cambio fijo
                    txtTipoCambio.setText("1.00");
                    txtTipoCambio.setDisable(true);
                    break;
                case "USD":
                    // USD enables the field at once, so the user can type a rate while the async
                    // lookup runs.
                    txtTipoCambio.setDisable(false);
                    // Consulta asincrona del tipo de cambio; si falla se deja en 1.00
                    FuncionesGenerales.fetchExchangeRateAsync()
                            .thenAccept(exchangeRateOpt -> exchangeRateOpt.ifPresent(exchangeRate -> Platform.runLater(() -> {
                                // The rate's sale value is parsed and formatted with two decimals
                                // using Locale.ROOT, so the separator is a point that the field's
                                // input filter accepts; "512.347" becomes "512.35". An empty
                                // result leaves the field unchanged.
                                txtTipoCambio.setText(String.format(Locale.ROOT, "%.2f", Double.parseDouble(exchangeRate.getVenta())));
                                txtTipoCambio.setDisable(false);
                            })))
                            .exceptionally(ex -> {
                                // A failed lookup falls back to 1.00 and leaves the field
                                // editable. Both updates go through Platform.runLater because the
                                // future completes off the UI thread.
                                Platform.runLater(() -> {
                                    txtTipoCambio.setText("1.00");
                                    txtTipoCambio.setDisable(false);
                                });
                                return null;
                            });
                    break;
                default:
                    break;
            }
        }
    }

    //_______________EMISION DE FACTURA__________________
    @FXML
    private void OnEnviarFactura() {
        // Builds and sends the electronic document. Checks run in order: session, certificate, the
        // branch's activity code, at least one line, a numeric exchange rate, and an open register
        // when the company requires one; most failures stop with a notice, and an expired session
        // logs out. The comprobante is then filled from the combos, the receptor, the lines, the
        // payment methods and the summary totals, handed to mostrarComprobanteHilo, and the screen
        // is reset.
        if (enviandoFactura) {
            return; // evita doble envio si el usuario hace doble clic
        }
        // VALIDA LA SESIÓN DE USUARIO, SI NO ES VÁLIDA LO ENVIA AL LOGIN
        if (!funcionesGenerales.isValidSession()) {
            funcionesGenerales.closeSession(cbxEmisor.getScene()); //Esto cierra todo.
        } else {
            // An invalid certificate stops the send here without a message from this method.
            if (!FacturacionUtil.isValidCertificate()) {
                return;
            }
            // The branch must have an activity code, but the comprobante's issuer activity comes
            // from the activity combo below.
            String codigoActividad = cbxSucursal.getSelectionModel().getSelectedItem().getCodigoActividad();
            if (codigoActividad != null) {
                if (!tv_detalleComprobante.getItems().isEmpty()) {
                    ComprobanteElectronicoDto comprobante = new ComprobanteElectronicoDto();
                    BigDecimal tipoCambio;
                    try {
                        // Empty or malformed text, which the field's filter lets through, fails
                        // here and stops the send.
                        tipoCambio = new BigDecimal(txtTipoCambio.getText());
                    } catch (NumberFormatException e) {
                        NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe de ingresar un tipo de cambio válido.");
                        return;
                    }
                    // VERSIÓN DE FACTURA ELECTRÓNICA.
                    comprobante.setVersion(GlobalApp.parametrosSistema.getVersionDoc());
                    try {
                        comprobante.setCodigoActividadEmisor(cbxActividad.getSelectionModel().getSelectedItem().getCodigo());
                    } catch (Exception e) {
                    }
                    // The picked date gets the current time of day at the moment of sending.
                    comprobante.setFechaEmision(dpFechaEmision.getValue().atTime(LocalTime.now()));
                    TipoComprobante tipoComprobante = cbxTipoComprobante.getValue();
                    comprobante.setCondicionVenta(cbxCondicionVenta.getSelectionModel().getSelectedItem().getCodigo());
                    comprobante.setPlazoCredito(txtPlazoCredito.getText());
                    // Si la factura tiene receptor -> facturamos. En caso contrario es un tiquete eléctronico.
                    try {
                        // A receptor with id 0 is saved first, with its id cleared and linked to
                        // the selected issuer and company, and the saved copy goes on the
                        // comprobante; a failed save leaves it without a receptor. Any exception
                        // in this block, such as from a receptor with no id, also leaves the
                        // receptor null.
                        if (receptorFactura.getId().intValue() == 0) {
                            ReceptorDto creado = new ReceptorDto();
                            receptorFactura.setId(null);
                            receptorFactura.setEmisor(new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId()));
                            receptorFactura.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
                            creado = guardarReceptorService(receptorFactura);
                            if (creado != null) {
                                comprobante.setReceptor(creado);
                                creado = null;
                            }
                        } else {
                            comprobante.setReceptor(receptorFactura);
                        }
                        comprobante.setCodigoActividadReceptor(receptorFactura.getCodigoActividad());
                    } catch (Exception e) {
                        comprobante.setReceptor(null);
                    }
                    // The document type follows the receptor, not the type combo. No receptor
                    // gives 04, listed in cargarTiposComprobante as the electronic ticket, and a
                    // receptor gives 01, the electronic invoice.
                    if (comprobante.getReceptor() == null) {
                        comprobante.setTipoCom("04");   //  Código tipo de comprobante FACTUX.
                    } else {
                        comprobante.setTipoCom("01");   //  Código tipo de comprobante FACTUX.
                    }

                    // The last register is linked only when its state is "A". Otherwise no
                    // register is linked, and if the company's register flag is "S" the send stops
                    // with a warning.
                    CajaDto cajaActual = funcionesGenerales.getUltimaCaja();
                    if (cajaActual != null && cajaActual.getEstado().equalsIgnoreCase("A")) {
                        comprobante.setIdCaja(cajaActual.getId());
                    } else {
                        comprobante.setIdCaja(null);
                        if (GlobalApp.empresa.getReqCaja().equalsIgnoreCase("S")) {
                            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "No existe ninguna caja abierta para las facturas.");
                            return;
                        }
                    }
                    // INFORMACIÓN NECESARIA DE LA EMPRESA Y EMISOR
                    EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
                    comprobante.setEmpresa(empresaDto);

                    // Issuer, company and branch are sent as new DTOs holding only their ids.
                    EmisorDto emisorDto = new EmisorDto(cbxEmisor.getSelectionModel().getSelectedItem().getId());
                    emisorDto.setEmpresa(empresaDto);
                    comprobante.setEmisor(emisorDto);

                    ResolucionHaciendaDto resolucionHaciendaDto = new ResolucionHaciendaDto(1);
                    comprobante.setNormativa(resolucionHaciendaDto);

                    SucursalDto sucursalDto = new SucursalDto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
                    sucursalDto.setEmpresa(empresaDto);
                    comprobante.setSucursal(sucursalDto);

                    // The logged-in user's email and user name go with the document.
                    comprobante.setEmailUsuario(GlobalApp.usuarioLogueado.getCorreo());
                    comprobante.setNombreUsuario(GlobalApp.usuarioLogueado.getNombreUsuario());
                    // DETALLE DEL COMPROBANTE
                    List<DetalleComElectronicoDto> listaDetalleComprobante = getDetalleComprobante();
                    // getDetalleComprobante runs before setResumenComprobante because it writes
                    // each line's recomputed exemption amount back to the table, and the summary
                    // then reads it.
                    comprobante.setListaDetalleComprobantes(listaDetalleComprobante);
                    // A new sale has no reference document, so all reference fields are null.
                    comprobante.setTipoDocReferencia(null);
                    comprobante.setNumeroDocReferencia(null);
                    comprobante.setFechaEmisionReferencia(null);
                    comprobante.setCodigoReferencia(null);
                    comprobante.setRazonReferencia(null);
                    // CALCULAMOS LOS MEDIOS DE PAGO
                    BigDecimal montoActual = (BigDecimal) mediosPago.stream().map(x -> x.getMonto()).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Cash, card and transfer amounts are copied by codes 01, 02 and 04, including
                    // inactive methods; if a code appears twice, the later amount wins.
                    for (MedioPagoDto medio : mediosPago) {
                        if (medio.getCodigo().equalsIgnoreCase("01")) { //EFECTIVO
                            comprobante.setMontoEfectivo(medio.getMonto());
                        }
                        if (medio.getCodigo().equalsIgnoreCase("02")) { //TARJETA
                            comprobante.setMontoTarjeta(medio.getMonto());
                        }
                        if (medio.getCodigo().equalsIgnoreCase("04")) { //SINPE
                            comprobante.setMontoTransferencia(medio.getMonto());
                        }
                    }
                    // When all amounts sum to zero, the whole on-screen total is recorded as cash.
                    if (montoActual.compareTo(BigDecimal.ZERO) == 0) {
                        comprobante.setMontoEfectivo(montoFactura);
                    }
                    //TIPO CAMBIO Y MONEDA
                    MonedaDto mon = cbxMoneda.getValue();
                    // Reads the currency combo's value directly, so a currency must be selected by
                    // this point.
                    comprobante.setCodigoMonedaResumen(mon.getCodigo()); // USD EUR CRC YEN

                    comprobante.setTipoCambioResumen(tipoCambio);

                    //SETEANDO RESUMEN DEL COMPROBANTE
                    setResumenComprobante(comprobante);

                    // The total comes from setResumenComprobante, not from montoFactura, and the
                    // active payment amounts are balanced to it before being written.
                    BigDecimal total = comprobante.getTotalComprobanteResumen();
                    ajustarMontosMedios(mediosPago, total);

                    // Up to four active methods fill slots one to four as "code:amount" at scale
                    // 5, such as "01:1130.00000"; further active methods are not written.
                    int cont = 1;
                    boolean hayActivo = false;
                    for (MedioPagoDto m : mediosPago) {
                        if (!m.isActivo()) {
                            continue;
                        }
                        hayActivo = true;
                        String valor = m.getCodigo() + ":" + m.getMonto().setScale(5, RoundingMode.HALF_UP);
                        switch (cont) {
                            case 1:
                                comprobante.setMedioPago1(valor);
                                break;
                            case 2:
                                comprobante.setMedioPago2(valor);
                                break;
                            case 3:
                                comprobante.setMedioPago3(valor);
                                break;
                            case 4:
                                comprobante.setMedioPago4(valor);
                                break;
                        }
                        cont++;
                        if (cont > 4) {
                            break;
                        }
                    }
                    // With no active method, the whole total goes into slot one under code 01.
                    if (!hayActivo) {
                        comprobante.setMedioPago1("01:" + total.setScale(5, RoundingMode.HALF_UP));
                    }
                    // OBSERVACIONES DE LA FACTURA
                    comprobante.setDocumentoReferencia(observacionesFactura);

                    // The document is marked as neither reversed nor draft.
                    comprobante.setReversadoTotal("N");
                    comprobante.setBorrador("N");
                    // The flag covers only the hand-off and the reset that follow, and it is
                    // cleared in finally even if either throws.
                    enviandoFactura = true;
                    try {
                        mostrarComprobanteHilo(comprobante);
                        limpiarFacturaActual();
                    } finally {
                        enviandoFactura = false;
                    }

                } else {
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Debe de ingresar como mínimo un producto o servicio.");
                }
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "La sucursal seleccionada no posee un código de actividad asignado, configurelo para continuar.");
            }
        }
    }

    private ReceptorDto guardarReceptorService(ReceptorDto receptorDto) {
        // The window that owns the send button also owns the error dialog.
        Stage stage = (Stage) btnEnviarFactura.getScene().getWindow();
        ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        Respuesta respuesta = service.saveReceptor(receptorDto);
        // On success, the saved receptor is read from the "Receptor" result; on failure, an error
        // dialog shows the service message and null is returned.
        if (respuesta.getEstado()) {
            receptorDto = (ReceptorDto) respuesta.getResultado("Receptor");
            return receptorDto;
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR,
                    "Guardar Receptor",
                    stage,
                    respuesta.getMensaje());
            return null;
        }
    }

    // TABLEVIEW - DETALLE COMPROBANTE----------------------------------------
    private void crearRelacionDetalle() {
        // Wires the detail table: row factory, cell factories bound to each line's fields,
        // editability by user permission, and commit handlers that recompute a line and then the
        // summary.
        tv_detalleComprobante.setEditable(true);
        // LA FILA SE ACTUALIZA SOLO CUANDO CAMBIA LA INSTANCIA DEL DETALLE
        tv_detalleComprobante.setRowFactory(
                tv -> new TableRow<DetalleComprobanteTv>() {
            // A row counts as changed only when it holds a different line object.
            @Override
            protected boolean isItemChanged(DetalleComprobanteTv oldItem, DetalleComprobanteTv newItem) {
                return (oldItem != newItem);
            }
        });

        // REGLA DE NEGOCIO: permitir editar precios/descuentos segun permiso del usuario.
        final boolean permiteEditarPrecios = GlobalApp.usuarioLogueado != null
                && GlobalApp.usuarioLogueado.getUsuPermiteEditarPrecios() != null
                && GlobalApp.usuarioLogueado.getUsuPermiteEditarPrecios().equalsIgnoreCase("S");

        // Numeric editable cells serve quantity, discount and line total; text editable cells
        // serve the description.
        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCell();
            }
        };
        Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>> cellFactoryString
                = new Callback<TableColumn<DetalleComprobanteTv, String>, TableCell<DetalleComprobanteTv, String>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new EditingCellString();
            }
        };

        // Read-only money cells: right-aligned text with two decimals, blank for empty rows or
        // null values.
        Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>> moneyFactory = new Callback<TableColumn<DetalleComprobanteTv, Number>, TableCell<DetalleComprobanteTv, Number>>() {
            @Override
            public TableCell call(TableColumn p) {
                return new TableCell<DetalleComprobanteTv, Number>() {
                    {
                        setAlignment(Pos.CENTER_RIGHT);
                    }

                    @Override
                    protected void updateItem(Number item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(formatter.format(item.doubleValue()));
                        }
                    }
                };
            }
        };

        // Each column reads the matching observable field of the line.
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigoProducto);
        tbcUnidad.setCellValueFactory(cd -> cd.getValue().unidadMedida);
        tbcDetalle.setCellValueFactory(cd -> cd.getValue().detalle);
        tbcDetalle.setCellFactory(cellFactoryString);
        // Description, discount and line total are editable only for users whose edit-prices flag
        // is "S". The flag is read once, when the table is built, and captured by the handlers
        // below, so a later permission change applies only when the screen is built again.
        tbcDetalle.setEditable(permiteEditarPrecios);
        tbcCantidad.setCellValueFactory(cd -> cd.getValue().cantidad);
        tbcCantidad.setCellFactory(cellFactory);
        // Quantity is editable for every user.
        tbcCantidad.setEditable(true);

        // ✅ CANTIDAD EDITABLE: Recalcular toda la línea
        tbcCantidad.setOnEditCommit(
                new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
            // Recomputes the whole line from the new quantity. Example: quantity 2, price 1000,
            // discount 100 and rate 0.13 give a total of 2000 and a subtotal of 1900. With
            // discount code 01 or 03 on an IVA product, the base is 2000 and the tax of 260 is
            // assumed by the emitter, so the line total is 1900; otherwise the base is 1900, the
            // tax 247 and the line total 2147.
            @Override
            public void handle(CellEditEvent<DetalleComprobanteTv, Number> t) {
                DetalleComprobanteTv detalle = t.getRowValue();
                double cantidad = t.getNewValue().doubleValue();

                // 🔁 Actualizar cantidad
                detalle.setCantidad(cantidad);

                // 🧮 Recalcular montoTotal
                double precioUnitario = detalle.getPrecioUnitario();
                double montoTotal = round(cantidad * precioUnitario);
                detalle.setMontoTotal(montoTotal);

                // 💸 Descuento actual
                double descuento = (detalle.getMontoDescuento() != null) ? detalle.getMontoDescuento() : 0.0;

                // 🧾 Recalcular subtotal
                double subTotal = round(montoTotal - descuento);
                detalle.setSubTotal(subTotal);

                // 🔁 Obtener producto y configuración de impuesto
                ProductoServicioDto ps = detalle.getProductoServicioDto();

                // Uses the line's current rate, which an exemption may already have reduced.
                double iva = detalle.getIva(); // tasa decimal de impuesto (ej: 0.13)

                // For discount codes 01 and 03 on products whose tax type is 01, tax is computed
                // on the amount before discount and booked as assumed by the emitter, so the
                // customer's net tax is zero.
                boolean usaMontoTotalComoBaseImponible = ("01".equals(detalle.getCodigoDescuento())
                        || "03".equals(detalle.getCodigoDescuento()));
                boolean esIVA = "01".equals(ps.getTipoImpuesto());

                BigDecimal baseImponible;
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    baseImponible = BigDecimal.valueOf(montoTotal);
                } else {
                    baseImponible = BigDecimal.valueOf(subTotal);
                }

                detalle.setBaseImponible(baseImponible);

                double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                if (usaMontoTotalComoBaseImponible && esIVA) {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                // The line total adds only the net tax, so tax assumed by the emitter does not
                // reach the customer.
                double totalLinea = round(subTotal + detalle.getMontoImpuestoNeto().doubleValue());
                detalle.setMontoTotalLinea(totalLinea);

                // The summary is rebuilt from all lines after every commit.
                obtenerResumen();
            }

            // Rounds to five decimals, half up, starting from the exact binary value of the
            // double.
            private double round(double value) {
                return new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).doubleValue();
            }
        });

        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnitario);
        tbcPrecioUnidad.setCellFactory(moneyFactory);
        tbcTotal.setCellValueFactory(cd -> cd.getValue().montoTotal);
        tbcTotal.setCellFactory(moneyFactory);
        tbcDescuento.setCellValueFactory(cd -> cd.getValue().montoDescuento);
        tbcDescuento.setCellFactory(cellFactory);
        tbcDescuento.setEditable(permiteEditarPrecios);
        tbcDescuento.setOnEditCommit(
                new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(CellEditEvent<DetalleComprobanteTv, Number> t) {
                // Permission is checked again at commit; without it, the refresh redraws the old
                // value and the line is untouched.
                if (!permiteEditarPrecios) {
                    t.getTableView().refresh();
                    return;
                }
                DetalleComprobanteTv detalle = t.getRowValue();
                // The edited amount keeps the line's current discount code and goes through the
                // same logic as the discount dialog.
                applyDiscountLogic(detalle, new CodigoDescuentoDto(detalle.getCodigoDescuento(), t.getNewValue().doubleValue()));
            }
        }
        );
        tbcSubTotal.setCellValueFactory(cd -> cd.getValue().subTotal);
        tbcSubTotal.setCellFactory(moneyFactory);
        tbcImpuesto.setCellValueFactory(cd -> cd.getValue().montoImpuesto);
        tbcImpuesto.setCellFactory(moneyFactory);
        tbcTotalLinea.setCellValueFactory(cd -> cd.getValue().montoTotalLinea);
        // The line total uses the editable numeric cell so a price-editing user can type the final
        // amount.
        tbcTotalLinea.setCellFactory(cellFactory);

        //REGLA DE NEGOCIO: el último campo (Total) también es editable y recalcula en cascada.
        // Se reutiliza la misma celda editable numérica (EditingCell) de cantidad y descuento.
        tbcTotalLinea.setEditable(permiteEditarPrecios);
        tbcTotalLinea.setOnEditCommit(
                new EventHandler<CellEditEvent<DetalleComprobanteTv, Number>>() {
            @Override
            public void handle(CellEditEvent<DetalleComprobanteTv, Number> t) {
                if (!permiteEditarPrecios) {
                    t.getTableView().refresh();
                    return;
                }
                DetalleComprobanteTv detalle = t.getRowValue();
                // A null value, or a change under 0.005, is treated as no edit and only redraws;
                // typing 1412.504 over 1412.50 changes nothing.
                if (t.getNewValue() == null) {
                    t.getTableView().refresh();
                    return;
                }

                double nuevoTotalLinea = t.getNewValue().doubleValue();
                double actual = (detalle.getMontoTotalLinea() != null) ? detalle.getMontoTotalLinea() : 0.0;
                if (Math.abs(nuevoTotalLinea - actual) < 0.005) {
                    t.getTableView().refresh();
                    return;
                }

                // Typing a total resets the quantity to 1 and the discount to 0, and the unit
                // price is derived from the typed amount.
                detalle.setMontoTotalLinea(nuevoTotalLinea);

                // Regla POS: si el usuario corrige el total, se recalcula el unitario asumiendo cantidad 1
                detalle.setCantidad(1.0);

                ProductoServicioDto ps = detalle.getProductoServicioDto();
                double tarifaImpuesto = ps.getTarifaImpuesto().doubleValue();
                double iva = detalle.getIva();
                // The divisor comes from the product's tariff percentage (13 gives 1.13), while
                // the tax itself uses the line's rate.
                double variableImpuesto = (tarifaImpuesto / 100) + 1.0;

                double precioUnitario;
                double montoTotal;
                double subTotal;
                BigDecimal baseImponible;

                // With tax included, the typed total is split: 1130 gives a unit price of 1000
                // and, at rate 0.13, a tax of 130 and a line total of 1130 again. Without it, the
                // typed amount becomes the pre-tax price, so 1130 gives tax 146.9 and a line total
                // of 1276.9.
                if ("S".equalsIgnoreCase(ps.getImpuestoIncluido())) {
                    precioUnitario = new BigDecimal(nuevoTotalLinea / variableImpuesto)
                            .setScale(5, RoundingMode.HALF_UP).doubleValue();
                    detalle.setPrecioUnitario(precioUnitario);
                    montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP).doubleValue();
                    detalle.setMontoTotal(montoTotal);
                    detalle.setMontoDescuento(0.0);
                    subTotal = montoTotal;
                    baseImponible = BigDecimal.valueOf(subTotal);
                } else {
                    precioUnitario = nuevoTotalLinea;
                    detalle.setPrecioUnitario(precioUnitario);
                    montoTotal = new BigDecimal(precioUnitario * detalle.getCantidad())
                            .setScale(5, RoundingMode.HALF_UP).doubleValue();
                    detalle.setMontoTotal(montoTotal);
                    detalle.setMontoDescuento(0.0);
                    subTotal = montoTotal;
                    baseImponible = BigDecimal.valueOf(subTotal);
                }

                detalle.setSubTotal(subTotal);

                boolean usaMontoTotalComoBaseImponible = ("01".equals(detalle.getCodigoDescuento())
                        || "03".equals(detalle.getCodigoDescuento()));
                boolean esIVA = "01".equals(ps.getTipoImpuesto());

                // With discount code 01 or 03 on an IVA product, the base is the typed total
                // divided by the tariff factor and its tax is assumed by the emitter, so the line
                // total ends up equal to the subtotal.
                if (usaMontoTotalComoBaseImponible && esIVA) {
                    baseImponible = BigDecimal.valueOf(nuevoTotalLinea)
                            .divide(BigDecimal.valueOf(variableImpuesto), 5, RoundingMode.HALF_UP);
                }

                detalle.setBaseImponible(baseImponible);
                double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva))
                        .setScale(5, RoundingMode.HALF_UP).doubleValue();
                detalle.setMontoImpuesto(montoImpuesto);

                if (usaMontoTotalComoBaseImponible && esIVA) {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
                    detalle.setMontoImpuestoNeto(BigDecimal.ZERO);
                } else {
                    detalle.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
                    detalle.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
                }

                double totalLinea = BigDecimal.valueOf(subTotal)
                        .add(detalle.getMontoImpuestoNeto())
                        .setScale(5, RoundingMode.HALF_UP)
                        .doubleValue();
                detalle.setMontoTotalLinea(totalLinea);
                obtenerResumen();
            }
        }
        );
    }

    public String getTipoComprobanteGlobal() {
        return tipoComprobanteGlobal;
    }

    public void setTipoComprobanteGlobal(String tipoComprobanteGlobal) {
        this.tipoComprobanteGlobal = tipoComprobanteGlobal;
    }

    /**
     * Loads a proforma into the screen: its receptor, which may be null, and one table line per
     * proforma line, copied from the stored amounts rather than recomputed.
     */
    public void cargarProforma(ComprobanteProformaDto proformaDto) {
        receptorFactura = proformaDto.getReceptor();
        mostrarCliente(receptorFactura);
        if (!proformaDto.getListaDetalleComprobantes().isEmpty()) {
            for (DetalleComProformaDto det : proformaDto.getListaDetalleComprobantes()) {
                Double cantidad = det.getCantidad().doubleValue();
                Double precioUni = det.getPrecioUnitario().doubleValue();
                Double montoImpuesto;
                // A missing line tax is read as 0 through the catch.
                try {
                    montoImpuesto = det.getMontoImpuesto().doubleValue(); // Monto Impuesto total de la linea.
                } catch (Exception e) {
                    montoImpuesto = 0D;
                }
                DetalleComprobanteTv nuevo = new DetalleComprobanteTv(
                        cantidad,
                        det.getProductoServicio().getUnidadMedida(),
                        det.getDetalle(),
                        precioUni,
                        det.getMontoTotal().doubleValue(),
                        det.getMontoDescuento().doubleValue(),
                        det.getSubTotal().doubleValue(),
                        montoImpuesto,
                        det.getMontoTotalLinea().doubleValue(),
                        det.getProductoServicio().getCodigo(),
                        det.getProductoServicio());
                nuevo.setTipo(det.getProductoServicio().getTipo());
                nuevo.setExento(det.getProductoServicio().getExento());
                tv_detalleComprobante.getItems().add(nuevo);
                // The summary is rebuilt after each added line, so after the loop it reflects all
                // of them.
                obtenerResumen();
            }
        }
    }

    private void obtenerResumen() {
        // Rebuilds the summary labels and montoFactura from every line. Each line's total before
        // discount counts as taxed or exempt by its exempt flag, and as a service or goods by its
        // Cabys code; lines for which neither check holds count only toward discounts and tax.
        // Sale = taxed + exempt, net sale = sale - discounts, tax = sum of line taxes -
        // emitter-assumed tax, total = net sale + tax.
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();

        Double totalServiciosGravados = 0D;
        Double totalServiciosExentos = 0D;
        Double totalServiciosExonerado = 0D;
        Double totalMercanciaGravados = 0D;
        Double totalMercanciaExentos = 0D;
        Double totalMercanciaExonerado = 0D;
		// --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
		// TOTAL IMPUESTOS ASUMIDOS POR EL EMISOR
        Double totalImpuestosAsumidos = 0D;		
		// --- FIN VARIABLES IMPUESTOS ASUMIDOS ---
        Double totalGravado = 0D;
        Double totalExento = 0D;
        Double totalExonerado = 0D;
        Double totalVenta = 0D;
        Double totalDescuentos = 0D;
        Double totalVentaNeta = 0D;
        Double totalImpuestos = 0D;
        Double totalComprobante = 0D;

        // Example: one line with total 2000, discount 100 and an unassumed tax of 247 gives sale
        // 2000, net sale 1900 and total 2147. If instead a tax of 260 is assumed, the tax label
        // shows 0 and the total is 1900.
        for (DetalleComprobanteTv detalle : listaDetalle) {
            //SERVICIOS GRAVADOS*
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                totalServiciosGravados += detalle.getMontoTotal();
            }
            //SERVICIOS EXENTOS*
            if (CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
                totalServiciosExentos += detalle.getMontoTotal();
            }
            //SERVICIOS EXONERADO*
            if ((detalle.getMontoImpuestoExoneracion() != null)
                    && CabysUtil.esServicio(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                // The exonerated label adds the lines' exempted tax amounts, not sale amounts, and
                // only for non-exempt lines that have an exemption amount.
                totalServiciosExonerado += (detalle.getMontoImpuestoExoneracion().doubleValue());
            }
            //MERCANCIAS GRAVADAS*
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaGravados += detalle.getMontoTotal();
            }
            //MERCANCIAS EXENTAS*
            if (CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("S")) {
                totalMercanciaExentos += detalle.getMontoTotal();
            }
            //MERCANCIAS EXONERADO*
            if ((detalle.getMontoImpuestoExoneracion() != null)
                    && CabysUtil.esMercancia(detalle.getProductoServicioDto().getCodigoCabys()) && detalle.getExento().equalsIgnoreCase("N")) {
                totalMercanciaExonerado += (detalle.getMontoImpuestoExoneracion().doubleValue());
            }
            //TOTAL DESCUENTOS
            totalDescuentos = new BigDecimal(totalDescuentos + detalle.getMontoDescuento())
                    .setScale(5, RoundingMode.HALF_UP).doubleValue();
            //TOTAL IMPUESTOS*
            totalImpuestos = new BigDecimal(totalImpuestos + detalle.getMontoImpuesto())
                    .setScale(5, RoundingMode.HALF_UP).doubleValue();
			// --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
            totalImpuestosAsumidos = new BigDecimal(totalImpuestosAsumidos + detalle.getImpuestoAsumidoEmisor().doubleValue())
                    .setScale(5, RoundingMode.HALF_UP).doubleValue();			
			// --- FIN VARIABLES IMPUESTOS ASUMIDOS ---
        }
        // Group totals are plain double sums. Discounts, taxes and assumed tax are rounded to
        // scale 5 at each step; sale, net sale and total are rounded at the end.
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        totalVenta = new BigDecimal(totalGravado + totalExento)
                .setScale(5, RoundingMode.HALF_UP).doubleValue();
        totalVentaNeta = new BigDecimal(totalVenta - totalDescuentos)
                .setScale(5, RoundingMode.HALF_UP).doubleValue();
		// --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
        totalImpuestos = totalImpuestos - totalImpuestosAsumidos;
		// - Si el totalImpuestosAsumidos es igual al totalImpuestos el impuesto resumen debe de ir en 0, ya que se devuelve a si mismo.
		// --- FIN VARIABLES IMPUESTOS ASUMIDOS ---
        totalComprobante = new BigDecimal(totalVentaNeta + totalImpuestos)
                .setScale(5, RoundingMode.HALF_UP).doubleValue();

        // The labels show two decimals, while montoFactura takes the full double total.
        lblSubTotal.setText(formatter.format(totalVenta));
        lblDescuentos.setText(formatter.format(totalDescuentos));
        lblImpuestos.setText(formatter.format(totalImpuestos));
        lblExonerado.setText(formatter.format(totalExonerado));
        lblTotalcom.setText(formatter.format(totalComprobante));
		// --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
        lblImpuestosAsumidos.setText(formatter.format(totalImpuestosAsumidos));
		// --- FIN VARIABLES IMPUESTOS ASUMIDOS ---
        montoFactura = new BigDecimal(totalComprobante);
    }

    private void cargarTiposComprobante() {
        // Two fixed document types, invoice 01 and ticket 04, with the invoice selected first.
        List<TipoComprobante> lista = new ArrayList<>();
        TipoComprobante tps1 = new TipoComprobante("01", "Factura electrónica");
        TipoComprobante tps2 = new TipoComprobante("04", "Tiquete electrónico");
        lista.add(tps1);
        lista.add(tps2);
        ObservableList<TipoComprobante> tipoPsLsista = FXCollections.observableArrayList(lista);
        cbxTipoComprobante.setItems(tipoPsLsista);
        cbxTipoComprobante.getSelectionModel().selectFirst();
    }

    // CALCULA Y ASIGNA LOS TOTALES DEL RESUMEN DEL COMPROBANTE
    private void setResumenComprobante(ComprobanteElectronicoDto comp) {

        // Computes the summary totals sent with the document, at scale 5. Unlike obtenerResumen, a
        // line with exemption data has its total split between taxed and exonerated by the share
        // percentage / (default rate × 100), and the exonerated part counts toward the sale total.
        // Discounts, taxes and assumed tax are summed as doubles and rounded only at the end.
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();

        Double totalServiciosGravados = 0D;
        Double totalServiciosExentos = 0D;
        Double totalServiciosExonerado = 0D;
        Double totalMercanciaGravados = 0D;
        Double totalMercanciaExentos = 0D;
        Double totalMercanciaExonerado = 0D;
        // TOTALIMPASUMIDOEMISOR
        Double totalImpuestosAsumidos = 0D;
        Double totalGravado = 0D;
        Double totalExento = 0D;
        Double totalExonerado = 0D;
        Double totalVenta = 0D;
        Double totalDescuentos = 0D;
        Double totalVentaNeta = 0D;
        Double totalImpuestos = 0D;
        Double totalComprobante = 0D;

        for (DetalleComprobanteTv detalle : listaDetalle) {
            // DECIDIR SI ES SERVICIO O MERCANCIA
            BigDecimal total = new BigDecimal(detalle.getMontoTotal()).setScale(5, RoundingMode.HALF_UP);
            String codigoCabys = detalle.getProductoServicioDto().getCodigoCabys();
            // Lines for which neither Cabys check holds add nothing to the taxed, exempt or
            // exonerated totals, but their discount and tax still count.
            if (CabysUtil.esServicio(codigoCabys)) {
                // SER. GRAVADOS
                if (detalle.getExento().equalsIgnoreCase("N")) {
                    // A line with neither an exemption amount nor a document type counts fully as
                    // taxed; with either one, its total is split.
                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalServiciosGravados += total.doubleValue();
                    } else {
                        // Example: total 1000, default rate 0.13 and percentage 10 give an
                        // exonerated share of 10/13 ≈ 0.769, so about 230.77 counts as taxed and
                        // 769.23 as exonerated. Percentage 13 moves the whole 1000 to exonerated.
                        Double gravadoExo = (1 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion())
                                / (detalle.getIvaDefecto() * 100)))
                                * total.doubleValue();
                        totalServiciosGravados += gravadoExo;
                    }

                } else { // SER. EXENTOS
                    totalServiciosExentos += total.doubleValue();
                }
                // SERVICIOS EXONERADOS.
                if ((detalle.getMontoImpuestoExoneracion() != null)
                        && detalle.getTipoDocumentoExoneracion() != null
                        && detalle.getExento().equalsIgnoreCase("N")) {
                    Double exonerado
                            = (Double.valueOf(detalle.getPorcentajeCompraExoneracion()) / (detalle.getIvaDefecto() * 100))
                            * total.doubleValue();
                    totalServiciosExonerado += exonerado;
                }
            } else if (CabysUtil.esMercancia(codigoCabys)) {
                // MER. GRAVADAS
                if (detalle.getExento().equalsIgnoreCase("N")) { // MER. GRAV.
                    if (detalle.getMontoImpuestoExoneracion() == null && detalle.getTipoDocumentoExoneracion() == null) {
                        totalMercanciaGravados += total.doubleValue();
                    } else {
                        Double gravadoExo = (1 - (Double.valueOf(detalle.getPorcentajeCompraExoneracion())
                                / (detalle.getIvaDefecto() * 100)))
                                * total.doubleValue();
                        totalMercanciaGravados += gravadoExo;
                    }
                } else { // MER. EXENTAS
                    totalMercanciaExentos += total.doubleValue();
                }
                if ((detalle.getMontoImpuestoExoneracion() != null)
                        && detalle.getExento().equalsIgnoreCase("N")) { // MER. EXON.
                    Double exonerado
                            = (Double.valueOf(detalle.getPorcentajeCompraExoneracion()) / (detalle.getIvaDefecto() * 100))
                            * total.doubleValue();
                    totalMercanciaExonerado += exonerado;
                }

            }
            // TOTAL DESCUENTOS
            totalDescuentos += detalle.getMontoDescuento();
            // --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
            // TOTALIMPASUMIDOS
            totalImpuestosAsumidos += detalle.getImpuestoAsumidoEmisor().doubleValue();
            // TOTAL IMPUESTOS
            totalImpuestos += detalle.getMontoImpuesto();
        }
        // --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
        comp.setTotalImpAsumidoEmisor(new BigDecimal(totalImpuestosAsumidos).setScale(5, RoundingMode.HALF_UP));
        // Assumed tax is reported in its own field and removed from the tax total, as in
        // obtenerResumen.
        totalImpuestos = totalImpuestos - totalImpuestosAsumidos;
        // --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
        totalGravado = totalServiciosGravados + totalMercanciaGravados;
        totalExento = totalServiciosExentos + totalMercanciaExentos;
        totalExonerado = totalServiciosExonerado + totalMercanciaExonerado;
        // Here the sale total is taxed + exempt + exonerated, because the exonerated share was
        // taken out of the taxed total above.
        totalVenta = totalGravado + totalExento + totalExonerado;
        totalVentaNeta = totalVenta - totalDescuentos;
        totalComprobante = totalVentaNeta + totalImpuestos;

        // SETEANDO TOTALES EN EL COMPROBANTE
        comp.setTotalServGravadosResumen(BigDecimal.valueOf(totalServiciosGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExentosResumen(BigDecimal.valueOf(totalServiciosExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalServExoneradosResumen(BigDecimal.valueOf(totalServiciosExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasGravadasResumen(BigDecimal.valueOf(totalMercanciaGravados).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExentasResumen(BigDecimal.valueOf(totalMercanciaExentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalMercanciasExoneradasResumen(BigDecimal.valueOf(totalMercanciaExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalGravadoResumen(BigDecimal.valueOf(totalGravado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExentoResumen(BigDecimal.valueOf(totalExento).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalExoneradoResumen(BigDecimal.valueOf(totalExonerado).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaResumen(BigDecimal.valueOf(totalVenta).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalDescuentosResumen(BigDecimal.valueOf(totalDescuentos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalVentaNetaResumen(BigDecimal.valueOf(totalVentaNeta).setScale(5, RoundingMode.HALF_UP));
        comp.setMontoImpuestoResumen(BigDecimal.valueOf(totalImpuestos).setScale(5, RoundingMode.HALF_UP));
        comp.setTotalComprobanteResumen(BigDecimal.valueOf(totalComprobante).setScale(5, RoundingMode.HALF_UP));
        // Other charges and returned IVA are always sent as zero from this screen.
        comp.setTotalOtrosCargosResumen(BigDecimal.ZERO);
        comp.setTotalIvaDevueltoResumen(BigDecimal.ZERO); // Devolución de IVA

    }

    //=================================================================================================================================
    // Busqueda de producto por codigo (tecleado o por escáner).
    private final ProductoCodigoLookup codigoLookup = new ProductoCodigoLookup();

    /**
     * Delegates the lookup to codigoLookup with the code field, the selected issuer and branch,
     * and whether to warn on an empty code. A found product becomes productoServicioAgregar and is
     * added as a line.
     */
    private void buscarCodigoLector(String codigo, boolean avisarSiVacio) {
        codigoLookup.buscar(txtCodigoPS,
                cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(),
                codigo, avisarSiVacio, producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    /** Tecla pulsada mientras se cargaban los catalogos: se retoma apenas la pantalla esta lista. */
    private void retomarCodigoPendiente() {
        // Hands the pending code to the lookup helper once the catalogs are in place; a found
        // product follows the same add path as a normal lookup.
        codigoLookup.alTerminarCatalogos(txtCodigoPS,
                cbxEmisor.getSelectionModel().getSelectedItem(),
                cbxSucursal.getSelectionModel().getSelectedItem(),
                producto -> {
                    productoServicioAgregar = producto;
                    agregarProducto();
                });
    }

    //TRAER PRODUCTO-SERVICIO
    private ProductoServicioDto getProductoServicio(String codigo) {
        EmisorDto emisorDto = cbxEmisor.getSelectionModel().getSelectedItem();
        String invCompartido = emisorDto.getInventarioCompartido();

        ProductoServicioDto productoServicioDto = new ProductoServicioDto();

        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().
                get("ProductoServicioService");
        Respuesta respuesta = null;

        if (invCompartido.equalsIgnoreCase("S")) {
            respuesta = service.getProductoServicioCodigo(emisorDto.getId(), codigo);
        } else {
            respuesta = service.getProductoServicioCodigoSucursal(emisorDto.getId(),
                    cbxSucursal.getSelectionModel().getSelectedItem().getId(), codigo);
        }

        if (respuesta.getEstado()) {
            productoServicioDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            productoServicioDto = null;
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "No se encontró ningún producto o servicio con el código digitado.");
        }

        return productoServicioDto;

    }
    //______________________________________________________________________________
    // Aplica y calcula el descuento aplicado a la línea.

    private void applyDiscountLogic(DetalleComprobanteTv det, CodigoDescuentoDto descuento) {

        // Applies a discount to one line and recomputes it. Example with total 2000, discount 200
        // and rate 0.13: code 01 or 03 on an IVA product gives a base of 2000, a tax of 260
        // assumed by the emitter and a line total of 1800; any other code gives a base of 1800, a
        // tax of 234 and a line total of 2034. The summary is rebuilt at the end.
        det.setMontoDescuento(descuento.getMonto());
        det.setCodigoDescuento(descuento.getCodigo());
        // CALCULAMOS EL SUBTOTAL
        double total = det.getMontoTotal();
        // The subtotal is the total minus the discount, rounded to five decimals.
        double subTotal = new BigDecimal(total - descuento.getMonto()).setScale(5, RoundingMode.HALF_UP).doubleValue();
        det.setSubTotal(subTotal);

        boolean usaMontoTotalComoBaseImponible = ("01".equals(descuento.getCodigo())
                || "03".equals(descuento.getCodigo()));
        boolean esIVA = "01".equals(det.getProductoServicioDto().getTipoImpuesto());

        // The base is chosen as in the quantity edit handler, so both paths give the same line for
        // the same inputs.
        BigDecimal baseImponible = (usaMontoTotalComoBaseImponible && esIVA)
                ? BigDecimal.valueOf(total)
                : BigDecimal.valueOf(subTotal);
        det.setBaseImponible(baseImponible);

        double iva = det.getIva();
        double montoImpuesto = baseImponible.multiply(BigDecimal.valueOf(iva)).setScale(5, RoundingMode.HALF_UP).doubleValue();

        // --- INICIO VARIABLES IMPUESTOS ASUMIDOS ---
        if (usaMontoTotalComoBaseImponible && esIVA) {
            det.setImpuestoAsumidoEmisor(BigDecimal.valueOf(montoImpuesto));
            det.setMontoImpuestoNeto(BigDecimal.ZERO);
        } else {
            det.setImpuestoAsumidoEmisor(BigDecimal.ZERO);
            det.setMontoImpuestoNeto(BigDecimal.valueOf(montoImpuesto));
        }
        // --- FIN VARIABLES IMPUESTOS ASUMIDOS ---
        det.setMontoImpuesto(montoImpuesto);
        // Only the net tax is added, so assumed tax leaves the line total equal to the subtotal.
        double totalLinea = BigDecimal.valueOf(subTotal)
                .add(det.getMontoImpuestoNeto())
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();

        det.setMontoTotalLinea(totalLinea);

        obtenerResumen();
    }

    private List<DetalleComElectronicoDto> getDetalleComprobante() {
        // Converts every table line into a DetalleComElectronicoDto, numbered from 1 in table
        // order. Amounts are scaled to five decimals and the quantity to three, and tax fields are
        // filled only for non-exempt products.
        List<DetalleComElectronicoDto> listaDetalleComprobante = new ArrayList<>();
        ObservableList<DetalleComprobanteTv> listaDetalle = tv_detalleComprobante.getItems();
        Integer linea = 0;
        for (DetalleComprobanteTv det : listaDetalle) {
            linea++;
            DetalleComElectronicoDto detalle = new DetalleComElectronicoDto();
            detalle.setNumeroLinea(linea);
            // DETALLE
            detalle.setTipoCodigo(det.getProductoServicioDto().getTipoCodigo());
            detalle.setCodigo(det.getProductoServicioDto().getCodigo());
            // The quantity is sent with three decimals, so 1.25 becomes 1.250.
            detalle.setCantidad(new BigDecimal(det.getCantidad()).setScale(3, RoundingMode.HALF_UP));
            detalle.setUnidadMedida(det.getProductoServicioDto().getUnidadMedida());
            detalle.setUnidadMedidaComercial(null);
            detalle.setDetalle(det.getDetalle().get());
            detalle.setPrecioUnitario(new BigDecimal(det.getPrecioUnitario()).setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoTotal(new BigDecimal(det.getMontoTotal()).setScale(5, RoundingMode.HALF_UP));
            detalle.setMontoDescuento(new BigDecimal(det.getMontoDescuento()).setScale(5, RoundingMode.HALF_UP));
            detalle.setCodigoDescuento(det.getCodigoDescuento());

            // A discount nature is set only when the discount is non-zero.
            if (Double.compare(det.getMontoDescuento(), 0D) != 0) {
                detalle.setNaturalezaDescuento("Descuento");
            }
            detalle.setSubTotal(new BigDecimal(det.getSubTotal()).setScale(5, RoundingMode.HALF_UP));
            // Assumed tax, base and net tax are taken as the edit and discount handlers stored
            // them on the line.
            detalle.setImpAsumidoEmisorFabrica(det.getImpuestoAsumidoEmisor().setScale(5, RoundingMode.HALF_UP));
            detalle.setBaseImponible(det.getBaseImponible().setScale(5, RoundingMode.HALF_UP));
            detalle.setImpuestoNeto(det.getMontoImpuestoNeto().setScale(5, RoundingMode.HALF_UP));
            // SOLO SE CONSIDERAN IMPUESTOS NO EXENTOS DE ACUERDO CON LA CONFIGURACIÓN DEL PRODUCTO O SERVICOS DE CADA EMISOR.
            if (det.getProductoServicioDto().getExento().equalsIgnoreCase("N")) {
                // Exempt products get no tax code, tariff or tax amount.
                detalle.setCodigoImpuesto(det.getProductoServicioDto().getTipoImpuesto()); //" 01 = IVA"
                detalle.setCodigoTarifa(det.getProductoServicioDto().getCodigoTarifa());
                detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                detalle.setMontoImpuesto(new BigDecimal(det.getMontoImpuesto()).setScale(5, RoundingMode.HALF_UP));
                // Detalle de la linea exonerada.
                if (det.getTipoDocumentoExoneracion() != null) { //SI TIENE CARGADOS DATOS DE EXONERACIÓN.
                    // MÓDULO DE exoneracion.
                    detalle.setTipoDocumentoExoneracion(det.getTipoDocumentoExoneracion());
                    // Only the institution code extracted by FacturacionUtil is sent, not the
                    // whole stored institution text.
                    detalle.setInstitucionExoneracion(FacturacionUtil.extraerCodigoInstitucion(det.getInstitucionExoneracion()));
                    detalle.setNumeroDocumentoExoneracion(det.getNumeroDocumentoExoneracion());
                    detalle.setFechaDocExoneracion(det.getFechaDocExoneracion());
                    // The exemption amount is recomputed from the percentage and the subtotal at
                    // send time, so it reflects any quantity or discount change made after the
                    // exemption was entered.
                    BigDecimal impuestoExo = new BigDecimal(getMontoExonerado(det.getPorcentajeCompraExoneracion(), det.getSubTotal()))
                            .setScale(5, RoundingMode.HALF_UP);
                    detalle.setMontoImpuestoExoneracion(impuestoExo);
                    // Written back to the table line so that setResumenComprobante, which runs
                    // next, splits the totals with the same amount.
                    det.setMontoImpuestoExoneracion(impuestoExo);
                    detalle.setPorcentajeCompraExoneracion(det.getPorcentajeCompraExoneracion());
                    detalle.setTarifaImpuesto(det.getProductoServicioDto().getTarifaImpuesto());
                    //AJUSTAR EL IMPUESTO PORQUE SE VA CALCULANDO SOBRE EL PRECIO CON EL IVA INCLUIDO.
                    BigDecimal montoImpuesto = new BigDecimal(0);
                    // The reported tax is the line's tax plus the exempted amount: a tax of 30 at
                    // the reduced rate with an exemption of 100 is sent as 130.
                    montoImpuesto = detalle.getMontoImpuesto().add(detalle.getMontoImpuestoExoneracion()
                            .setScale(5, RoundingMode.HALF_UP));
                    detalle.setMontoImpuesto(montoImpuesto);
                }
            }
            // The line total is sent as shown in the table.
            detalle.setMontoTotalLinea(new BigDecimal(det.getMontoTotalLinea()).setScale(5, RoundingMode.HALF_UP));
            // REFERENCIAS
            detalle.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
            detalle.setProductoServicio(det.getProductoServicioDto());
            detalle.setCodigoCabys(det.getProductoServicioDto().getCodigoCabys());
            // AGREGA LA LÍNEA AL DETALLE DE LA FACTURA.
            listaDetalleComprobante.add(detalle);
        } // Fin del recorrido
          // RETORNA EL DETALLE DE LA FACTURA A PARTIR DE LOS PRODUCTOS O SERVICIOS DETALLADOS EN LA LINEA.
        return listaDetalleComprobante;

    }

    /**
     * Returns the percentage of the subtotal rounded to two decimals, so 70 on 1000 gives 700.00.
     * A null or non-positive subtotal, or a non-positive percentage, gives 0.
     */
    private Double getMontoExonerado(int porcentajeExoneracion, Double subTotal) {
        if (subTotal == null || subTotal <= 0 || porcentajeExoneracion <= 0) {
            return 0.0;
        }
        // Convierte el porcentaje (ej. 70) a decimal (0.70)
        double porcentajeDecimal = porcentajeExoneracion / 100.0;
        // Calcula el monto exonerado: subtotal * porcentaje
        double monto = subTotal * porcentajeDecimal;
        // Redondea a 2 decimales
        double montoRedondeado = Math.round(monto * 100.0) / 100.0;
        return montoRedondeado;
    }

    private void mostrarCliente(ReceptorDto receptor) {
        // A client exists only when the receptor is non-null and has an id.
        boolean hayCliente = receptor != null && receptor.getId() != null;
        if (hayCliente) {
            txtReceptor.setText(receptor.getNombre());
            // The help text is the id number, or the foreign id when the number is missing or
            // empty, followed by " · " and the email if there is one; with none of these, a
            // generic caption is shown.
            String extra = receptor.getNumeroIdentificacion() != null ? receptor.getNumeroIdentificacion() : "";
            if (extra.isEmpty() && receptor.getIdentificacionExtranjero() != null) {
                extra = receptor.getIdentificacionExtranjero();
            }
            if (receptor.getCorreo() != null && !receptor.getCorreo().isEmpty()) {
                extra = extra.isEmpty() ? receptor.getCorreo() : extra + " · " + receptor.getCorreo();
            }
            lblClienteAyuda.setText(extra.isEmpty() ? "Cliente de la factura" : extra);
            if (lblClienteInicial != null) {
                lblClienteInicial.setText(inicialCliente(receptor.getNombre()));
            }
            if (lblBtnBuscarCliente != null) {
                lblBtnBuscarCliente.setText("Cambiar");
            }
        } else {
            txtReceptor.setText("Sin seleccionar");
            lblClienteAyuda.setText("Crea uno nuevo o búscalo en tu lista");
            if (lblClienteInicial != null) {
                lblClienteInicial.setText("C");
            }
            if (lblBtnBuscarCliente != null) {
                lblBtnBuscarCliente.setText("Buscar");
            }
        }
        // Visible and managed are switched together so a hidden box also gives up its layout
        // space.
        if (boxClienteCrear != null) {
            boxClienteCrear.setVisible(!hayCliente);
            boxClienteCrear.setManaged(!hayCliente);
        }
        if (boxClienteQuitar != null) {
            boxClienteQuitar.setVisible(hayCliente);
            boxClienteQuitar.setManaged(hayCliente);
        }
        if (boxClienteRow != null) {
            // The class is removed before being re-added, so it is never listed twice.
            boxClienteRow.getStyleClass().remove("fx-client-row-empty");
            if (!hayCliente) {
                boxClienteRow.getStyleClass().add("fx-client-row-empty");
            }
        }
    }

    private String inicialCliente(String nombre) {
        if (nombre == null || nombre.trim().isEmpty()) {
            return "C";
        }
        // Returns the first letter of the trimmed name in upper case; null or blank gives "C", the
        // same letter shown when there is no client.
        return nombre.trim().substring(0, 1).toUpperCase();
    }

    /** Los iconos ImageView solo responden al clic sobre el PNG; el padre cubre toda la celda. */
    private void bindImageHit(ImageView view) {
        // Does nothing if the image has no parent or no handler yet, so it must be called after
        // setOnMouseClicked.
        if (view == null || view.getParent() == null || view.getOnMouseClicked() == null) {
            return;
        }
        Node parent = view.getParent();
        parent.setOnMouseClicked(view.getOnMouseClicked());
        // The image's own handler is cleared so that a click on the image, which bubbles to the
        // parent, runs the action once instead of twice.
        view.setOnMouseClicked(null);
        parent.setCursor(Cursor.HAND);
    }

    //= BOTONES TABLAS ====================================================
    private void addButtonToTable() {
        // Builds a fixed 78-pixel, unsortable column with an edit button that opens a line menu
        // and a delete button.
        TableColumn<DetalleComprobanteTv, Void> colBtn = new TableColumn<>("");
        colBtn.setPrefWidth(78);
        colBtn.setMinWidth(78);
        colBtn.setMaxWidth(78);
        colBtn.setSortable(false);
        colBtn.setResizable(false);

        Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>> cellFactory
                = new Callback<TableColumn<DetalleComprobanteTv, Void>, TableCell<DetalleComprobanteTv, Void>>() {
                    @Override
                    public TableCell<DetalleComprobanteTv, Void> call(final TableColumn<DetalleComprobanteTv, Void> param) {
                        final TableCell<DetalleComprobanteTv, Void> cell = new TableCell<DetalleComprobanteTv, Void>() {

                            // Each cell creates its own buttons and menu once and shows them only
                            // for non-empty rows.
                            private final JFXButton btnEdit = new JFXButton();
                            private final JFXButton btnDel = new JFXButton();
                            private final HBox box = new HBox(2, btnEdit, btnDel);
                            {
                                box.setAlignment(Pos.CENTER);
                                ImageView imgEdit = new ImageView(funcionesGenerales.obtenerImagen("icons8-create-30.png"));
                                imgEdit.setFitHeight(16);
                                imgEdit.setFitWidth(16);
                                btnEdit.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                                btnEdit.setGraphic(imgEdit);
                                btnEdit.setTooltip(new Tooltip("Editar línea"));
                                MenuItem miDescuento = new MenuItem("Descuento");
                                MenuItem miExonerar = new MenuItem("Exonerar");
                                ContextMenu menuLinea = new ContextMenu(miDescuento, miExonerar);
                                menuLinea.getStyleClass().add("fx-line-menu");
                                // Both menu actions select the cell's row first because the
                                // discount and exemption handlers work on the selected line.
                                miDescuento.setOnAction(event -> {
                                    getTableView().getSelectionModel().select(getIndex());
                                    onBtnAplicarDescuento();
                                });
                                miExonerar.setOnAction(event -> {
                                    getTableView().getSelectionModel().select(getIndex());
                                    onBtnExonerarLinea();
                                });
                                btnEdit.setOnAction((ActionEvent event) -> {
                                    getTableView().getSelectionModel().select(getIndex());
                                    getTableView().getFocusModel().focus(getIndex());
                                    menuLinea.show(btnEdit, Side.BOTTOM, 0, 4);
                                });

                                ImageView imgDel = new ImageView(funcionesGenerales.obtenerImagen("delete.png"));
                                imgDel.setFitHeight(16);
                                imgDel.setFitWidth(16);
                                btnDel.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                                btnDel.setGraphic(imgDel);
                                btnDel.setTooltip(new Tooltip("Eliminar"));
                                btnDel.setOnAction((ActionEvent event) -> {
                                    // The row's item is removed from the table and the summary
                                    // rebuilt.
                                    DetalleComprobanteTv data = getTableView().getItems().get(getIndex());
                                    tv_detalleComprobante.getItems().remove(data);
                                    obtenerResumen();
                                });
                            }

                            @Override
                            public void updateItem(Void item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    setGraphic(box);
                                }
                            }

                        };
                        cell.setStyle("-fx-alignment: CENTER;");
                        return cell;
                    }
                };

        colBtn.setCellFactory(cellFactory);
        colBtn.getStyleClass().add("col-center");
        colBtn.setStyle("-fx-alignment: CENTER;");

        tv_detalleComprobante.getColumns().add(colBtn);

    }

    /**
     * Ajusta los montos de los medios de pago activos para que su suma coincida con el total del comprobante.
     * La diferencia (por ejemplo, de céntimos) se aplica al último medio activo. Si no hay medios activos no se
     * ajusta nada.
     * @param mediosPago
     * @param totalComprobante
     */
    public void ajustarMontosMedios(List<MedioPagoDto> mediosPago, BigDecimal totalComprobante) {
        // 1. FILTRAR MEDIOS ACTIVOS
        List<MedioPagoDto> activos = new ArrayList<>();
        // Only active methods take part; inactive ones keep their amounts unchanged.
        for (MedioPagoDto m : mediosPago) {
            if (m.isActivo()) {
                activos.add(m);
            }
        }
        if (activos.isEmpty()) {
            return; // Nada que ajustar
        }
        // 2. SUMAR LOS MONTOS DE TODOS LOS MEDIOS ACTIVOS
        BigDecimal suma = BigDecimal.ZERO;
        for (MedioPagoDto m : activos) {
            suma = suma.add(m.getMonto().setScale(5, RoundingMode.HALF_UP));
        }
        // Both sides go to scale 5, so a difference in trailing zeros does not count as a
        // mismatch.
        suma = suma.setScale(5, RoundingMode.HALF_UP);
        totalComprobante = totalComprobante.setScale(5, RoundingMode.HALF_UP);
        // 3. SI YA COINCIDE EXACTAMENTE, SALIR
        if (suma.compareTo(totalComprobante) == 0) {
            return;
        }
        // 4. CALCULAR DIFERENCIA
        BigDecimal diferencia = totalComprobante.subtract(suma).setScale(5, RoundingMode.HALF_UP);
        // 5. APLICAR LA DIFERENCIA AL ÚLTIMO MEDIO ACTIVO
        int lastIndex = activos.size() - 1;
        // Example: a total of 1130 with cash 1000 and card 130.004 sums to 1130.004, so -0.004
        // goes to the card, which becomes 130. The DTO is changed in place, so the caller's list
        // sees the new amount.
        MedioPagoDto ultimo = activos.get(lastIndex);
        BigDecimal nuevoMonto = ultimo.getMonto().add(diferencia).setScale(5, RoundingMode.HALF_UP);
        ultimo.setMonto(nuevoMonto);
    }

    /**
     * A product not flagged "N" passes without a check. A taxable one passes only when the tariff
     * list loads, contains an entry with the product's tariff code, and that entry's rate equals
     * the product's rate by compareTo, so 13 and 13.00 match.
     */
    private Boolean isProductoServicioValidoIVA(ProductoServicioDto ps) {
        Boolean isValid;
        if (!ps.getExento().equalsIgnoreCase("N")) { // Se esta agregando un servicio o producto exento.
            isValid = true;
        } else {
            try {
                TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
                // RECUPERAR TARIFAS DE IMPUESTOS
                Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
                List<TarifaImpuestoDto> tarifasImpuesto;
                if (respuesta.getEstado()) {
                    tarifasImpuesto = (List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE());
                } else {
                    tarifasImpuesto = null;
                }
                if (tarifasImpuesto != null && !tarifasImpuesto.isEmpty()) {
                    TarifaImpuestoDto tarifaImpuestoDto = tarifasImpuesto.stream()
                            .filter(e -> e.getCodigo().equalsIgnoreCase(ps.getCodigoTarifa()))
                            .findAny()
                            .orElse(null);
                    if (tarifaImpuestoDto != null) {
                        if (tarifaImpuestoDto.getTarifa().compareTo(ps.getTarifaImpuesto()) != 0) {
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                    } else {
                        isValid = false;
                    }
                } else {
                    isValid = false;
                }
            } catch (Exception ex) {
                // An exception shows this message and then, as for any failed check, the generic
                // one below, so the user sees two dialogs.
                funcionesGenerales.MostrarModalInfo("Error al validar el producto con I.V.A, "
                        + "revise el producto o servicio antes de factrar.");
                isValid = false;
            }
        }
        if (!isValid) {
            funcionesGenerales.MostrarModalInfo("El producto o servicio no esta configurado corectamente con el I.V.A, "
                    + "debe actualizarlo antes de continuar.");
        }
        return isValid;
    }

}
