/*
 * Submenu entry control: the constructor loads CcSubMenu.fxml with itself as root and controller,
 * and callers then set the icon and description through the accessors.
 */
package solridor.customcontrol;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class CcSubMenuController extends AnchorPane {

    @FXML
    private ImageView iconMenu;
    @FXML
    private Label lblDescripcion;

    public CcSubMenuController() {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/customcontrol/CcSubMenu.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

    }

    public ImageView getIconMenu() {
        return iconMenu;
    }

    /**
     * Reassigns the field only, so the ImageView shown in the scene stays the one loaded from
     * FXML.
     */
    public void setIconMenu(ImageView iconMenu) {
        this.iconMenu = iconMenu;
    }

    public Label getLblDescripcion() {
        return lblDescripcion;
    }

    /**
     * Unlike the icon setter, this changes the text of the label already shown.
     */
    public void setLblDescripcion(String lblDescripcion) {
        this.lblDescripcion.setText(lblDescripcion);
    }

}
