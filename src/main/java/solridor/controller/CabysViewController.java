/*
 * Shows a CABYS code picker: the user enters a code and/or description plus an optional tax rate,
 * and the search runs on a background thread through the CabysService taken from AppContext.
 * Results come back to the FX thread, are filtered by tax rate there and are shown in the table.
 * Choosing a row, by double-click or the select button, stores it in cabysSeleccionado, sets
 * selecciono and hides the window, so both public fields stay readable afterwards. The buscando
 * flag blocks overlapping searches, and the last accepted criteria are kept so the retry button
 * can repeat them.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CabysTv;
import solridor.service.CabysService;
import solridor.util.AppContext;
import solridor.util.AppFileLogger;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxBusy;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class CabysViewController implements Initializable {

    @FXML
    private TextField txtCodigo;
    @FXML
    private TextField txtDescripcion;
    @FXML
    private ComboBox<String> cbxImpuesto;
    @FXML
    private TableView<CabysTv> tv_cabys;
    @FXML
    private TableColumn<CabysTv, String> tbcCodigo;
    @FXML
    private TableColumn<CabysTv, String> tbcDesc;
    @FXML
    private TableColumn<CabysTv, String> tbcImp;
    @FXML
    private Label lblEstado;
    @FXML
    private JFXButton btnReintentar;

    /**
     * Replaced by a new list on each search that finds at least one row.
     */
    ObservableList<CabysTv> cabysTv;
    /**
     * Set together with selecciono when a row is chosen; onBtnCerrar clears both.
     */
    public CabysTv cabysSeleccionado;

    public boolean selecciono = false;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * Null criteria are stored as empty strings, so later isEmpty checks need no null test.
     */
    private String ultimoCodigo = "";
    private String ultimaDescripcion = "";
    private String ultimoImpuesto = "";

    /**
     * Read and written only in FX event handlers, so it needs no synchronization.
     */
    private boolean buscando = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Only a double-click on a row that holds an item chooses it; the blank filler rows at the
        // bottom of the table are ignored.
        tv_cabys.setRowFactory(tv -> {
            TableRow<CabysTv> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    cabysSeleccionado = row.getItem();
                    selecciono = true;
                    // Every control shares one scene, so txtCodigo is just a handle to reach the
                    // window.
                    Stage stage = (Stage) txtCodigo.getScene().getWindow();
                    stage.hide();
                }
            });
            return row;
        });
        cargarImpuestos();
        crearRelacionTv();
    }

    @FXML
    private void onBtnCerrar() {
        selecciono = false;
        cabysSeleccionado = null;
        Stage stage = (Stage) txtCodigo.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnSeleccionar() {
        Stage stage = (Stage) txtCodigo.getScene().getWindow();
        if (!tv_cabys.getSelectionModel().isEmpty() && tv_cabys.getSelectionModel().getSelectedItem() != null) {
            cabysSeleccionado = tv_cabys.getSelectionModel().getSelectedItem();
            selecciono = true;
            stage.hide();
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un código Cabys.");
        }
    }

    @FXML
    private void onEnterTxtCodigo() {
        getCabys(txtCodigo.getText(), txtDescripcion.getText(), cbxImpuesto.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onEnterTxtDescripcion() {
        getCabys(txtCodigo.getText(), txtDescripcion.getText(), cbxImpuesto.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onBtnBuscar() {
        getCabys(txtCodigo.getText(), txtDescripcion.getText(), cbxImpuesto.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void onBtnReintentar() {
        // Retry repeats the stored criteria, not what the fields hold now. The stored values are
        // only set after getCabys validation passes, so both are empty only before the first valid
        // search.
        if (ultimoCodigo.isEmpty() && ultimaDescripcion.isEmpty()) {
            actualizarEstado("No hay búsqueda previa para reintentar.", false);
            return;
        }
        getCabys(ultimoCodigo, ultimaDescripcion, ultimoImpuesto);
    }

    public void setDescripcion(String des) {
        txtDescripcion.setText(des);
    }

    private void getCabys(String codigo, String descripcion, String impuesto) {
        // A click or Enter press during a running search is silently dropped.
        if (buscando) return;

        // Either a code or a description is enough. Whitespace-only text counts as blank, but the
        // untrimmed strings are what get sent on.
        if ((codigo == null || codigo.trim().isEmpty())
                && (descripcion == null || descripcion.trim().isEmpty())) {
            actualizarEstado("Debes ingresar al menos un código o descripción para buscar.", false);
            return;
        }

        // Saved before the task starts, so a search that fails can still be retried.
        ultimoCodigo = codigo != null ? codigo : "";
        ultimaDescripcion = descripcion != null ? descripcion : "";
        ultimoImpuesto = impuesto != null ? impuesto : "";

        // The tax rate is not sent to the service; procesarRespuesta applies it to the returned
        // rows.
        Task<Respuesta> busquedaTask = new Task<Respuesta>() {
            @Override
            protected Respuesta call() throws Exception {
                return buscarConReintentos(codigo, descripcion);
            }
        };

        // JavaFX runs these handlers on the FX thread, so the flag and the busy overlay are reset
        // before any UI work.
        busquedaTask.setOnSucceeded(event -> {
            buscando = false;
            FxBusy.off(tv_cabys);
            Respuesta respuesta = busquedaTask.getValue();
            procesarRespuesta(respuesta);
        });

        // Reached only when call() throws, since buscarConReintentos already turns service
        // exceptions into an error Respuesta.
        busquedaTask.setOnFailed(event -> {
            buscando = false;
            FxBusy.off(tv_cabys);
            actualizarEstado("Error inesperado. Intenta de nuevo.", true);
            mostrarBotonReintentar(true);
        });

        // Set before the thread starts, so a second request arriving now is rejected.
        buscando = true;
        actualizarEstado("Buscando códigos CABYS...", false);
        FxBusy.on(tv_cabys);

        Thread hilo = new Thread(busquedaTask);
        hilo.start();
    }

    /**
     * Makes one call. Any exception becomes a failed Respuesta with an empty internal message, so
     * the task still succeeds and the user sees this text without a log entry.
     */
    private Respuesta buscarConReintentos(String codigo, String descripcion) {
        CabysService service = (CabysService) AppContext.getInstance().get("CabysService");

        try {
            return service.getCabysQuery(codigo, descripcion);
        } catch (Exception e) {
            return new Respuesta(false, "No se pudo conectar con el servicio CABYS.", "");
        }
    }

    private void procesarRespuesta(Respuesta respuesta) {
        if (respuesta == null) {
            actualizarEstado("Error: No se recibió respuesta. Intenta de nuevo.", true);
            mostrarBotonReintentar(true);
            return;
        }

        if (respuesta.getEstado()) {
            @SuppressWarnings("unchecked")
            List<CabysTv> resultados = (List<CabysTv>) respuesta.getResultado(ESTADO.OK.VALUE());
            if (resultados != null && !ultimoImpuesto.isEmpty() && !"Todos".equals(ultimoImpuesto)) {
                String tarifa = "Exento".equals(ultimoImpuesto) ? "0" : ultimoImpuesto.replace("%", "");
                resultados.removeIf(cabys -> !tarifa.equals(cabys.getImpuesto()));
            }

            // A list emptied by the tax filter is reported the same way as an empty search.
            if (resultados != null && !resultados.isEmpty()) {
                cabysTv = FXCollections.observableArrayList(resultados);
                tv_cabys.getItems().clear();
                tv_cabys.setItems(cabysTv);
                actualizarEstado("Se encontraron " + resultados.size() + " código(s) CABYS.", false);
                mostrarBotonReintentar(false);
            } else {
                tv_cabys.getItems().clear();
                actualizarEstado("No se encontraron resultados. Intenta con otros criterios.", false);
                mostrarBotonReintentar(false);
            }
        } else {
            tv_cabys.getItems().clear();
            // The service message is used when present, otherwise a generic one.
            String mensajeError = respuesta.getMensaje() != null && !respuesta.getMensaje().isEmpty()
                    ? respuesta.getMensaje()
                    : "Servicio no disponible";
            // The technical detail goes only to the log file, and the user is pointed there.
            if (respuesta.getMensajeInterno() != null && !respuesta.getMensajeInterno().isEmpty()) {
                AppFileLogger.severe("CabysView", respuesta.getMensajeInterno(), null);
                mensajeError = mensajeError + ". Detalle en logs/solridor.log";
            }
            actualizarEstado("Error: " + mensajeError + ". Intenta de nuevo.", true);
            mostrarBotonReintentar(true);
        }
    }

    private void actualizarEstado(String mensaje, boolean esError) {
        if (lblEstado != null) {
            // The label change is queued with runLater, so it happens on the FX thread on a later
            // pulse, whichever thread calls this.
            Platform.runLater(() -> {
                lblEstado.setText(mensaje);
                lblEstado.setStyle(esError ? "-fx-text-fill: #D32F2F; -fx-font-weight: bold;" : "-fx-text-fill: #616161;");
                lblEstado.setVisible(true);
            });
        }
    }

    private void mostrarBotonReintentar(boolean mostrar) {
        if (btnReintentar != null) {
            Platform.runLater(() -> btnReintentar.setVisible(mostrar));
        }
    }

    private void cargarImpuestos() {
        List<String> lista = new ArrayList<>();
        lista.add("Todos");
        lista.add("13%");
        lista.add("4%");
        lista.add("2%");
        lista.add("1%");
        lista.add("Exento");

        ObservableList<String> impuestoLista = FXCollections.observableArrayList(lista);
        cbxImpuesto.setItems(impuestoLista);
        cbxImpuesto.getSelectionModel().selectFirst();
    }

    private void crearRelacionTv() {
        // Each column binds straight to the matching property field on CabysTv, so the table
        // refreshes when those properties change.
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcDesc.setCellValueFactory(cd -> cd.getValue().descripcion);
        tbcImp.setCellValueFactory(cd -> cd.getValue().impuesto);
    }
}
