/*
 * Menu button control that loads CcBtnMenu.fxml with itself as root and controller. Once the
 * fields are injected, it attaches a click handler to the inner pane that only prints to standard
 * output.
 */
package solridor.customcontrol;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class CcBtnMenuController extends AnchorPane {

    @FXML
    private ImageView imgIcono;
    @FXML
    private Label lblNombre;
    @FXML
    private AnchorPane paneBtn;

    public CcBtnMenuController() {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/customcontrol/CcBtnMenu.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }


        paneBtn.setOnMouseClicked((MouseEvent event) -> {
            System.out.println("You clicked me!");
        });

    }

    public Label getLblNombre() {
        return lblNombre;
    }

    /**
     * Replaces the field reference only; the label already placed in the scene is not swapped.
     */
    public void setLblNombre(Label lblNombre) {
        this.lblNombre = lblNombre;
    }


}
