/*
 * Starts the desktop application: main sets up SSL, loads the parameters and builds the shared
 * client in that order, then launches JavaFX. start initializes local storage and shows the login
 * view in a maximized window titled Factux.
 */
package solridor;

import solridor.util.FactuxTheme;
import solridor.util.LocalStorageService;
import solridor.util.Parametros;
import solridor.util.SslConfiguration;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class SolriDor extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        
        // This runs before the FXML load, so the login view's controller already finds local
        // storage initialized while the view loads.
        LocalStorageService.localStorageInitializer();
        FXMLLoader fxmlLoader =  new FXMLLoader(getClass().getResource("/solridor/view/LoginView.fxml"));
        Parent root = fxmlLoader.load();
        stage.setTitle("Factux");
        Scene scene = new Scene(root);
        stage.setScene(scene);
        FactuxTheme.applyWindowIcon(stage);
        stage.setMaximized(true);
        stage.show();
    }

    public static void main(String[] args) {
        SslConfiguration.init();
        Parametros.getInstance().cargarParametros();
        SslConfiguration.sharedClient();
        launch(args);
    }

}
