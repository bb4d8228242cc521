/*
 * JavaFX controller for a credit-account screen where the user picks an emisor and then one of its
 * clients, and sees that client's credit movements in a table with the current balance. On startup
 * it wires the table columns, loads the emisores and selects the first, then loads that emisor's
 * clients and the selected client's movements. Clients and movements are fetched by handing a
 * service call and a result handler to FxIo.supply. The handler stores the DTOs in the movimientos
 * field and fills the table with wrapped rows. The abono and devolución actions read that field as
 * a guard and re-fetch movements afterwards.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.MovimientoCreditoDto;
import solridor.model.MovimientoCreditoTv;
import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.EmisorService;
import solridor.service.MovimientoCreditoService;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class MovCreditoViewController implements Initializable {

    @FXML private ComboBox<ReceptorDto> cbxCliente;
    @FXML private Label lblSaldo;
    @FXML private ComboBox<EmisorDto> cbxEmisor;
    @FXML private TableView<MovimientoCreditoTv> tv_movimientos;
    @FXML private TableColumn<MovimientoCreditoTv, String> tbcTipo;
    @FXML private TableColumn<MovimientoCreditoTv, String> tbcFecha;
    @FXML private TableColumn<MovimientoCreditoTv, String> tbcEstado;
    @FXML private TableColumn<MovimientoCreditoTv, String> tbcProducto;
    @FXML private TableColumn<MovimientoCreditoTv, Number> tbcTotal;
    @FXML private TableColumn<MovimientoCreditoTv, Number> tbcAbono;
    @FXML private TableColumn<MovimientoCreditoTv, Number> tbcSaldo;
    @FXML DatePicker dpFechaIni;
    @FXML DatePicker dpFechaFin;

    /**
     * Last lists loaded from the services; movimientos keeps the raw DTOs while the table shows
     * MovimientoCreditoTv wrappers built from them.
     */
    ObservableList<EmisorDto> emisores;
    ObservableList<ReceptorDto> receptores;
    ObservableList<MovimientoCreditoDto> movimientos;
    /**
     * Instance kept for its confirmation dialog, used before a devolución is saved.
     */
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.crearRelacionTv();
        // Emisores must be loaded and the first one selected before clients can be asked for,
        // since the client query needs the emisor id.
        this.cargarEmisores();
        if (!this.cbxEmisor.getItems().isEmpty()){
            // A non-empty list means cargarEmisores has just called selectFirst, so the selected
            // item is not null here.
            this.getReceptores(this.cbxEmisor.getSelectionModel().getSelectedItem().getId());
            if(!this.cbxCliente.getItems().isEmpty()){
                this.getMovimientos();
            }

        }
    }

    /**
     * Opens the abono dialog only when a client is selected and movimientos holds at least one
     * entry; an empty or never-loaded list counts as no balance to pay.
     */
    @FXML private void onBtnAbono(){
        if(this.cbxCliente.getSelectionModel().getSelectedItem() != null){
            if(this.movimientos != null && !this.movimientos.isEmpty()){
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/AbonoCreditoView.fxml"));
                Parent root = null;
                try {
                    root = (Parent) fxmlLoader.load();
                } catch (IOException ex) {
                    Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
                }
                AbonoCreditoViewController controller = (AbonoCreditoViewController) fxmlLoader.getController();
                // The dialog controller gets the current emisor and client before the view is
                // shown.
                controller.setEmisor(this.cbxEmisor.getSelectionModel().getSelectedItem());
                controller.setCliente(this.cbxCliente.getSelectionModel().getSelectedItem());
                FuncionesGenerales.showView(root);
                // Reloads movements after showView returns, so the table and balance reflect any
                // abono recorded in the dialog.
                this.getMovimientos();
            }else{
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "No existe un saldo al cual abonar para el cliente seleccionado.");
            }
        }else{
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un cliente para agregar un abono.");
        }
    }

    /**
     * Checks run in a fixed order: a client, then a table row, then that the row is a sale, then
     * that it is not yet returned, and finally a user confirmation. Each failed check only shows a
     * notification.
     */
    @FXML private void onBtnDevolucion(){
        if(this.cbxCliente.getSelectionModel().getSelectedItem() != null){
            if(this.tv_movimientos.getSelectionModel().getSelectedItem() != null){
                MovimientoCreditoTv selected = this.tv_movimientos.getSelectionModel().getSelectedItem();
                // Only movements whose tipo is "V", in any case, are treated as sales; a row of
                // type "D", for example, gets the warning below.
                if(selected.getMovimientoCreditoDto().getTipo().equalsIgnoreCase("V")){
                    // A devuelto value of "N" marks a sale that can still be returned; any other
                    // value is reported as already returned.
                    if(selected.getMovimientoCreditoDto().getDevuelto().equalsIgnoreCase("N")){
                        if(this.funcionesGenerales.getConfirmacionMensajeView(
                                "¿Esta seguro de generar la devolución del producto: [" + selected.getNombreProducto() + "] por un monto de "+
                                        selected.getTotalMovimiento() + " ?")){
                            this.generarDevolucion(selected.getMovimientoCreditoDto());
                        }

                    }else{
                        NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "La venta seleccionada ya fue devuelta anteriormente.");
                    }

                }else{
                    NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar una venta para generar la devolución.");
                }
            }else{
                NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un movimiento a devolver.");
            }
        }else{
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe de seleccionar un cliente para agregar un abono.");
        }
    }

    @FXML private void onCbxClienteChanged(){
        this.getMovimientos();
    }

    @FXML private void onCbxEmisorChanged(){
        // Changing the emisor reloads the client list only; this handler does not request
        // movements itself.
        this.getReceptores(this.cbxEmisor.getSelectionModel().getSelectedItem().getId());
    }

    /**
     * Loads emisores synchronously for GlobalApp.idEmpresa from the "Emisores" result. On failure
     * the combo stays empty, and initialize then skips loading clients and movements.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisores = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            this.cbxEmisor.setItems(emisores);
            this.cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    private void getReceptores(Integer idEmisor){
        // Null id means no emisor is selected, so nothing is requested.
        if(idEmisor == null) return;
        FxIo.<Respuesta>supply(
                "factux-credito-cli",
                () -> {
                    ReceptorService receptorService = (ReceptorService) AppContext.getInstance().get("ReceptorService");
                    return receptorService.getReceptorIdEmisor(idEmisor);
                },
                respuesta -> {
                    // On a null or failed response the previous client list stays in the combo.
                    if (respuesta != null && respuesta.getEstado()) {
                        receptores = FXCollections.observableArrayList((List<ReceptorDto>) respuesta.getResultado("Receptor"));
                        cbxCliente.setItems(receptores);
                        // Selecting the first client gives later movement loads a client to query.
                        cbxCliente.getSelectionModel().selectFirst();
                    }
                },
                cbxCliente
        );
    }

    /**
     * Does nothing unless both ids are present. Otherwise it queries the movements of the given
     * emisor and client and refreshes the table and balance in the result handler.
     */
    private void getMovimientos(Integer idEmisor, Integer idCliente){
        if (idEmisor == null || idCliente == null) {
            return;
        }
        FxIo.<Respuesta>supply(
                "factux-credito",
                () -> {
                    MovimientoCreditoService service = (MovimientoCreditoService) AppContext.getInstance().get("MovimientoCreditoService");
                    return service.getMovimientos(idEmisor, idCliente);
                },
                respuesta -> {
                    if (respuesta != null && respuesta.getEstado()) {
                        // Results are read under the key given by ESTADO.OK.VALUE(); the field is
                        // replaced, so onBtnAbono and calcularSaldo see this list.
                        movimientos = FXCollections.observableArrayList((List<MovimientoCreditoDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
                        tv_movimientos.setItems(converterTv(movimientos));

                        // An empty result is not an error: the table is emptied and a success
                        // notice says the client has no credits.
                        if(movimientos == null || movimientos.isEmpty()){
                            ReceptorDto cliente = this.cbxCliente.getSelectionModel().getSelectedItem();
                            if(cliente != null) NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "El cliente [" + cliente.getNombre() + "] no posee créditos.");
                        }

                    } else {
                        // On failure only the table rows are cleared; the movimientos field is
                        // left as it was.
                        tv_movimientos.getItems().clear();
                    }
                    // Runs on both branches, so the balance label is updated after every response.
                    calcularSaldo();
                },
                tv_movimientos
        );
    }

    /**
     * Binds each column to the matching observable field of MovimientoCreditoTv, so cells follow
     * those properties rather than the DTO getters.
     */
    private void crearRelacionTv(){

        tbcTipo.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MovimientoCreditoTv, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<MovimientoCreditoTv, String> cd) { return cd.getValue().tipo; }
        });
        tbcFecha.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MovimientoCreditoTv, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<MovimientoCreditoTv, String> cd) { return cd.getValue().fecha; }
        });
        tbcProducto.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MovimientoCreditoTv, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<MovimientoCreditoTv, String> cd) { return cd.getValue().producto; }
        });
        tbcAbono.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MovimientoCreditoTv, Number>, ObservableValue<Number>>() {
            @Override public ObservableValue< Number > call(TableColumn.CellDataFeatures<MovimientoCreditoTv, Number> cd) { return cd.getValue().abono; }
        });
        tbcTotal.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MovimientoCreditoTv, Number>, ObservableValue<Number>>() {
            @Override public ObservableValue<Number> call(TableColumn.CellDataFeatures<MovimientoCreditoTv, Number> cd) { return cd.getValue().total; }
        });
        tbcSaldo.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MovimientoCreditoTv, Number>, ObservableValue<Number>>() {
            @Override public ObservableValue< Number> call(TableColumn.CellDataFeatures<MovimientoCreditoTv, Number> cd) { return cd.getValue().saldo; }
        });
        tbcEstado.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MovimientoCreditoTv, String>, ObservableValue<String>>() {
            @Override public ObservableValue<String> call(TableColumn.CellDataFeatures<MovimientoCreditoTv, String> cd) { return cd.getValue().estado; }
        });

    }

    /**
     * Wraps each DTO in a new MovimientoCreditoTv, one row per movement and in the same order; an
     * empty list gives an empty list.
     */
    private ObservableList<MovimientoCreditoTv> converterTv(ObservableList<MovimientoCreditoDto> movs) {
        ObservableList<MovimientoCreditoTv> movsTv = FXCollections.observableArrayList();
        for (MovimientoCreditoDto movDto : movs) {
            MovimientoCreditoTv movTv = new MovimientoCreditoTv(movDto);
            movsTv.add(movTv);
        }
        return movsTv;
    }

    /**
     * Builds a new movement of tipo "D" and estado "A" from the sale, copying its id, emisor,
     * client, product, branch, quantity and price, with a zero abono. It saves it synchronously
     * and then reloads movements on success.
     */
    private void generarDevolucion(MovimientoCreditoDto venta){
        MovimientoCreditoDto mov = new MovimientoCreditoDto();
        mov.setId(venta.getId());
        mov.setEmisor(venta.getEmisor());
        mov.setCliente(venta.getCliente());
        mov.setProductoServicio(venta.getProductoServicio());
        mov.setIdSucursal(venta.getIdSucursal());
        mov.setCantidadProducto(venta.getCantidadProducto());
        mov.setPrecio(venta.getPrecio());
        mov.setAbono(BigDecimal.ZERO);
        mov.setTipo("D");
        mov.setEstado("A");

        MovimientoCreditoService service = (MovimientoCreditoService) AppContext.getInstance().get("MovimientoCreditoService");
        // The save runs on the calling thread, so the screen waits until the service answers.
        Respuesta respuesta = service.save(mov);

        if(respuesta.getEstado()){
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Devolución aplicada correctamente.");
            this.getMovimientos();
        }else{
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error al aplicar la devolución, intente más tarde.");
        }

    }

    /**
     * Shows the saldo of the first element of movimientos as the client's balance, so the figure
     * depends on the order the service returns. With no movements it shows zero.
     */
    private void calcularSaldo(){
        // Pattern groups thousands and forces two decimals; in an English locale a saldo of
        // 12345.6 shows as "12,345.60" and the empty case as "0.00".
        DecimalFormat formatter = new DecimalFormat("#,##0.00");
        if(movimientos != null && !movimientos.isEmpty()){
            this.lblSaldo.setText(formatter.format(movimientos.get(0).getSaldo()));
        }else{
            this.lblSaldo.setText(formatter.format(0));
        }

    }


    /**
     * Reads both current selections, so callers need an emisor and a client selected; every
     * refresh after an abono, devolución or client change goes through here.
     */
    private void getMovimientos(){
        this.getMovimientos(this.cbxEmisor.getSelectionModel().getSelectedItem().getId(),this.cbxCliente.getSelectionModel().getSelectedItem().getId());
    }

}
