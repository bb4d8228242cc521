/*
 * Builds one editable row for an activity. The constructor loads ActividadCC.fxml with itself as
 * both root and controller, then copies the DTO's code, description and principal flag into the
 * injected controls. The row keeps the VBox it was given so that its delete handler can remove the
 * row from it. Callers read the edited state back through getActividadEmisorDto, which writes the
 * checkbox state into the DTO.
 */
package solridor.customcontrol;

import com.jfoenix.controls.JFXCheckBox;

import solridor.model.ActividadEmisorDto;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class ActividadCCController extends AnchorPane {

    @FXML
    Label txtCodigo;
    @FXML
    Label txtDescripcion;
    @FXML
    JFXCheckBox checkPrincipal;

    ActividadEmisorDto actividadEmisorDto;
    VBox verticalBox;
    ActividadCCController accc;

    public ActividadCCController(ActividadEmisorDto actividadEmisorDto, VBox  vBox) {
        this.actividadEmisorDto = actividadEmisorDto;
        accc = this;
        verticalBox = vBox;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/customcontrol/ActividadCC.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        //Modificar los atributos del control
        txtCodigo.setText(actividadEmisorDto.getCodigo().toString());
        txtDescripcion.setText(actividadEmisorDto.getDescripcion());
        // A null flag leaves the checkbox as the FXML sets it; any value other than "S", in any
        // case, unchecks it.
        if (actividadEmisorDto.getPrincipal() != null) {
            checkPrincipal.setSelected(actividadEmisorDto.getPrincipal().equalsIgnoreCase("S"));
        }

    }

    @FXML
    private void onBtnEliminar() {
        verticalBox.getChildren().remove(this);
    }

    public boolean isCheckPrincipal() {
        return checkPrincipal.isSelected();
    }

    public void setCheckPrincipal(boolean b) {
        checkPrincipal.setSelected(b);
    }

    public ActividadEmisorDto getActividadEmisorDto() {
        actividadEmisorDto.setId(null);
        if (checkPrincipal.isSelected()) {
            actividadEmisorDto.setPrincipal("S");
        } else {
            actividadEmisorDto.setPrincipal("N");
        }
        return actividadEmisorDto;
    }

    public void setActividadEmisorDto(ActividadEmisorDto actividadEmisorDto) {
        this.actividadEmisorDto = actividadEmisorDto;
    }
}
