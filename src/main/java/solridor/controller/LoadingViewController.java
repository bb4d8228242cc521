/*
 * Controller for the loading view; its initialize method performs no setup.
 */
package solridor.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class LoadingViewController implements Initializable {
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
}
