/*
 * Lists the users of the current company in a table and opens dialogs to create a user, edit one,
 * or edit one user's menu permissions. initialize binds the columns to UsuarioTv properties and
 * then loads the list through FxIo.supply, wrapping each returned UsuarioDto in a UsuarioTv row.
 * Each dialog action first requires GlobalApp.usuarioAdmin. The edit actions hand the selected
 * row's UsuarioDto to the dialog's controller before showing it, and every action reloads the list
 * afterwards.
 */
package solridor.controller;

import solridor.model.GlobalApp;
import solridor.model.UsuarioDto;
import solridor.model.UsuarioTv;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;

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

/**
 * FXML Controller class
 *
 */
public class UsuariosViewController implements Initializable {

    ObservableList<UsuarioTv> usuariosTv;
    /**
     * Holds the most recently loaded DTO list and is replaced on each successful load.
     */
    ObservableList<UsuarioDto> usuarios;
    /**
     * Holds the DTO of the row last opened for editing. The same object is handed to the dialog
     * controllers, and the permissions dialog writes its saved flags back into it.
     */
    public UsuarioDto usuarioSeleccionado = new UsuarioDto();

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @FXML
    private TableView<UsuarioTv> tv_usuarios;
    @FXML
    private TableColumn<UsuarioTv, String> tbcEstado;
    @FXML
    private TableColumn<UsuarioTv, String> tbcCorreo;
    @FXML
    private TableColumn<UsuarioTv, String> tbcRol;
    @FXML
    private TableColumn<UsuarioTv, String> tbcApellido;
    @FXML
    private TableColumn<UsuarioTv, String> tbcNombre;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Columns are bound before any data arrives, so rows render as soon as they are set.
        crearRelacionTv();
        getUsuarios();
    }

    private void getUsuarios() {
        // Read once into a final local, so the supplier uses the company id as it was at this
        // call.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply("factux-usuarios", () -> {
            UsuarioService usuarioService = (UsuarioService) AppContext.getInstance().get("UsuarioService");
            return usuarioService.getUsauriosEmpresa(idEmpresa);
        }, respuesta -> {
            // A null or failed answer empties the table instead of leaving stale rows.
            if (respuesta != null && respuesta.getEstado()) {
                usuarios = FXCollections.observableArrayList((List) respuesta.getResultado(ESTADO.OK.VALUE()));
                tv_usuarios.setItems(converterTv(usuarios));
            } else {
                tv_usuarios.getItems().clear();
            }
        }, tv_usuarios);
    }

    @FXML
    private void onBtnPermisos() {
        // The admin check comes before the selection check, so non-admins get this message even
        // with no row selected.
        if (!GlobalApp.usuarioAdmin) {
            funcionesGenerales.MostrarModalInfo("Solo un administrador puede gestionar permisos.");
            return;
        }

        if (tv_usuarios.getSelectionModel().getSelectedItem() != null) {
            usuarioSeleccionado = tv_usuarios.getSelectionModel().getSelectedItem().getUsuarioDto();

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/UsuarioMenuView.fxml"));
            Parent root1 = null;
            try {
                root1 = (Parent) fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }

            UsuarioMenuViewController controller = ((UsuarioMenuViewController) fxmlLoader.getController());
            // Must follow load, which creates the controller and injects its controls, and must
            // come before showView so the dialog opens already filled.
            controller.setUsuario(usuarioSeleccionado);
            FuncionesGenerales.showView(root1);
            // Reloads after showView returns so the table reflects whatever the dialog saved.
            getUsuarios();
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un usuario.");
        }
    }

    @FXML
    private void onBtnVerEditar() {
        if (!GlobalApp.usuarioAdmin) {
            funcionesGenerales.MostrarModalInfo("Solo un administrador puede editar usuarios.");
            return;
        }

        if (tv_usuarios.getSelectionModel().getSelectedItem() != null) {
            usuarioSeleccionado = tv_usuarios.getSelectionModel().getSelectedItem().getUsuarioDto();

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantUsuarioView.fxml"));
            Parent root1 = null;
            try {
                root1 = (Parent) fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }

            MantUsuarioViewController controller = ((MantUsuarioViewController) fxmlLoader.getController());
            controller.setUsuario(usuarioSeleccionado);
            FuncionesGenerales.showView(root1);
            getUsuarios();
        } else {
            funcionesGenerales.MostrarModalInfo("Debe de seleccionar un usuario.");
        }
    }

    @FXML
    private void OnBtnCrear() {
        if (!GlobalApp.usuarioAdmin) {
            funcionesGenerales.MostrarModalInfo("Solo un administrador puede crear usuarios.");
            return;
        }

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantUsuarioView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }

        FuncionesGenerales.showView(root1);
        getUsuarios();
    }

    private void crearRelacionTv() {
        // Each column reads a property field of UsuarioTv directly.
        tbcCorreo.setCellValueFactory(cd -> cd.getValue().correo);
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
        tbcApellido.setCellValueFactory(cd -> cd.getValue().apellido);
        tbcRol.setCellValueFactory(cd -> cd.getValue().rolDescripcion);
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
    }

    /**
     * Builds a new list on each call, one row per DTO in the same order; an empty input gives an
     * empty table.
     */
    private ObservableList<UsuarioTv> converterTv(ObservableList<UsuarioDto> usuarios) {
        ObservableList<UsuarioTv> usuariosTv = FXCollections.observableArrayList();
        for (UsuarioDto usuDto : usuarios) {
            UsuarioTv usuTv = new UsuarioTv(usuDto);
            usuariosTv.add(usuTv);
        }
        return usuariosTv;
    }

}
