/*
 * Edits two emisor flags stored as "S"/"N" strings: setEmisorDto copies them into the checkboxes.
 * Saving writes them back into the same DTO, persists it through EmisorService and closes the
 * window only on success. setEmisorDto must run before saving, since guardarEmisor uses the DTO
 * directly.
 */
package solridor.controller;

import com.jfoenix.controls.JFXCheckBox;

import solridor.model.EmisorDto;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.stage.Stage;

public class PreferenciasEmisorViewController implements Initializable {

    @FXML
    JFXCheckBox checkInvCompartido;
    @FXML
    JFXCheckBox checkInventario;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    private EmisorDto emisorDto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void onBtnCerrar() {
        Stage stage = (Stage) checkInvCompartido.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnGuardar() {
        guardarEmisor();
    }

    @FXML
    private void onBtnVerInv() {
    }

    public void setEmisorDto(EmisorDto emisorDto) {
        this.emisorDto = emisorDto;
        if (emisorDto != null) {
            checkInvCompartido.setSelected(getBooleanValue(emisorDto.getInventarioCompartido()));
            checkInventario.setSelected(getBooleanValue(emisorDto.getInventarioActivo()));
        }
    }

    /**
     * "S" in any case means true and every other value means false, so "s" reads as checked and
     * "N" or "X" as unchecked.
     */
    private boolean getBooleanValue(String value) {
        return value.equalsIgnoreCase("S");
    }

    private String getStringValue(Boolean value) {
        return value ? "S" : "N";
    }

    private void guardarEmisor() {
        Stage stage = (Stage) checkInvCompartido.getScene().getWindow();
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");

        // The caller's DTO is changed in place, even if the save below fails; an original "s"
        // comes back as "S".
        emisorDto.setInventarioCompartido(getStringValue(checkInvCompartido.isSelected()));
        emisorDto.setInventarioActivo(getStringValue(checkInventario.isSelected()));

        Respuesta respuesta = emisorService.saveEmisor(emisorDto);
        if (respuesta.getEstado()) {
            funcionesGenerales.MostrarModalInfo("Preferencias del emisor guardadas correctamente.");
            stage.hide();
        } else {
            // On failure the window stays open so the user can retry.
            funcionesGenerales.MostrarModalInfo("Error al guardar preferencias: " + respuesta.getMensaje());
        }
    }
}
