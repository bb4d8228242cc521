/*
 * JavaFX controller for the form that creates or edits one product/service record and saves it
 * through the product service. initialize fills the catalog combos from services looked up in
 * AppContext and attaches listeners that reject badly formed numeric text and recompute prices as
 * the unit price or tax rate changes. The caller then uses setEmisor, setNuevo and
 * setPsSeleccionado; setPsSeleccionado copies a stored record into the controls while
 * cargandoProducto stops recalculation. Saving checks the required fields and the tax rate, builds
 * a DTO on the FX thread, saves it on a background thread, and then hides the window or goes back
 * to the list. The selected tax type code (01, 07, 08) decides which rate, base and factor fields
 * are enabled and visible.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import solridor.model.CabysTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.SucursalDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.TarifaImpuestoDto;
import solridor.model.TipoCodigoPsDto;
import solridor.model.TipoImpuestoDto;
import solridor.model.TipoPS;
import solridor.model.UnidadMedidaDto;
import solridor.service.CabysService;
import solridor.service.ProductoServicioService;
import solridor.service.SucursalEmisorService;
import solridor.service.TarifaImpuestoService;
import solridor.service.TipoCodigoPsService;
import solridor.service.TipoImpuestoService;
import solridor.service.UnidadMedidaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.Formato;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MantProductoServicioViewController implements Initializable {

    @FXML
    JFXButton btnGuardar;
    @FXML
    JFXButton btnCancelar;
    @FXML
    ComboBox<UnidadMedidaDto> cbxUnidadMedida;
    @FXML
    ComboBox<TipoCodigoPsDto> cbxTipoCodigo;
    @FXML
    ComboBox<TarifaImpuestoDto> cbxTarifaImpuesto;
    @FXML
    ComboBox<TipoImpuestoDto> cbxTipoImpuesto;
    @FXML
    ComboBox<TipoPS> cbxTipoPS;
    @FXML
    TextField txtFactorIVA;
    @FXML
    TextField txtCodigoCabys;
    @FXML
    TextField txtDescripcionCabys;
    @FXML
    TextField txtImpuestoCabys;
    @FXML
    TextField txtBaseImponible;
    @FXML
    TextField txtTarifaImpuestoIVA;
    @FXML
    TextField txtCodigo;
    @FXML
    TextField txtDescripcion;
    @FXML
    TextField txtPrecioU;
    @FXML
    TextField txtExistencia;
    @FXML
    TextField txtTarifaImpuesto;
    @FXML
    TextField txtMontoImp;
    @FXML
    TextField txtPrecioConImp;
    @FXML
    TextField txtPrecioSinImp;
    @FXML
    TextField txtPrecioCosto;
    @FXML
    TextField txtTag;
    @FXML
    private JFXCheckBox checkExento;
    @FXML
    private JFXCheckBox checkActivo;
    @FXML
    private JFXCheckBox checkIncluyeImp;
    @FXML
    private JFXCheckBox checkActivarIva;
    @FXML
    private Pane anPaneImp;
    @FXML
    private GridPane rowImpuestoEspecial;
    @FXML
    private VBox boxFactorIva;
    @FXML
    private VBox boxBaseImponible;
    @FXML
    Label lblEmisor;
    @FXML
    Label lblError;
    @FXML
    Label lblTitulo;
    @FXML
    Label lblSubtitulo;
    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;
    ObservableList<EmisorDto> emisoresLista;
    ObservableList<UnidadMedidaDto> unidadMedidaLista;
    ObservableList<TipoCodigoPsDto> tiposCodigoLista;
    ObservableList<TipoImpuestoDto> tiposImpuestoLista;
    ObservableList<TarifaImpuestoDto> tarifasImpuestoLista;
    ObservableList<TipoPS> tipoPsLsista;
    /**
     * Fields that validar requires to be non-empty, filled in initialize.
     */
    List<TextField> txtList;
    /**
     * Set by setCodigoDefecto and replaced with the saved code after each successful save.
     */
    String codigoDefecto = null;
    Integer idSucursalDefecto = null;
    ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * Decides whether the DTO id is null or taken from psSeleccionado, and which title
     * aplicarTitulo shows; when false, psSeleccionado must be set before saving because its id is
     * read.
     */
    private Boolean nuevo = true;
    /**
     * True only while setPsSeleccionado fills the fields, so the text listeners that call
     * calcularPrecios do not overwrite the stored tax amount and prices.
     */
    private boolean cargandoProducto = false;
    private ProductoServicioDto psSeleccionado = null;
    /**
     * Only the id of this emitter is copied into the saved DTO.
     */
    public EmisorDto emisor = null;
    /**
     * When true the form sits inside the main panel, so closing or saving reloads the list view
     * instead of hiding the window.
     */
    public boolean comoPagina = false;
    /**
     * List type passed back to the list controller in volverALista; null falls back to "A".
     */
    public String tipoLista = "A";

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These four fields are the only ones validar checks for content.
        txtList = new ArrayList<>();
        txtList.add(txtCodigo);
        txtList.add(txtDescripcion);
        txtList.add(txtPrecioU);
        txtList.add(txtExistencia);

        // Product/service types must load before units of measure, because cargarUnidadesMedida
        // reads the selected cbxTipoPS value and loads nothing when it is empty. An exception in
        // one loader skips the loaders after it, but the form still opens.
        try {
            cargarTiposPS();
            cargarTiposCodigo();
            cargarUnidadesMedida();
            cargarTiposImpuesto();
            cargarTarifasImpuesto();
        } catch (Exception ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.WARNING, "No se pudieron cargar catálogos del producto/servicio.", ex);
        }
        // Applies the enable and visibility rules for the first tax type, which the catalog loader
        // just selected.
        actualizarCamposImpuestoEspecial();

        txtDescripcion.setTextFormatter(Formato.getInstance().maxLengthFormat(160));
        txtCodigo.setTextFormatter(Formato.getInstance().maxLengthFormat(20));

        limpiarError();
        // A save error shown in lblError is cleared as soon as the code is edited.
        txtCodigo.textProperty().addListener((observable, oldValue, newValue) -> limpiarError());

        // The existence pattern allows up to 13 integer digits and an optional dot with up to 2
        // decimals; the empty string also matches. A rejected edit puts back the previous text,
        // and that write fires the listener again with text that already matched.
        txtExistencia.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null) {
                    return;
                }

                // Example: typing "12.345" after "12.34" fails the pattern and the field returns
                // to "12.34".
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,2})?")) {
                    txtExistencia.setText(oldValue == null ? "0" : oldValue);
                }
            }
        });

        txtPrecioU.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null) {
                    return;
                }

                // Same shape as existence but with up to 5 decimals. Text such as "." matches the
                // pattern but does not parse, and calcularPrecios then returns without changing
                // anything.
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtPrecioU.setText(oldValue == null ? "" : oldValue);
                    return;
                }

                // Only a non-empty valid price triggers recalculation, so clearing the field
                // leaves the last computed amounts in place.
                if (!newValue.isEmpty()) {
                    calcularPrecios();
                }
            }
        });

        txtTarifaImpuesto.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null) {
                    return;
                }

                // At most two integer digits, so the rate stays within 0 to 99.99; each valid
                // non-empty change recomputes the prices.
                if (!newValue.matches("\\d{0,2}([\\.]\\d{0,2})?")) {
                    txtTarifaImpuesto.setText(oldValue == null ? "0.0" : oldValue);
                    return;
                }

                if (!newValue.isEmpty()) {
                    calcularPrecios();
                }
            }
        });

        txtFactorIVA.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null) {
                    return;
                }

                // The factor allows one integer digit and up to 4 decimals; unlike price and rate,
                // changing it does not recompute prices.
                if (!newValue.matches("\\d{0,1}([\\.]\\d{0,4})?")) {
                    txtFactorIVA.setText(oldValue == null ? "0.0" : oldValue);
                }
            }
        });

        txtBaseImponible.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue == null) {
                    return;
                }

                // The base allows 13 integer digits and 5 decimals, and changing it does not
                // trigger a recalculation.
                if (!newValue.matches("\\d{0,13}([\\.]\\d{0,5})?")) {
                    txtBaseImponible.setText(oldValue == null ? "0.0" : oldValue);
                }
            }
        });
    }

    public Boolean validar() {
        Boolean verificar = true;
        // Every required field is checked before the result is decided, so one modal covers all
        // empty fields. Text made only of spaces counts as filled.
        for (TextField j : txtList) {

            if (j.getText().isEmpty()) {

                verificar = false;
            }
        }

        if (!verificar) {
            funcionesGenerales.MostrarModalInfo("Es necesario llenar los campos requeridos.");
        }

        return verificar;
    }

    /**
     * Valida que el impuesto coincida con la tarifa seleccionada. Solo aplica a los tipos de impuesto 01 y 07.
     */
    public Boolean validaTarifaImpuesto() {
        // An exempt item skips the check, because exentoImpuestos has already zeroed the rate and
        // selected the first tariff.
        if (checkExento.isSelected()) {
            return true;
        }

        TipoImpuestoDto tipoImpuesto = cbxTipoImpuesto.getSelectionModel().getSelectedItem();
        if (tipoImpuesto == null || tipoImpuesto.getCodigo() == null) {
            return true;
        }
        if (!("01".equalsIgnoreCase(tipoImpuesto.getCodigo()) || "07".equalsIgnoreCase(tipoImpuesto.getCodigo()))) {
            return true;
        }

        TarifaImpuestoDto tarifaImpuestoDto = cbxTarifaImpuesto.getSelectionModel().getSelectedItem();
        if (tarifaImpuestoDto == null || txtTarifaImpuesto.getText().isEmpty()) {
            return true;
        }

        BigDecimal impuesto = new BigDecimal(txtTarifaImpuesto.getText());
        BigDecimal tarifaIva = tarifaImpuestoDto.getTarifa();
        // compareTo ignores scale, so a tariff of 13 and a typed "13.00" match. A tariff with a
        // null rate always fails.
        if (tarifaIva == null || tarifaIva.compareTo(impuesto) != 0) {
            return false;
        }
        return true;
    }

    @FXML
    private void OnGuardarPS() {
        // Checks run in order: required fields, then the match between rate and tariff, and only
        // then the save.
        if (validar()) {
            if (validaTarifaImpuesto()) {
                guardarProductoServicio();
            } else {
                funcionesGenerales.MostrarModalInfo("El impuesto debe corresponder al tipo de tarifa seleccionado.");
            }
        }
    }

    @FXML
    private void onBtnBuscarCabys() {
        // Opens the CABYS picker and seeds it with the current description.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CabysView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            // A load failure is only logged, and the code still goes on to ask the loader for its
            // controller.
            Logger.getLogger(MantProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        CabysViewController controller = fxmlLoader.<CabysViewController>getController();
        controller.setDescripcion(txtDescripcion.getText());
        FuncionesGenerales.showView(root1);
        // The picker's result is read right after showView returns. The three CABYS fields change
        // only when the picker set its selecciono flag.
        if (controller.selecciono) {
            txtCodigoCabys.setText(controller.cabysSeleccionado.getCodigo());
            txtDescripcionCabys.setText(controller.cabysSeleccionado.getDescripcion());
            txtImpuestoCabys.setText(controller.cabysSeleccionado.getImpuesto());
        }
    }

    @FXML
    private void OnBtnCalcularPrecios() {
        if (!txtPrecioU.getText().isEmpty()) {
            calcularPrecios();
        } else {
            funcionesGenerales.MostrarModalInfo("Ingrese un precio por unidad.");
        }
    }

    private void calcularPrecios() {
        // Skipped while a stored record is being loaded, so the saved amounts shown are not
        // replaced by recomputed ones.
        if (cargandoProducto) {
            return;
        }

        if (txtPrecioU != null && txtTarifaImpuesto != null && txtMontoImp != null) {
            if (txtPrecioU.getText() != null && !txtPrecioU.getText().trim().isEmpty() && txtTarifaImpuesto.getText() != null && !txtTarifaImpuesto.getText().trim().isEmpty()) {

                // Gives the tax amount field a value so it is never empty, even when parsing below
                // fails and returns early.
                if (txtMontoImp.getText() == null || txtMontoImp.getText().isEmpty()) {
                    txtMontoImp.setText("0");
                }

                double precioSinImpuesto;
                double precioConImpuesto;
                double montoImpuesto;
                double variableImpuesto;
                boolean incluyeImp = checkIncluyeImp.isSelected();

                double precioU;
                double tarifaImpuesto;

                try {
                    // Price is rounded to 5 decimals and rate to 2 with HALF_UP before any
                    // arithmetic. Text that does not parse, such as ".", makes the method return
                    // and leaves the price fields unchanged.
                    precioU = new BigDecimal(txtPrecioU.getText()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    tarifaImpuesto = new BigDecimal(txtTarifaImpuesto.getText()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                } catch (Exception ex) {
                    return;
                }

                // When the price already includes tax, it is divided by (1 + rate/100) to get the
                // net price, and the tax is recomputed from that net price. Example: price 113 at
                // rate 13 gives 113 / 1.13 = 100.0 net, 13.0 tax and 113.0 gross. Each step is
                // rounded to 5 decimals.
                if (incluyeImp) {
                    variableImpuesto = tarifaImpuesto / 100 + 1;
                    precioSinImpuesto = new BigDecimal(precioU / (variableImpuesto)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    txtPrecioSinImp.setText(String.valueOf(precioSinImpuesto));

                    montoImpuesto = new BigDecimal((precioSinImpuesto) * (tarifaImpuesto / 100D)).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    txtMontoImp.setText(String.valueOf(montoImpuesto));

                    precioConImpuesto = new BigDecimal((precioSinImpuesto) + montoImpuesto).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    txtPrecioConImp.setText(String.valueOf(precioConImpuesto));
                } else {
                    // When tax is added on top, the typed price is the net price. Example: 100 at
                    // rate 13 gives tax 100 × 0.13, rounded to 13.0, and gross 113.0. The field
                    // text comes from String.valueOf(double), so it shows forms like "113.0".
                    variableImpuesto = tarifaImpuesto / 100D;
                    precioSinImpuesto = precioU;
                    txtPrecioSinImp.setText(String.valueOf(precioU));

                    montoImpuesto = new BigDecimal(precioSinImpuesto * variableImpuesto).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    txtMontoImp.setText(String.valueOf(montoImpuesto));

                    precioConImpuesto = new BigDecimal(precioSinImpuesto + montoImpuesto).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    txtPrecioConImp.setText(String.valueOf(precioConImpuesto));
                }
            }
        }
    }

    @FXML
    private void OnBtnCancelar() {
        cerrarFormulario();
    }

    private void cerrarFormulario() {
        if (comoPagina) {
            volverALista();
            return;
        }

        // Used when the form runs in its own window; hiding that window ends the form.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    private void volverALista() {
        try {
            // Loads a fresh list view and swaps it into the main panel. If panelPrincipalGlobal is
            // null, the loaded view is dropped and the form stays on screen.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ProductoServicioPaginadoView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            ProductoServicioPaginadoViewController controller = fxmlLoader.<ProductoServicioPaginadoViewController>getController();
            controller.setTipo(tipoLista == null ? "A" : tipoLista);

            if (GlobalApp.panelPrincipalGlobal != null) {
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);
            }
        } catch (IOException ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.WARNING, "No se pudo volver a la lista de productos.", ex);
        }
    }

    @FXML
    private void onIncluyeImpuesto() {
        // Switching between price with and without tax recomputes at once from the current unit
        // price.
        if (!txtPrecioU.getText().isEmpty()) {
            calcularPrecios();
        } else {
            funcionesGenerales.MostrarModalInfo("Ingrese un precio por unidad.");
        }
    }

    @FXML
    private void onCbxTipoPSChange() {
        // The units catalog depends on the P/S code, so changing the type reloads the units and
        // resets the selection to the first one.
        cargarUnidadesMedida();
    }

    @FXML
    private void exentoImpuestos() {
        // Marking an item exempt zeroes every rate, base and factor field, selects the first tax
        // type and tariff, and recomputes, so the tax amount becomes 0 and the gross price equals
        // the net price. Unchecking only re-enables the tax pane; the zeroed values stay until
        // they are edited.
        if (checkExento.isSelected()) {
            anPaneImp.setDisable(true);
            txtTarifaImpuesto.setText("0.0");
            txtTarifaImpuestoIVA.setText("0.0");
            txtFactorIVA.setText("0.0");
            txtBaseImponible.setText("0.0");
            cbxTipoImpuesto.getSelectionModel().selectFirst();
            cbxTarifaImpuesto.getSelectionModel().selectFirst();
            actualizarCamposImpuestoEspecial();
            calcularPrecios();
        } else {
            anPaneImp.setDisable(false);
        }
    }

    private void cargarTiposCodigo() {
        TipoCodigoPsService codigoPsService = (TipoCodigoPsService) AppContext.getInstance().get("TipoCodigoPsService");
        Respuesta respuesta = codigoPsService.getTiposCodigoPs();
        if (respuesta.getEstado()) {
            // The codes catalog is read from the "Tipos" key of the response; on a failed response
            // the combo keeps whatever items it had.
            tiposCodigoLista = FXCollections.observableArrayList((List<TipoCodigoPsDto>) respuesta.getResultado("Tipos"));
            cbxTipoCodigo.setItems(tiposCodigoLista);
            cbxTipoCodigo.getSelectionModel().selectFirst();
        }
    }

    /**
     * Needs a selected P/S type with a code. Without one, or without the units service, the
     * current unit list stays as it is.
     */
    private void cargarUnidadesMedida() {
        TipoPS tipoPS = cbxTipoPS.getValue();
        if (tipoPS == null || tipoPS.getCodigo() == null) {
            return;
        }

        UnidadMedidaService medidaService = (UnidadMedidaService) AppContext.getInstance().get("UnidadMedidaService");
        if (medidaService == null) {
            return;
        }

        Respuesta respuesta = medidaService.getUnidadesMedida(tipoPS.getCodigo());
        if (respuesta != null && respuesta.getEstado()) {
            // Units come from the "Unidades" key, filtered by the P/S code, and the first unit is
            // selected.
            unidadMedidaLista = FXCollections.observableArrayList((List<UnidadMedidaDto>) respuesta.getResultado("Unidades"));
            cbxUnidadMedida.setItems(unidadMedidaLista);
            cbxUnidadMedida.getSelectionModel().selectFirst();
        }
    }

    private void cargarTiposImpuesto() {
        TipoImpuestoService impuestoService = (TipoImpuestoService) AppContext.getInstance().get("TipoImpuestoService");
        Respuesta respuesta = impuestoService.getTiposImpuesto();
        if (respuesta.getEstado()) {
            tiposImpuestoLista = FXCollections.observableArrayList((List<TipoImpuestoDto>) respuesta.getResultado("Tipos"));
            cbxTipoImpuesto.setItems(tiposImpuestoLista);
            cbxTipoImpuesto.getSelectionModel().selectFirst();
        }
    }

    private void cargarTarifasImpuesto() {
        TarifaImpuestoService tarifaImpuestoService = (TarifaImpuestoService) AppContext.getInstance().get("TarifaImpuestoService");
        Respuesta respuesta = tarifaImpuestoService.getTarifasImpuesto();
        if (respuesta.getEstado()) {
            // Unlike the other catalogs, tariffs are read under the ESTADO.OK key.
            tarifasImpuestoLista = FXCollections.observableArrayList((List<TarifaImpuestoDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
            cbxTarifaImpuesto.setItems(tarifasImpuestoLista);
            cbxTarifaImpuesto.getSelectionModel().selectFirst();
        }
    }

    private void cargarTiposPS() {
        // Only two fixed types exist, product "P" and service "S", and product is selected by
        // default.
        List<TipoPS> lista = new ArrayList();
        TipoPS tps1 = new TipoPS("P", "Producto");
        TipoPS tps2 = new TipoPS("S", "Servicio");
        lista.add(tps1);
        lista.add(tps2);
        tipoPsLsista = FXCollections.observableArrayList(lista);
        cbxTipoPS.setItems(tipoPsLsista);
        cbxTipoPS.getSelectionModel().selectFirst();
    }

    private void setGuardando(boolean guardando) {
        // Both buttons stay disabled and the cursor shows wait while the background save runs, so
        // a second save cannot start. The scene check covers calls made before the form is shown.
        btnGuardar.setDisable(guardando);
        btnCancelar.setDisable(guardando);
        if (btnGuardar.getScene() != null) {
            btnGuardar.getScene().setCursor(guardando ? Cursor.WAIT : Cursor.DEFAULT);
        }
    }

    private void mostrarError(String mensaje) {
        if (lblError == null) {
            return;
        }
        // Runs of whitespace, including line breaks in a server message, become single spaces so
        // the text fits on one line; a null message shows as empty.
        lblError.setText(mensaje != null ? mensaje.replaceAll("\\s+", " ").trim() : "");
        lblError.setVisible(true);
        lblError.setManaged(true);
    }

    private void limpiarError() {
        if (lblError == null) {
            return;
        }
        // Hides the label but does not unmanage it, unlike mostrarError, which sets both.
        lblError.setText("");
        lblError.setVisible(false);
    }

    private ProductoServicioDto construirProductoServicioDto() {
        ProductoServicioDto productoServicioDto = new ProductoServicioDto();
        // A new record has no id; an edit reuses the id of the loaded record.
        Integer id = nuevo ? null : psSeleccionado.getId();
        String activo = checkActivo.isSelected() ? "S" : "N";
        String exento = checkExento.isSelected() ? "S" : "N";
        String incluyeImp = checkIncluyeImp.isSelected() ? "S" : "N";
        String activaIva = checkActivarIva.isSelected() ? "S" : "N";

        productoServicioDto.setId(id);
        productoServicioDto.setCodigo(txtCodigo.getText());
        productoServicioDto.setDescripcion(txtDescripcion.getText());
        // Unit price, tax amount, gross and net prices, factor and base are parsed strictly, and
        // bad text throws here. guardarProductoServicio catches that and shows an error instead of
        // saving.
        productoServicioDto.setPrecioUnidad(new BigDecimal(txtPrecioU.getText()));
        // Existence falls back to 0 when its text does not parse.
        productoServicioDto.setExistencia(getBigDecimalOf(txtExistencia.getText()));
        productoServicioDto.setCodigoCabys(txtCodigoCabys.getText());
        TarifaImpuestoDto tarifaSeleccionada = cbxTarifaImpuesto.getSelectionModel().getSelectedItem();
        // The rate saved comes from the selected tariff when it has one, and from the typed rate
        // otherwise.
        if (tarifaSeleccionada != null && tarifaSeleccionada.getTarifa() != null) {
            productoServicioDto.setTarifaImpuesto(tarifaSeleccionada.getTarifa());
        } else {
            productoServicioDto.setTarifaImpuesto(getBigDecimalOf(txtTarifaImpuesto.getText()));
        }
        productoServicioDto.setMontoImpuesto(new BigDecimal(txtMontoImp.getText()));
        productoServicioDto.setPrecioConImp(new BigDecimal(txtPrecioConImp.getText()));
        productoServicioDto.setPrecioSinImp(new BigDecimal(txtPrecioSinImp.getText()));
        productoServicioDto.setTag(txtTag.getText());
        // Blank cost text saves a null cost instead of zero.
        productoServicioDto.setPrecioCosto(Optional.ofNullable(txtPrecioCosto.getText())
                .filter(text -> !text.trim().isEmpty())
                .map(BigDecimal::new)
                .orElse(null));
        productoServicioDto.setActivo(activo);
        productoServicioDto.setExento(exento);
        productoServicioDto.setImpuestoIncluido(incluyeImp);
        // Tipo comercial (Producto / Servicio)
        productoServicioDto.setTipo(cbxTipoPS.getSelectionModel().getSelectedItem().getCodigo());
        productoServicioDto.setEmisor(emisor != null ? new EmisorDto(emisor.getId()) : null);

        // Code type, unit and tariff code are read from the current selections; an empty combo
        // here throws, and the save is aborted with an error.
        productoServicioDto.setTipoCodigo(cbxTipoCodigo.getSelectionModel().getSelectedItem().getCodigo());
        productoServicioDto.setUnidadMedida(cbxUnidadMedida.getSelectionModel().getSelectedItem().getCodigo());

        // Any failure reading the tax type saves "01".
        try {
            productoServicioDto.setTipoImpuesto(cbxTipoImpuesto.getSelectionModel().getSelectedItem().getCodigo());
        } catch (Exception ex) {
            productoServicioDto.setTipoImpuesto("01"); //Defecto IVA
        }

        productoServicioDto.setCodigoTarifa(cbxTarifaImpuesto.getSelectionModel().getSelectedItem().getCodigo());
        //Especiales
        productoServicioDto.setFactorIva(new BigDecimal(txtFactorIVA.getText()));
        productoServicioDto.setBaseImponible(new BigDecimal(txtBaseImponible.getText()));
        productoServicioDto.setEmpresa(new EmpresaDto(GlobalApp.idEmpresa));
        // The general branch is a fixed id and does not depend on cbxSucursal; the chosen branch
        // is stored separately as sucursalEmisor below.
        productoServicioDto.setSucursal(new SucursalDto(2)); //Por Defecto

        productoServicioDto.setActivaIva(activaIva);
        // Guardar la sucursal emisora seleccionada
        try {
            SucursalEmisorDto suc = cbxSucursal.getSelectionModel().getSelectedItem();
            if (suc != null) {
                productoServicioDto.setSucursalEmisor(new SucursalEmisorDto(suc.getId()));
            }
        } catch (Exception ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.WARNING, "No se pudo asignar sucursal emisora.", ex);
        }

        return productoServicioDto;
    }

    /**
     * Guarda el producto/servicio en segundo plano y cierra el formulario solo si el guardado fue exitoso.
     * Un error deja el formulario abierto para que el usuario corrija.
     */
    private void guardarProductoServicio() {
        // The window is captured now so the completion callback can hide it later.
        Stage stage = (Stage) btnGuardar.getScene().getWindow();
        ProductoServicioDto productoServicioDto;
        try {
            // The DTO is built on the FX thread before any background work, because it reads
            // controls that may only be touched on that thread.
            productoServicioDto = construirProductoServicioDto();
        } catch (Exception ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.WARNING, "Datos inválidos al armar Producto/Servicio.", ex);
            mostrarError("Revise los datos numéricos del Producto/Servicio e intente de nuevo.");
            return;
        }

        // The code is captured here so codigoDefecto gets the value that was actually sent, even
        // if the field is edited during the save.
        String codigoGuardado = txtCodigo.getText();
        limpiarError();
        setGuardando(true);

        // The service call runs on the common fork-join pool, off the FX thread, so the form stays
        // responsive.
        CompletableFuture.supplyAsync(() -> {
            ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
            return service.saveProductoServicio(productoServicioDto);
        }).whenComplete((respuesta, ex) -> Platform.runLater(() -> {
            setGuardando(false);

            // A non-null ex means the service call itself threw; the form stays open with a
            // generic message.
            if (ex != null) {
                Logger.getLogger(MantProductoServicioViewController.class.getName())
                        .log(Level.SEVERE, "Error asíncrono al guardar Producto/Servicio.", ex);
                mostrarError("Ocurrió un error al guardar el Producto/Servicio, intente de nuevo.");
                return;
            }

            // Boolean.TRUE.equals treats a null state as failure. Only a successful save closes
            // the form or returns to the list.
            if (respuesta != null && Boolean.TRUE.equals(respuesta.getEstado())) {
                NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS,
                        "La información del Producto/Servicio se guardó correctamente.");
                codigoDefecto = codigoGuardado;
                if (comoPagina) {
                    volverALista();
                } else {
                    stage.hide();
                }
            } else {
                // A server message that is non-blank is shown as it is; otherwise a generic retry
                // message is shown.
                String mensaje = (respuesta != null && respuesta.getMensaje() != null && !respuesta.getMensaje().trim().isEmpty())
                        ? respuesta.getMensaje()
                        : "Ocurrió un error al guardar el Producto/Servicio, intente de nuevo.";
                mostrarError(mensaje);
            }
        }));
    }

    public EmisorDto getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorDto emisor) {
        // A null emitter is stored but leaves the label and branch list as they were.
        this.emisor = emisor;

        if (emisor == null) {
            return;
        }

        try {
            if (lblEmisor != null) {
                lblEmisor.setText(emisor.getNombre() == null ? "Emisor" : emisor.getNombre());
            }
            // Loading the branches selects the first one. That choice is then replaced by the
            // branch matching GlobalApp.idSucursal when such a branch is in the list. Call this
            // before setPsSeleccionado so the product's saved branch can be found in the list.
            cargarSucursales(emisor.getId());

            if (GlobalApp.idSucursal != null && cbxSucursal.getItems() != null) {
                SucursalEmisorDto suc = cbxSucursal.getItems().stream()
                        .filter(c -> c.getId() != null && c.getId().equals(GlobalApp.idSucursal))
                        .findAny().orElse(null);
                if (suc != null) {
                    cbxSucursal.getSelectionModel().select(suc);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.WARNING, "No se pudo asignar el emisor al formulario.", ex);
        }
    }

    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        if (sucursalEmisorService == null || IdEmisor == null) {
            return;
        }

        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        // The combo is emptied before the result is checked, so a failed query leaves no branches
        // to pick.
        cbxSucursal.getItems().clear();
        if (respuesta != null && respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            if (!sucursalLista.isEmpty()) {
                cbxSucursal.getSelectionModel().selectFirst();
            }
        }
    }

    public boolean isNuevo() {
        return nuevo;
    }

    public void setNuevo(boolean nuevo) {
        // The title follows every change of mode.
        this.nuevo = nuevo;
        aplicarTitulo();
    }

    private void aplicarTitulo() {
        if (lblTitulo != null) {
            lblTitulo.setText(nuevo ? "Nuevo producto" : "Editar producto");
        }
        if (lblSubtitulo != null) {
            lblSubtitulo.setText(nuevo
                    ? "Completa los datos del producto o servicio"
                    : "Actualiza los datos del producto o servicio");
        }
    }

    public ProductoServicioDto getPsSeleccionado() {
        return psSeleccionado;
    }

    public void setPsSeleccionado(ProductoServicioDto psSeleccionado) {
        // The title is refreshed even when null is passed, but a null record loads nothing.
        this.psSeleccionado = psSeleccionado;
        aplicarTitulo();

        if (psSeleccionado == null) {
            return;
        }

        // The flag must be set before any field is filled, because filling the price and rate
        // fields fires their recalculation listeners.
        cargandoProducto = true;
        try {
            setField(txtCodigo, psSeleccionado.getCodigo());
            // Values are rounded to the decimals each field's pattern accepts, so the listeners do
            // not reject the loaded text.
            setDecimalField(txtExistencia, psSeleccionado.getExistencia(), 2);
            setField(txtDescripcion, psSeleccionado.getDescripcion());
            setDecimalField(txtPrecioU, psSeleccionado.getPrecioUnidad(), 5);
            setDecimalField(txtTarifaImpuesto, psSeleccionado.getTarifaImpuesto(), 2);
            setDecimalField(txtPrecioConImp, psSeleccionado.getPrecioConImp(), 5);
            setDecimalField(txtPrecioSinImp, psSeleccionado.getPrecioSinImp(), 5);
            setDecimalField(txtMontoImp, psSeleccionado.getMontoImpuesto(), 5);
            setField(txtTag, psSeleccionado.getTag());
            setDecimalField(txtPrecioCosto, psSeleccionado.getPrecioCosto(), 5);

            boolean exento = "S".equalsIgnoreCase(psSeleccionado.getExento());
            checkExento.setSelected(exento);
            // The tax pane follows the stored exempt flag directly; the exentoImpuestos handler is
            // not run, so the stored rates are kept.
            if (anPaneImp != null) {
                anPaneImp.setDisable(exento);
            }
            checkIncluyeImp.setSelected("S".equalsIgnoreCase(psSeleccionado.getImpuestoIncluido()));
            checkActivo.setSelected("S".equalsIgnoreCase(psSeleccionado.getActivo()));
            checkActivarIva.setSelected("S".equalsIgnoreCase(psSeleccionado.getActivaIva()));

            if (psSeleccionado.getTipoCodigo() != null) {
                // Catalog entries are matched to stored codes without regard to case. A code not
                // found leaves the default selection from initialize.
                TipoCodigoPsDto tipoCodigo = cbxTipoCodigo.getItems().stream()
                        .filter(c -> c.getCodigo() != null && c.getCodigo().equalsIgnoreCase(psSeleccionado.getTipoCodigo()))
                        .findAny().orElse(null);
                if (tipoCodigo != null) {
                    cbxTipoCodigo.getSelectionModel().select(tipoCodigo);
                }
            }

            TipoImpuestoDto tipoImpuesto = null;
            if (psSeleccionado.getTipoImpuesto() != null) {
                tipoImpuesto = cbxTipoImpuesto.getItems().stream()
                        .filter(c -> c.getCodigo() != null && c.getCodigo().equalsIgnoreCase(psSeleccionado.getTipoImpuesto()))
                        .findAny().orElse(null);
                if (tipoImpuesto != null) {
                    cbxTipoImpuesto.getSelectionModel().select(tipoImpuesto);
                }
            }

            // Habilitación directa del combo de tarifa según el tipo de impuesto.
            try {
                // Applies the same rule as actualizarCamposImpuestoEspecial: only types 01 and 07
                // enable the tariff combo.
                boolean tarifaActiva = tipoImpuesto != null && tipoImpuesto.getCodigo() != null
                        && ("01".equalsIgnoreCase(tipoImpuesto.getCodigo())
                        || "07".equalsIgnoreCase(tipoImpuesto.getCodigo()));
                cbxTarifaImpuesto.setDisable(!tarifaActiva);
            } catch (Exception ex) {
                cbxTarifaImpuesto.setDisable(true);
            }

            setDecimalField(txtFactorIVA, psSeleccionado.getFactorIva(), 5);
            setDecimalField(txtBaseImponible, psSeleccionado.getBaseImponible(), 5);
            setDecimalField(txtTarifaImpuestoIVA, psSeleccionado.getTarifaImpuesto(), 2);

            if (psSeleccionado.getTipo() != null) {
                TipoPS tipoPs = cbxTipoPS.getItems().stream()
                        .filter(c -> c.getCodigo() != null && c.getCodigo().equalsIgnoreCase(psSeleccionado.getTipo()))
                        .findAny().orElse(null);
                if (tipoPs != null) {
                    cbxTipoPS.getSelectionModel().select(tipoPs);
                }
            }

            // Cargar unidades de medida según el tipo seleccionado, y luego seleccionar la guardada.
            cargarUnidadesMedida();
            if (psSeleccionado.getUnidadMedida() != null && cbxUnidadMedida.getItems() != null) {
                UnidadMedidaDto unidadMedidaDto = cbxUnidadMedida.getItems().stream()
                        .filter(c -> c.getCodigo() != null && c.getCodigo().equalsIgnoreCase(psSeleccionado.getUnidadMedida()))
                        .findAny().orElse(null);
                if (unidadMedidaDto != null) {
                    cbxUnidadMedida.getSelectionModel().select(unidadMedidaDto);
                }
            }

            // Seleccionar la sucursal guardada por el producto, si está en la lista de sucursales del emisor.
            if (psSeleccionado.getSucursalEmisor() != null && psSeleccionado.getSucursalEmisor().getId() != null
                    && cbxSucursal.getItems() != null) {
                Integer idSuc = psSeleccionado.getSucursalEmisor().getId();
                SucursalEmisorDto suc = cbxSucursal.getItems().stream()
                        .filter(c -> c.getId() != null && c.getId().equals(idSuc))
                        .findAny().orElse(null);
                if (suc != null) {
                    cbxSucursal.getSelectionModel().select(suc);
                }
            }

            // The stored tariff is matched by its code, not by its rate.
            if (psSeleccionado.getCodigoTarifa() != null && cbxTarifaImpuesto.getItems() != null) {
                TarifaImpuestoDto tarifaImpuestoDto = cbxTarifaImpuesto.getItems().stream()
                        .filter(c -> c.getCodigo() != null && c.getCodigo().equalsIgnoreCase(psSeleccionado.getCodigoTarifa()))
                        .findAny().orElse(null);
                if (tarifaImpuestoDto != null) {
                    cbxTarifaImpuesto.getSelectionModel().select(tarifaImpuestoDto);
                }
            }

            // Asegura estado coherente según el tipo de impuesto real.
            actualizarCamposImpuestoEspecial();
            cargarCabys(psSeleccionado.getCodigoCabys());
        } catch (Exception ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.WARNING, "No se pudieron cargar todos los datos del producto/servicio.", ex);
        } finally {
            // The flag is cleared even when loading stops partway, so later edits recompute prices
            // again. Fields not reached keep their previous values.
            cargandoProducto = false;
        }
    }

    private void cargarCabys(String codigoCabys) {
        if (codigoCabys == null || codigoCabys.trim().isEmpty()) {
            return;
        }

        // The code is shown before the lookup, so it stays visible even if the CABYS service fails
        // or finds nothing.
        setField(txtCodigoCabys, codigoCabys);
        try {
            CabysService service = (CabysService) AppContext.getInstance().get("CabysService");
            if (service == null) {
                return;
            }

            Respuesta respuesta = service.getCabysByCodigoExternal(codigoCabys);
            if (respuesta == null || !respuesta.getEstado()) {
                return;
            }

            // Description and tax are filled only when the service returns an entry under the
            // ESTADO.OK key.
            CabysTv cabysTv = (CabysTv) respuesta.getResultado(ESTADO.OK.VALUE());
            if (cabysTv != null) {
                setField(txtDescripcionCabys, cabysTv.getDescripcion());
                setField(txtImpuestoCabys, cabysTv.getImpuesto());
            }
        } catch (Exception ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.WARNING, "No se pudo consultar Cabys al editar.", ex);
        }
    }

    private void setField(TextField field, String value) {
        if (field == null) {
            return;
        }
        // Null shows as an empty field.
        field.setText(value == null ? "" : value);
    }

    private void setDecimalField(TextField field, BigDecimal value, int maxDecimals) {
        if (field == null) {
            return;
        }
        // A null value shows as "0", which passes every numeric pattern.
        if (value == null) {
            field.setText("0");
            return;
        }

        try {
            // Rounds with HALF_UP to the field's limit, then drops trailing zeros in plain
            // notation. Example: 100.00000 with 5 decimals gives "100", not "1E+2", and 12.345
            // with 2 gives "12.35".
            BigDecimal scaled = value.setScale(maxDecimals, RoundingMode.HALF_UP);
            field.setText(scaled.stripTrailingZeros().toPlainString());
        } catch (Exception ex) {
            field.setText(value.toPlainString());
        }
    }

    private BigDecimal getBigDecimalOf(String value) {
        BigDecimal response;
        try {
            // Null or unparsable text becomes zero instead of an exception.
            response = new BigDecimal(value);
        } catch (Exception ex) {
            response = new BigDecimal(0);
        }
        return response;
    }

    public void setCodigoDefecto(String codigoDefecto) {
        this.codigoDefecto = codigoDefecto;
    }

    public void setIdSucursalDefecto(Integer idSucursalDefecto) {
        this.idSucursalDefecto = idSucursalDefecto;
    }

    @FXML
    private void onCbxTarifaImpuestoChanged() {
        // An empty selection, such as one cleared while items are replaced, changes nothing.
        if (cbxTarifaImpuesto.getSelectionModel().isEmpty()) {
            return;
        }

        TarifaImpuestoDto tarifa = cbxTarifaImpuesto.getSelectionModel().getSelectedItem();
        if (tarifa != null && tarifa.getTarifa() != null) {
            // The rate is copied to both rate fields. Writing txtTarifaImpuesto fires its
            // listener, which recomputes the prices when the text fits its two-integer-digit
            // pattern.
            String valor = tarifa.getTarifa().toPlainString();
            if (txtTarifaImpuestoIVA != null) {
                txtTarifaImpuestoIVA.setText(valor);
            }
            if (txtTarifaImpuesto != null) {
                txtTarifaImpuesto.setText(valor);
            }
        }
    }

    @FXML
    private void onCbxTipoImpuestoChanged() {
        actualizarCamposImpuestoEspecial();
    }

    private void actualizarCamposImpuestoEspecial() {
        String codigo = null;
        if (cbxTipoImpuesto != null && !cbxTipoImpuesto.getSelectionModel().isEmpty()) {
            TipoImpuestoDto impuestoDto = cbxTipoImpuesto.getSelectionModel().getSelectedItem();
            if (impuestoDto != null) {
                codigo = impuestoDto.getCodigo();
            }
        }

        // Type 01 enables the tariff only, 07 enables the tariff and the taxable base, and 08
        // enables the IVA factor only. Any other type, or no selection, disables all three.
        boolean tarifaActiva = "01".equalsIgnoreCase(codigo) || "07".equalsIgnoreCase(codigo);
        boolean usaBase = "07".equalsIgnoreCase(codigo);
        boolean usaFactor = "08".equalsIgnoreCase(codigo);

        if (cbxTarifaImpuesto != null) {
            cbxTarifaImpuesto.setDisable(!tarifaActiva);
        }
        if (txtBaseImponible != null) {
            // A field that is not in use is disabled and reset to "0.0", so a value left over from
            // an earlier type is never saved.
            txtBaseImponible.setDisable(!usaBase);
            if (!usaBase) {
                txtBaseImponible.setText("0.0");
            }
        }
        if (txtFactorIVA != null) {
            txtFactorIVA.setDisable(!usaFactor);
            if (!usaFactor) {
                txtFactorIVA.setText("0.0");
            }
        }

        mostrarNodo(boxBaseImponible, usaBase);
        mostrarNodo(boxFactorIva, usaFactor);
        // The special-tax row is shown only when the base or the factor is in use.
        mostrarNodo(rowImpuestoEspecial, usaBase || usaFactor);
    }

    private void mostrarNodo(Node nodo, boolean mostrar) {
        if (nodo == null) {
            return;
        }
        // Visible and managed change together, so a hidden node also gives up its space in the
        // layout.
        nodo.setVisible(mostrar);
        nodo.setManaged(mostrar);
    }
}
