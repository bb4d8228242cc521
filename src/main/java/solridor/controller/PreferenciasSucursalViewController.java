/*
 * Edits branch preferences: the usaRomana flag, stored as "S"/"N", and an activity code.
 * setSucursalEmisorDto loads them into the checkbox and labels. The search button opens a modal
 * activity picker filtered by the emisor's identification and copies the chosen code and
 * description. Saving writes the values into the same DTO, persists it through
 * SucursalEmisorService and closes the window only on success.
 */
package solridor.controller;

import com.jfoenix.controls.JFXCheckBox;

import solridor.model.SucursalEmisorDto;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PreferenciasSucursalViewController implements Initializable {

    @FXML
    JFXCheckBox checkUsaRomana;
    @FXML
    Label txtDescripcionActividad;
    @FXML
    Label txtCodigoActividad;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    private SucursalEmisorDto sucursalEmisorDto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        Stage stage = (Stage) checkUsaRomana.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnGuardar(ActionEvent event) {
        guardarSucursal();
    }

    @FXML
    private void onBtnBuscarActividad(ActionEvent event) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ActividadesView.fxml"));
        Parent root1 = null;
        try {
            root1 = fxmlLoader.load();
        } catch (IOException ex) {
            // A load failure is only logged.
            Logger.getLogger(PreferenciasSucursalViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        ActividadesViewController ctrl = fxmlLoader.getController();
        if (sucursalEmisorDto != null && sucursalEmisorDto.getEmisor() != null) {
            // The filter is passed only when both the DTO and its emisor exist.
            ctrl.setCedulaEmisor(sucursalEmisorDto.getEmisor().getNumeroIdentificacion());
        }
        Stage stage = new Stage();
        stage.setScene(new Scene(root1));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        // showAndWait blocks until the picker closes, so isSelected is read after the user's
        // choice.
        stage.showAndWait();
        // Without a selection the labels keep their previous values.
        if (ctrl.isSelected) {
            txtCodigoActividad.setText(ctrl.getActividadSeleccionada().getCodigo());
            txtDescripcionActividad.setText(ctrl.getActividadSeleccionada().getActividad());
        }
    }

    private boolean getBooleanValue(String value) {
        // "S" in any case is true; any other text is false.
        return value.equalsIgnoreCase("S");
    }

    private String getStringValue(Boolean value) {
        return value ? "S" : "N";
    }

    private void guardarSucursal() {
        Stage stage = (Stage) checkUsaRomana.getScene().getWindow();

        sucursalEmisorDto.setUsaRomana(getStringValue(checkUsaRomana.isSelected()));
        // A label reading "000000" leaves the DTO's code untouched; any other text, even empty,
        // overwrites it.
        if (!txtCodigoActividad.getText().equalsIgnoreCase("000000")) {
            sucursalEmisorDto.setCodigoActividad(txtCodigoActividad.getText());
        }

        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        // The DTO is mutated before this call, so it holds the new values even if saving fails;
        // the window then stays open.
        Respuesta respuesta = sucursalEmisorService.saveSucursalEmisor(sucursalEmisorDto);

        if (respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo("Preferencias de la sucursal guardadas correctamente.");
            stage.hide();
        } else {
            funcionesGenerales.MostrarModalInfo("Error al guardar preferencias: " + respuesta.getMensaje());
        }
    }

    public void setSucursalEmisorDto(SucursalEmisorDto sucursalEmisorDto) {
        this.sucursalEmisorDto = sucursalEmisorDto;
        if (sucursalEmisorDto != null) {
            checkUsaRomana.setSelected(getBooleanValue(sucursalEmisorDto.getUsaRomana()));
            // Only the code is stored, so the description label gets a placeholder until a new
            // search; a null code leaves both labels as loaded.
            if (sucursalEmisorDto.getCodigoActividad() != null) {
                txtCodigoActividad.setText(sucursalEmisorDto.getCodigoActividad());
                txtDescripcionActividad.setText("Actividad configurada. Use buscar para actualizar la descripcion.");
            }
        }
    }
}
