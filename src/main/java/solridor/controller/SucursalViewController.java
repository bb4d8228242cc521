/*
 * Lists the branches of the selected issuer in a table. initialize binds the columns and then
 * loads the issuer catalog through FxIo.supply, a supplier plus a consumer of its result. Applying
 * the catalog selects an issuer and then fetches that issuer's branches the same way, wrapping
 * each DTO as a table row. The create and edit actions open MantSucursalView and reload the list
 * once FuncionesGenerales.showView returns, while preferences opens a separate view for the
 * selected row. The aplicandoCatalogos flag keeps the combo box's change handler from fetching
 * while items are being replaced.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.SucursalEmisorDto;
import solridor.model.SucursalEmisorTv;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.FacturaInicioLoader;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class SucursalViewController implements Initializable {

    ObservableList<SucursalEmisorTv> sucursalesTv;
    ObservableList<SucursalEmisorDto> sucursales;
    ObservableList<EmisorDto> emisoresLista;
    EmisorDto emisorSeleccionado = null;
    /**
     * Set to the row chosen for preferences or editing. OnBtnPreferencias sets it to null when no
     * row is selected.
     */
    public SucursalEmisorDto sucursalSeleccionado = new SucursalEmisorDto();
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    private TableView<SucursalEmisorTv> tv_sucursales;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcCodigo;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcTel;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcSenas;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcSecFactura;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcSecTiquete;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcSecNotaCredito;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcSecNotaDebito;
    @FXML
    private TableColumn<SucursalEmisorTv, String> tbcNombre;

    /**
     * True only while the catalog consumer replaces the issuer items and selection, so
     * onCbxEmisorChanged returns early during that time.
     */
    private boolean aplicandoCatalogos;
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound before any data arrives, so rows render as soon as getSucursales sets
        // the items.
        crearRelacionTv();
        iniciarCargaCatalogos();
    }    
    
    @FXML
    private void OnBtnCrearSucursal(ActionEvent event) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantSucursalView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantSucursalViewController sucursalViewController = (MantSucursalViewController)fxmlLoader.getController();
        // Passes the selected issuer, which is null when nothing is selected.
        sucursalViewController.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        sucursalViewController.setNuevo(true);
        FuncionesGenerales.showView(root);
        // Reloads the branches after the form, but only when an issuer is selected, because
        // getSelectedItem would otherwise be null.
        if(!(cbxEmisor.getSelectionModel().isEmpty())){
            getSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }
    
    @FXML
    private void OnBtnPreferencias(ActionEvent event) {
        SucursalEmisorTv seleccion = tv_sucursales.getSelectionModel().getSelectedItem();
        // A missing row selection yields null, which shows an info notification instead of opening
        // the view.
        sucursalSeleccionado = seleccion != null ? seleccion.getSucursalEmisorDto() : null;
        if (sucursalSeleccionado != null) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/PreferenciasSucursalView.fxml"));
            Parent root = null;
            try {
                root = (Parent) fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }

            PreferenciasSucursalViewController pSViewController = (PreferenciasSucursalViewController) fxmlLoader.getController();
            pSViewController.setSucursalEmisorDto(sucursalSeleccionado);
            // Unlike create and edit, this path does not reload the branch list afterward.
            FuncionesGenerales.showView(root);
        } else {
             NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe de seleccionar un emisor.");
        }
    }
    
    @FXML
    private void onBtnVerEditar() {
        if (tv_sucursales.getSelectionModel().getSelectedItem() != null) {
         // Does nothing when no row is selected.
         sucursalSeleccionado = tv_sucursales.getSelectionModel().getSelectedItem().getSucursalEmisorDto();
         editarSucursal ( sucursalSeleccionado);
        }
    }
    
    
    /**
     * Opens the maintenance form in edit mode for the given branch, with the current issuer. It
     * then reloads the table if an issuer is selected, so any changes saved in the form appear.
     */
    public void editarSucursal (SucursalEmisorDto sucursal){
        
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantSucursalView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantSucursalViewController sucursalViewController = (MantSucursalViewController)fxmlLoader.getController();
        sucursalViewController.setNuevo(false);
        sucursalViewController.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        sucursalViewController.setSucursalSeleccionada(sucursal);
        FuncionesGenerales.showView(root);
        if(!(cbxEmisor.getSelectionModel().isEmpty())){
            getSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
        }
    }
    
     @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        // Skips the fetch while the catalog is being applied, or when the selection is empty, for
        // example right after the items are replaced.
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().isEmpty()) {
            return;
        }
       getSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
    }

    private void iniciarCargaCatalogos() {
        // The company id is read here, outside the supplier, so the loader uses the value held
        // when loading started.
        Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply("factux-sucursales-cat",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    // A null result leaves the combo box and table untouched.
                    if (data == null) {
                        return;
                    }
                    aplicandoCatalogos = true;
                    try {
                        emisoresLista = FXCollections.observableArrayList(data.emisores);
                        cbxEmisor.setItems(emisoresLista);
                        // The issuer chosen by the loader is preferred, otherwise the first one.
                        // An empty list leaves nothing selected, and then no branches are fetched.
                        if (data.emisor != null) {
                            cbxEmisor.getSelectionModel().select(data.emisor);
                        } else if (!emisoresLista.isEmpty()) {
                            cbxEmisor.getSelectionModel().selectFirst();
                        }
                    } finally {
                        // Reset in finally so that an exception during selection cannot leave the
                        // change handler disabled.
                        aplicandoCatalogos = false;
                    }
                    // An explicit fetch is needed here because the change handler was suppressed
                    // while the selection was made.
                    if (!cbxEmisor.getSelectionModel().isEmpty()) {
                        getSucursales(cbxEmisor.getSelectionModel().getSelectedItem().getId());
                    }
                },
                cbxEmisor);
    }

    private void getSucursales(Integer idEmisor) {
        // A null id returns before any request, so the table keeps its previous rows.
        if (idEmisor == null) {
            return;
        }
        FxIo.supply("factux-sucursales",
                () -> {
                    // The service is looked up by name from the shared AppContext inside the
                    // supplier.
                    SucursalEmisorService sucursalEmisorService =  (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
                    return sucursalEmisorService.getSucursalesEmi(idEmisor);
                },
                respuesta -> {
                    // A null or failed response clears the table. A successful one replaces the
                    // items with a newly built list.
                    if (respuesta != null && respuesta.getEstado()) {
                        // The result stored under "SucursalEmisor" is cast without a check to a
                        // list of branch DTOs.
                        sucursales = FXCollections.observableArrayList((List<SucursalEmisorDto>)respuesta.getResultado("SucursalEmisor"));
                        tv_sucursales.setItems(converterTv(sucursales));
                    } else {
                        tv_sucursales.getItems().clear();
                    }
                },
                tv_sucursales);
    }
    
    /**
     * Builds one row wrapper per DTO in input order, so an empty list gives an empty table. The
     * local list shadows the field of the same name, which stays unchanged.
     */
    private ObservableList<SucursalEmisorTv> converterTv(ObservableList<SucursalEmisorDto> sucursales){
        ObservableList<SucursalEmisorTv> sucursalesTv = FXCollections.observableArrayList();
        for (SucursalEmisorDto sucDto : sucursales) {
            SucursalEmisorTv sucTv = new SucursalEmisorTv(sucDto);
            sucursalesTv.add(sucTv);
        }
        return sucursalesTv;
    }
    
    /**
     * Each column reads the matching property field of the row wrapper.
     */
    private void crearRelacionTv(){
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcSecFactura.setCellValueFactory(cd -> cd.getValue().secuenciaFactura);
        tbcSecTiquete.setCellValueFactory(cd -> cd.getValue().secuenciaTiquete);
        tbcSecNotaDebito.setCellValueFactory(cd -> cd.getValue().secuenciaNotaDebito);
        tbcSecNotaCredito.setCellValueFactory(cd -> cd.getValue().secuenciaNotaCredito);
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
        tbcTel.setCellValueFactory(cd -> cd.getValue().tel);
        tbcSenas.setCellValueFactory(cd -> cd.getValue().senas);
    }
    
    /**
     * Reloads the whole catalog, which also refetches the branches of the issuer then selected.
     */
    private void cargarEmisores() {
        iniciarCargaCatalogos();
    }
    
}
