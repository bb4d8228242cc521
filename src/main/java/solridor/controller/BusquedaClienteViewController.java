/*
 * Runs a modal client search dialog. Each edit of the name field restarts a 400 ms debounce that
 * starts an asynchronous receptor search for the current emitter, and the results are wrapped as
 * ClienteTv rows in the table. A double click, Enter in the table or the save button stores the
 * row's receptor, sets selecciono and hides the window. Create and cancel also hide it, with
 * crearNuevo and receptorSeleccionado set to match. busquedaGen numbers each request so that only
 * the newest response fills the table.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ClienteTv;
import solridor.model.GlobalApp;
import solridor.model.ReceptorDto;
import solridor.model.TipoExoneracionDto;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Duration;

public class BusquedaClienteViewController implements Initializable {

    @FXML
    private TextField busquedaClienteViewController;
    @FXML
    private JFXButton btnCancelar;
    @FXML
    private JFXButton btnGuardar;
    @FXML
    private JFXButton btnCrear;
    @FXML
    private TextField txtNombre;

    ObservableList<ClienteTv> clientesTv;
    ObservableList<ReceptorDto> clientes;
    @FXML
    private TableView<ClienteTv> tv_clientes;
    @FXML
    private TableColumn<ClienteTv, String> tbcIdentificacion;
    @FXML
    private TableColumn<ClienteTv, String> tbcNombre;
    @FXML
    private TableColumn<ClienteTv, String> tbcCorreo;

    ObservableList<TipoExoneracionDto> tipoExoneracionLista;

    ReceptorDto receptorSeleccionado = new ReceptorDto();
    public boolean selecciono = false;
    public boolean crearNuevo = false;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    Integer idEmisor = null;
    /**
     * Every text change stops and restarts this timer, so a search starts only after typing pauses
     * for 400 ms; typing "ana" quickly therefore gives one search, not three.
     */
    private final PauseTransition debounceBusqueda = new PauseTransition(Duration.millis(400));
    /**
     * Incremented once per request; a response whose captured number no longer equals this value
     * belongs to an older search and is dropped.
     */
    private int busquedaGen = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();

        // Debounce para búsqueda asíncrona de clientes
        debounceBusqueda.setOnFinished(e -> getReceptoresAsync());
        txtNombre.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // Stopping the pending debounce stops a second, identical search from firing 400
                // ms after this immediate one.
                debounceBusqueda.stop();
                getReceptoresAsync();
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                onBtnCancelar();
                e.consume();
            } else if (e.getCode() == KeyCode.DOWN) {
                // Focus moves to the table only when it has rows, so pressing down on an empty
                // list leaves focus in the text field.
                if (!tv_clientes.getItems().isEmpty()) {
                    tv_clientes.requestFocus();
                    tv_clientes.getSelectionModel().selectFirst();
                }
                e.consume();
            }
        });
        txtNombre.textProperty().addListener((obs, o, n) -> {
            debounceBusqueda.stop();
            debounceBusqueda.playFromStart();
        });

        tv_clientes.setPlaceholder(new Label("Empieza a escribir para ver clientes"));

        // Doble clic en fila = seleccionar
        tv_clientes.setRowFactory(tv -> {
            TableRow<ClienteTv> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Empty filler rows have no item, so double clicks on them are ignored.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    seleccionarFila(row.getItem());
                }
            });
            return row;
        });
        tv_clientes.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // The event argument is not used by the handler, so null is passed.
                onBtnGuardar(null);
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                onBtnCancelar();
                e.consume();
            }
        });

        // Deferred so the focus request runs after initialize returns rather than during FXML
        // loading.
        Platform.runLater(() -> {
            if (txtNombre != null) txtNombre.requestFocus();
        });
    }

    @FXML
    private void onBtnCancelar() {
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
        selecciono = false;
        crearNuevo = false;
        // After a cancel the getter returns null instead of the initial empty ReceptorDto.
        receptorSeleccionado = null;
    }

    @FXML
    private void onBtnCrear() {
        // crearNuevo true with selecciono false tells a caller that a new client was requested
        // rather than an existing one chosen.
        crearNuevo = true;
        selecciono = false;
        receptorSeleccionado = null;
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {
        if (tv_clientes.getSelectionModel().isEmpty() || tv_clientes.getSelectionModel().getSelectedItem() == null) {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un cliente.");
            return;
        }
        seleccionarFila(tv_clientes.getSelectionModel().getSelectedItem());
    }

    private void seleccionarFila(ClienteTv fila) {
        // A row without a receptor is ignored, and the window stays open.
        if (fila == null || fila.getReceptor() == null) return;
        receptorSeleccionado = fila.getReceptor();
        selecciono = true;
        crearNuevo = false;
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    //Reconsultan la lista
    @FXML
    private void onBtnBuscar(ActionEvent event) {
        debounceBusqueda.stop();
        getReceptoresAsync();
    }

    private void getReceptoresAsync() {
        // An emitter set through setIdEmisor takes precedence over the global one; if both are
        // null, no search runs.
        Integer emisor = (idEmisor != null) ? idEmisor : GlobalApp.idEmisor;
        if (emisor == null) {
            return;
        }
        // A null text is searched as an empty string.
        String nombre = (txtNombre != null && txtNombre.getText() != null) ? txtNombre.getText() : "";
        // The generation is captured before the async call so the callback can compare it with the
        // latest value.
        final int gen = ++busquedaGen;
        FxIo.supply("factux-buscar-clientes", () -> {
            ReceptorService receptorService = (ReceptorService) AppContext.getInstance().get("ReceptorService");
            return receptorService.buscarReceptoresLte(emisor, nombre);
        }, respuesta -> {
            // A null response or a response to an older search leaves the table unchanged.
            if (gen != busquedaGen || respuesta == null) {
                return;
            }
            // The table is replaced only on a successful state; on failure the previous rows stay
            // visible.
            if (respuesta.getEstado()) {
                clientes = FXCollections.observableArrayList((List<ReceptorDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                tv_clientes.setItems(converterTv(clientes));
                if (!tv_clientes.getItems().isEmpty()) {
                    // Preselecting the first row lets Enter in the table or the save button take
                    // it right away.
                    tv_clientes.getSelectionModel().selectFirst();
                }
            }
        }, new Node[]{tv_clientes});
    }

    //Asignan los valores de las columnas con su respectivos datos de la lista que se le agrega a la tabla
    private void crearRelacionTv() {
        tbcIdentificacion.setCellValueFactory(cd -> cd.getValue().identificacion);
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
        // The mail column is guarded because the view may not define it.
        if (tbcCorreo != null) {
            tbcCorreo.setCellValueFactory(cd -> cd.getValue().correo);
        }
    }

    public ReceptorDto getReceptorSeleccionado() {
        return receptorSeleccionado;
    }

    public void setReceptorSeleccionado(ReceptorDto receptorSeleccionado) {
        this.receptorSeleccionado = receptorSeleccionado;
    }

    /**
     * Reports selecciono, which is true only after a row was chosen through seleccionarFila.
     */
    public boolean isModifico() {
        return selecciono;
    }

    public void setModifico(boolean selecciono) {
        this.selecciono = selecciono;
    }

    //Convierte de una ObservableList<ReceptorDto> a una ObservableList<ClienteTv> para ingresarlo a la tabla
    private ObservableList<ClienteTv> converterTv(ObservableList<ReceptorDto> clientes) {
        ObservableList<ClienteTv> clienteTv = FXCollections.observableArrayList();
        // Produces one ClienteTv per ReceptorDto, in the same order as the service result.
        for (ReceptorDto receptorDto : clientes) {
            ClienteTv emiTv = new ClienteTv(receptorDto);
            clienteTv.add(emiTv);
        }
        return clienteTv;
    }

    public Integer getIdEmisor() {
        return idEmisor;
    }

    // Asigna el emisor y recarga la lista de clientes
    public void setIdEmisor(Integer idEmisor) {
        // Setting the emitter starts a search at once with the current name text, without waiting
        // for the debounce.
        this.idEmisor = idEmisor;
        getReceptoresAsync();
    }
}
