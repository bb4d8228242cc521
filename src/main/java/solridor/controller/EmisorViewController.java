/*
 * Shows the emisores of the current company (GlobalApp.idEmpresa) in a table and opens related
 * windows for the selected row. initialize binds each column to an EmisorTv property and then
 * calls getEmisores. getEmisores fetches the emisores through EmisorService and wraps every
 * EmisorDto in an EmisorTv for display. The create, preference, activity and edit handlers each
 * load an FXML view and pass their data to its controller before showing it. The create and edit
 * handlers then refresh the list. emisorSeleccionado holds the EmisorDto of the row the last
 * handler acted on.
 */
package solridor.controller;

import solridor.model.EmisorDto;
import solridor.model.EmisorTv;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.service.EmisorService;
import solridor.util.AppContext;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class EmisorViewController implements Initializable {

    ObservableList<EmisorTv> emisoresTv;
    ObservableList<EmisorDto> emisores;
    /**
     * Each handler that needs an emisor replaces this with the selected row's EmisorDto.
     * OnBtnActividades sets it to null when no row is selected.
     */
    public EmisorDto emisorSeleccionado = new EmisorDto();
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();



    @FXML
    private TableView<EmisorTv> tv_emisores;

    @FXML
    private TableColumn<EmisorTv, String> tbcEstado;
    @FXML
    private TableColumn<EmisorTv, String> tbcCorreo;
    @FXML
    private TableColumn<EmisorTv, String> tbcTelefono;
    @FXML
    private TableColumn<EmisorTv, String> tbcIdentificacion;
    @FXML
    private TableColumn<EmisorTv, String> tbcNombreComercial;
    @FXML
    private TableColumn<EmisorTv, String> tbcNombre;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Binds the columns before asking for data; getEmisores replaces the table's items when
        // its response arrives.
        crearRelacionTv();
        getEmisores();
    }

    private void getEmisores() {
        // The company id is read once into a final local, so the fetch lambda uses the value
        // current when the load was requested.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply("factux-emisores",
                () -> {
                    EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
                    return emisorService.getEmisorIdEmpresa(idEmpresa);
                    },
                respuesta -> {
                    // A null response, or one whose estado is false, empties the table instead of
                    // keeping stale rows. Otherwise the list under the key "Emisores" replaces all
                    // items.
                    if (respuesta != null && respuesta.getEstado()) {
                        emisores = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
                        tv_emisores.setItems(converterTv(emisores));
                    } else {
                        tv_emisores.getItems().clear();
                    }
                },
                tv_emisores);
    }

    @FXML
    private void OnBtnCrearEmisor(ActionEvent event) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantEmisorView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        MantEmisorViewController mantEmisorViewController = fxmlLoader.getController();
        // Set before showing so the maintenance controller treats the form as a new emisor.
        // onBtnVerEditar sets it to false and passes the selected emisor instead.
        mantEmisorViewController.nuevoEmisor = true;

        FuncionesGenerales.showView(root1);
        // Reloads once showView returns, so a newly saved emisor appears in the table.
        getEmisores();
    }

    @FXML
    private void OnBtnPreferencias() {
        // Needs a selected row; otherwise only an INFO notification is shown and no window opens.
        if (tv_emisores.getSelectionModel().getSelectedItem() != null) {
            emisorSeleccionado = tv_emisores.getSelectionModel().getSelectedItem().getEmisorDto();

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/PreferenciasEmisorView.fxml"));
            Parent root1 = null;
            try {
                root1 = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }

            PreferenciasEmisorViewController controller = fxmlLoader.getController();
            // The selected EmisorDto is handed over after load, once fxmlLoader has created the
            // controller.
            controller.setEmisorDto(emisorSeleccionado);

            FuncionesGenerales.showView(root1);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe de seleccionar un emisor.");
        }
    }

    @FXML
    private void OnBtnActividades() {
        EmisorTv seleccionado = tv_emisores.getSelectionModel().getSelectedItem();
        // Reads the selection without failing on null: with no row selected, emisorSeleccionado
        // becomes null and the else branch notifies the user.
        emisorSeleccionado = seleccionado != null ? seleccionado.getEmisorDto() : null;
        if (emisorSeleccionado != null) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ActividadesEmisorView.fxml"));
            Parent root1 = null;
            try {
                root1 = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }

            ActividadesEmisorViewController controller = fxmlLoader.getController();
            controller.setEmisorDto(emisorSeleccionado);

            FuncionesGenerales.showView(root1);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO, "Debe de seleccionar un emisor para continuar.");
        }

    }

    @FXML
    private void onBtnVerEditar(ActionEvent event) {
        // With no row selected this handler does nothing and shows no notification.
        if (tv_emisores.getSelectionModel().getSelectedItem() != null) {
            emisorSeleccionado = tv_emisores.getSelectionModel().getSelectedItem().getEmisorDto();

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantEmisorView.fxml"));
            Parent root1 = null;
            try {
                root1 = (Parent) fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }

            MantEmisorViewController mantEmisorViewController = (MantEmisorViewController) fxmlLoader.getController();
            mantEmisorViewController.nuevoEmisor = false;
            mantEmisorViewController.setEmisorSeleccionado(emisorSeleccionado);
            FuncionesGenerales.showView(root1);
            // Refreshes the table so edits made in the maintenance window are shown.
            getEmisores();
        }

    }

    private void crearRelacionTv() {
        // Each column reads its value from the matching property on the row's EmisorTv.
        tbcTelefono.setCellValueFactory(cellData -> cellData.getValue().telefono);
        tbcCorreo.setCellValueFactory(cellData -> cellData.getValue().correo);
        tbcEstado.setCellValueFactory(cellData -> cellData.getValue().estado);
        tbcIdentificacion.setCellValueFactory(cellData -> cellData.getValue().numeroIdentificacion);
        tbcNombreComercial.setCellValueFactory(cellData -> cellData.getValue().nombreComercial);
        tbcNombre.setCellValueFactory(cellData -> cellData.getValue().nombre);
    }

    /**
     * Builds a new observable list with one EmisorTv per EmisorDto, in the same order; an empty
     * input gives an empty list.
     */
    private ObservableList<EmisorTv> converterTv(ObservableList<EmisorDto> emisores) {
        ObservableList<EmisorTv> emisoresTv = FXCollections.observableArrayList();
        for (EmisorDto emiDto : emisores) {
            EmisorTv emiTv = new EmisorTv(emiDto);
            emisoresTv.add(emiTv);
        }
        return emisoresTv;
    }
}
