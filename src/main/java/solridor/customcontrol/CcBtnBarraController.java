/*
 * Empty FXML controller: its constructor and initialize do nothing, so a view using it gets no
 * setup.
 */
package solridor.customcontrol;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class CcBtnBarraController  implements Initializable {


    public CcBtnBarraController() {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }
}
