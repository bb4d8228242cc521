/*
 * Screen that reads a received electronic voucher from an XML file the user picks, shows its key
 * data, and sends an accept, partial-accept or reject confirmation for it. cargarXml parses the
 * file into the comprobante field and enables Enviar only when the key, consecutive number and
 * total are present. onBtnEnviar copies that voucher, together with the session's issuer and
 * branch, into a ComprobanteRecepcionDto and hands it to a WaitingViewController placed in the
 * notifications box. It then clears the field and disables Enviar again, so the comprobante field
 * is the state both steps share.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.ComprobanteRecepcionDto;
import solridor.model.GlobalApp;
import solridor.util.CodigoConfirmacion;
import solridor.util.ComprobanteElectronico;
import solridor.util.FuncionesGenerales;
import solridor.util.ReaderXmlHelper;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.xml.parsers.DocumentBuilderFactory;

/** Confirmación (aceptado / aceptado parcial / rechazo) de un comprobante recibido, leído de su archivo XML. */
public class RecepcionComprobanteViewController implements Initializable {

    @FXML private Label lblClave;
    @FXML private Label lblConsecutivo;
    @FXML private Label lblFecha;
    @FXML private Label lblEmisor;
    @FXML private Label lblIdentificacion;
    @FXML private Label lblImpuesto;
    @FXML private Label lblTotal;
    @FXML private ComboBox<CodigoConfirmacion> cbxMensaje;
    @FXML private JFXButton btnEnviar;
    @FXML private Text txtRespuesta;

    /**
     * Only cargarXml sets this, and only when the file passes its checks; null means Enviar stays
     * disabled.
     */
    ComprobanteElectronico comprobante;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Every confirmation code is offered, in enum declaration order.
        cbxMensaje.setItems(FXCollections.observableArrayList(CodigoConfirmacion.values()));
        cbxMensaje.setConverter(new StringConverter<CodigoConfirmacion>() {
            @Override
            public String toString(CodigoConfirmacion codigo) {
                // Any code other than the two accept values is labelled Rechazar.
                return codigo == null ? "" : codigo == CodigoConfirmacion.ACEPTADO ? "Aceptar"
                        : codigo == CodigoConfirmacion.ACEPTADO_PARCIALEMTE ? "Aceptar parcialmente" : "Rechazar";
            }

            @Override
            public CodigoConfirmacion fromString(String texto) {
                return null;
            }
        });
        // Preselects the first enum constant, so onBtnEnviar finds a selection.
        cbxMensaje.getSelectionModel().selectFirst();
        // Enviar is enabled only after a valid XML has been loaded.
        btnEnviar.setDisable(true);
    }

    @FXML
    private void onBtnSeleccionarXml() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Comprobante electrónico recibido");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Comprobante XML", "*.xml"));
        // The result is null when the user cancels the chooser, and then nothing changes.
        File archivo = fileChooser.showOpenDialog(lblClave.getScene().getWindow());
        if (archivo != null) {
            cargarXml(archivo);
        }
    }

    private void cargarXml(File archivo) {
        // Cleared first, so a failed parse never leaves an earlier voucher in place.
        comprobante = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Parsing refuses any DOCTYPE declaration and does not expand entity references, so a
            // file containing them ends up in the catch below.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setExpandEntityReferences(false);
            ComprobanteElectronico leido = new ReaderXmlHelper().readXmlToComprobante(dbFactory.newDocumentBuilder().parse(archivo));
            // Only a file with a key, consecutive number and total counts as a voucher; anything
            // else leaves comprobante null.
            if (leido.getClave() != null && leido.getNumeroConsecutivo() != null && leido.getResumenFactura().getTotalComprobante() != null) {
                comprobante = leido;
            }
        } catch (Exception ex) {
            // Any parse or read error, including a null summary reached in the check above, is
            // treated as "not a voucher".
            comprobante = null;
        }
        btnEnviar.setDisable(comprobante == null);
        // The labels are cleared before the check, so a rejected file does not keep showing the
        // previous voucher's data.
        for (Label label : List.of(lblClave, lblConsecutivo, lblFecha, lblEmisor, lblIdentificacion, lblImpuesto, lblTotal)) {
            label.setText("");
        }
        if (comprobante == null) {
            funcionesGenerales.MostrarModalInfo("El archivo seleccionado no es un comprobante electrónico.");
            return;
        }
        lblClave.setText(comprobante.getClave());
        lblConsecutivo.setText(comprobante.getNumeroConsecutivo());
        lblFecha.setText(comprobante.getFechaEmision());
        lblEmisor.setText(comprobante.getEmisor().getNombre());
        lblIdentificacion.setText(comprobante.getEmisor().getIdentificacion().getNumero());
        // String.valueOf accepts a null tax, unlike toPlainString below, which relies on the total
        // checked earlier.
        lblImpuesto.setText(String.valueOf(comprobante.getResumenFactura().getTotalImpuesto()));
        lblTotal.setText(comprobante.getResumenFactura().getTotalComprobante().toPlainString());
    }

    @FXML
    private void onBtnEnviar() {
        ComprobanteRecepcionDto recepcion = new ComprobanteRecepcionDto();
        recepcion.setClave(comprobante.getClave());
        recepcion.setConsecutivo(comprobante.getNumeroConsecutivo());
        // Characters 8 and 9 of the consecutive number become the type, so 00100001010000000001
        // gives "01"; a number shorter than 10 characters throws here, outside the try.
        recepcion.setTipo(comprobante.getNumeroConsecutivo().substring(8, 10));
        recepcion.setNombreEmisor(comprobante.getEmisor().getNombre());
        recepcion.setFechaComprobante(comprobante.getFechaEmision());
        recepcion.setTotalImpuesto(comprobante.getResumenFactura().getTotalImpuesto());
        recepcion.setTotalComprobante(comprobante.getResumenFactura().getTotalComprobante());
        // The selected code's toString text is sent both in the DTO and to the waiting view.
        String codigoMensaje = cbxMensaje.getSelectionModel().getSelectedItem().toString();
        recepcion.setMensaje(codigoMensaje);
        recepcion.setIdEmisor(GlobalApp.idEmisor);
        recepcion.setIdSucursal(GlobalApp.idSucursal);
        try {
            // The waiting view is loaded, added to the shared notifications box and made visible
            // before the send starts.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = (AnchorPane) fxmlLoader.load();
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            // The waiting controller gets its own pane, the code, the DTO and the response Text
            // before enviarComprobanteRecepcion is called.
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setCodigoMensaje(codigoMensaje);
            waitingViewController.setComprobanteRecepcionDto(recepcion);
            waitingViewController.setTxtRespuesta(txtRespuesta);
            waitingViewController.enviarComprobanteRecepcion();
        } catch (Exception ex) {
            funcionesGenerales.MostrarModalInfo("No se pudo enviar la confirmación del comprobante.");
        }
        // The voucher is cleared whether or not the send started, so another confirmation needs a
        // newly loaded file.
        comprobante = null;
        btnEnviar.setDisable(true);
    }
}
