/*
 * Builds the billing cycle list of the session's issuer when the view initializes. The list comes
 * from CicloFacturacionService in the AppContext. Each cycle becomes one
 * CicloFacturacionController node in the vertical box. When the call fails, the service's message
 * is shown in an info modal instead.
 */
package solridor.controller;

import solridor.customcontrol.CicloFacturacionController;
import solridor.model.CicloFacturacionDto;
import solridor.model.GlobalApp;
import solridor.service.CicloFacturacionService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.VBox;

/**
 * Mi facturación: los ciclos de facturación del emisor de la sesión.
 */
public class MiFacturacionViewController implements Initializable {

    @FXML
    private VBox vboxCiclos;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The service is taken from the shared AppContext registry under this key.
        CicloFacturacionService service = (CicloFacturacionService) AppContext.getInstance().get("CicloFacturacionService");
        Respuesta respuesta = service.getCiclosFacturacion(GlobalApp.idEmisor);
        if (respuesta.getEstado()) {
            // The result stored under ESTADO.OK's value is cast to the cycle list, and the cycles
            // are added in list order.
            for (CicloFacturacionDto ciclo : (List<CicloFacturacionDto>) respuesta.getResultado(ESTADO.OK.VALUE())) {
                vboxCiclos.getChildren().add(new CicloFacturacionController(ciclo));
            }
        } else {
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }
}
