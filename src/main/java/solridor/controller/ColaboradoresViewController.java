/*
 * Shows the company's collaborators in a table and offers create, view/edit and delete actions on
 * them. The list is loaded through FxIo.supply as ColaboradorDto objects, and each one is wrapped
 * in a ColaboradorTv row whose properties feed the four columns. Create and view/edit open the
 * MantColaboradorView form; edit first hands the form the selected DTO. Delete calls the service
 * directly after a confirmation. The table is reloaded with getColaboradores after the form is
 * shown or after a confirmed delete. colaboradorSeleccionado holds the DTO behind the last row
 * acted on.
 */
package solridor.controller;

import solridor.model.ColaboradorDto;
import solridor.model.ColaboradorTv;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.service.ColaboradoresService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class ColaboradoresViewController implements Initializable {

    // <editor-fold defaultstate="collapsed" desc="propiedades">
    @FXML
    private TableView<ColaboradorTv> tv_colaboradores;
    @FXML
    private TableColumn<ColaboradorTv, String> tbcNombre;
    @FXML
    private TableColumn<ColaboradorTv, String> tbcRol;
    @FXML
    private TableColumn<ColaboradorTv, Number> tbcPorcentaje;
    @FXML
    private TableColumn<ColaboradorTv, String> tbcEstado;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Last successfully loaded DTO list; the table shows ColaboradorTv wrappers built from it, not
     * this list itself.
     */
    ObservableList<ColaboradorDto> colaboradores;
    private ColaboradorDto colaboradorSeleccionado;

    // </editor-fold>
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        crearRelacionTv();
        getColaboradores();
    }

    private void crearRelacionTv() {
        // Each column reads a property field of the ColaboradorTv row directly, so the cells
        // follow that property's values.
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
        tbcRol.setCellValueFactory(cd -> cd.getValue().rol);
        tbcPorcentaje.setCellValueFactory(cd -> cd.getValue().porcentaje);
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
    }

    private void getColaboradores() {
        // Capturamos el IdEmpresa antes de iniciar el hilo
        final Integer idEmpresa = GlobalApp.idEmpresa;
        // The service call is the supplier given to FxIo.supply, the second lambda receives its
        // Respuesta, and the table is passed as the third argument.
        FxIo.supply(
            "factux-colaboradores",
            () -> {
                ColaboradoresService service = (ColaboradoresService) AppContext.getInstance().get("ColaboradoresService");
                return service.getColaboradores(idEmpresa);
            },
            respuesta -> {
                if (respuesta != null && respuesta.getEstado()) {
                    colaboradores = FXCollections.observableArrayList((List) respuesta.getResultado(ESTADO.OK.VALUE()));
                    tv_colaboradores.setItems(converterTv(colaboradores));
                } else {
                    // A null or failed response empties the table rather than leaving the previous
                    // rows.
                    tv_colaboradores.getItems().clear();
                }
            },
            tv_colaboradores
        );
    }

    /**
     * Builds a new list with one ColaboradorTv per DTO, in the same order; an empty input gives an
     * empty list.
     */
    private ObservableList<ColaboradorTv> converterTv(ObservableList<ColaboradorDto> colaboradores) {
        ObservableList<ColaboradorTv> colaboradoresTv = FXCollections.observableArrayList();
        for (ColaboradorDto objDto : colaboradores) {
            ColaboradorTv objTv = new ColaboradorTv(objDto);
            colaboradoresTv.add(objTv);
        }

        return colaboradoresTv;
    }

    @FXML
    private void OnBtnCrear() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantColaboradorView.fxml"));

        Parent root1 = null;
        try {
            // If loading fails, the error is only logged and root1 stays null when it is passed to
            // showView.
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        FuncionesGenerales.showView(root1);

        // The table is reloaded after showView returns, so a newly saved collaborator can appear.
        getColaboradores();
    }

    @FXML
    private void onBtnVerEditar() {
        if (tv_colaboradores.getSelectionModel().getSelectedItem() != null) {
            colaboradorSeleccionado = tv_colaboradores.getSelectionModel().getSelectedItem().getColaboradorDto();

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantColaboradorView.fxml"));

            Parent root1 = null;
            try {
                root1 = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The controller exists only after load, so the DTO is handed to it here, before the
            // form is shown.
            MantColaboradorViewController controller = fxmlLoader.getController();
            controller.setColaboradorDto(colaboradorSeleccionado);
            
            FuncionesGenerales.showView(root1);
            getColaboradores();
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Debe seleccionar un colaborador a ver/editar.");
        }
    }

    @FXML
    private void onBtnEliminar() {
        // With no selection this button does nothing, unlike view/edit, which shows a warning.
        if (tv_colaboradores.getSelectionModel().getSelectedItem() != null) {
            colaboradorSeleccionado = tv_colaboradores.getSelectionModel().getSelectedItem().getColaboradorDto();

            // Confirmar la eliminación
            if (funcionesGenerales.getConfirmacionEliminacion()) {
                ColaboradoresService service = (ColaboradoresService) AppContext.getInstance().get("ColaboradoresService");
                // The delete runs directly on the calling thread, unlike the list load through
                // FxIo, and only the id of the selected DTO is sent.
                Respuesta respuesta = service.deleteColaborador(colaboradorSeleccionado.getId());

                if (respuesta.getEstado()) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "El colaborador se eliminó satisfactoriamente.");
                } else {
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un problema al eliminar el colaborador.");
                }
                // Reloads whether the delete succeeded or failed.
                getColaboradores();
            }

        }
    }
}
