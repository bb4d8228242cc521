/*
 * Backs the post-invoice dialog: mostrarComprobanteHilo shows the change amount and loads a
 * WaitingView card into vbxEstadoEnvio. It hands that card's controller the card root, receipt
 * type, receipt and copy count, then starts the electronic send. It returns false only when the
 * FXML cannot be loaded; cancel just hides the window.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import solridor.model.ComprobanteElectronicoDto;
import solridor.util.FuncionesGenerales;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class PostFacturacionViewController implements Initializable {

    @FXML
    private JFXTextField txtDestino;
    @FXML
    private JFXButton btnCancelar;
    @FXML
    private Label lblVuelto;
    @FXML
    private VBox vbxEstadoEnvio;
    @FXML
    Text txtRespuesta;

    public boolean modifico = false;
    /**
     * Plain holder, exposed through the getter and setter below.
     */
    public Integer idComprobante;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void onBtnCancelar(ActionEvent event) {
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp, String vuelto, Integer copiesInvoice) {
        try {
            lblVuelto.setText(vuelto);
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();
            // The card is added to the status box before its controller is configured, so it is
            // visible while the send runs.
            vbxEstadoEnvio.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.setCopies(copiesInvoice);
            // Called last, after every setter, so the controller already has the receipt and
            // copies when sending starts.
            waitingViewController.enviarComprobanteElectronico();
        } catch (IOException ex) {
            // The change label has already been set even when this returns false.
            return false;
        }
        return true;
    }

    public Integer getIdComprobante() {
        return idComprobante;
    }

    public void setIdComprobante(Integer idComprobante) {
        this.idComprobante = idComprobante;
    }
}
