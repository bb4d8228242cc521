/*
 * Shows one electronic receipt as a card and offers two actions on it. The constructor loads
 * ComprobanteCC.fxml, sets the type, Hacienda and status icons from the DTO, formats its date, and
 * uses the puedeReversar flag to decide whether the reverse button is enabled. The detail button
 * decodes the stored Base64 response XML, walks it into the shared MensajeHacienda object and
 * opens MensajeHaciendaView with it. The reverse button asks for confirmation, fetches the full
 * receipt by key, rewrites it as a referencing document, and sends it through a WaitingView added
 * to the notification box. It then reloads FacturasView.
 */
package solridor.customcontrol;

import com.jfoenix.controls.JFXButton;

import solridor.controller.FacturasViewController;
import solridor.controller.MensajeHaciendaViewController;
import solridor.controller.PrincipalController;
import solridor.controller.ProductoServicioViewController;
import solridor.controller.WaitingViewController;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteHaciendaDto;
import solridor.model.GlobalApp;
import solridor.model.MensajeHacienda;
import solridor.service.ComprobanteService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Mensaje;
import solridor.util.Respuesta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ComprobanteCCController extends AnchorPane {

    @FXML
    ImageView imgTipo;
    @FXML
    ImageView imgHacienda;
    @FXML
    ImageView imgEstado;

    @FXML
    JFXButton btnReversar;

    @FXML
    Label lblClave;
    @FXML
    Label lblHacienda;
    @FXML
    Label lblFecha;
    @FXML
    Label lblEnvio;
    @FXML
    Label lblEstado;

    /**
     * Base64 text of the response XML, decoded only when the detail button is pressed.
     */
    String respuestaXml;
    /**
     * The key and type are kept from the DTO so the reverse handler can use them after
     * construction.
     */
    String claveComp = null;
    String tipoComp = null;
    /**
     * Accumulates across the constructor's checks; a later check may override earlier ones, and
     * the final value enables or disables btnReversar.
     */
    Boolean puedeReversar = false;

    /**
     * Shared by every detail request: printNote only sets fields whose elements are found, so
     * values from an earlier parse remain when a later XML lacks them.
     */
    MensajeHacienda mensajeHac = new MensajeHacienda();
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    public ComprobanteCCController(ComprobanteHaciendaDto comprobanteHaciendaDtos) {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/customcontrol/ComprobanteCC.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        //Comprobante
        try {
            // Each type check is independent; a type matching none keeps the FXML image and leaves
            // puedeReversar unchanged. A null type throws, and the empty catch skips the rest of
            // this block.
            if (comprobanteHaciendaDtos.getTipo().equalsIgnoreCase("04")) {
                puedeReversar = true;
                imgTipo.setImage(funcionesGenerales.obtenerImagen("tiqueteIcon.png"));
            }
            if (comprobanteHaciendaDtos.getTipo().equalsIgnoreCase("01")) {
                puedeReversar = true;
                imgTipo.setImage(funcionesGenerales.obtenerImagen("facturaIcon.png"));
            }
            if (comprobanteHaciendaDtos.getTipo().equalsIgnoreCase("03")) {
                imgTipo.setImage(funcionesGenerales.obtenerImagen("creditoIcon.png"));
            }
            if (comprobanteHaciendaDtos.getTipo().equalsIgnoreCase("02")) {
                imgTipo.setImage(funcionesGenerales.obtenerImagen("debitoIcon.png"));
            }
        } catch (Exception e) {

        }
        //Hacienda
        try {
            // Status words are compared case-insensitively. "procesando" and "recibido" turn
            // reversal off and the other three turn it on; when matched, this overrides the type
            // block's value.
            if (comprobanteHaciendaDtos.getEstadoComprobante().equalsIgnoreCase("aceptado")) {
                puedeReversar = true;
                imgHacienda.setImage(funcionesGenerales.obtenerImagen("aceptadoIcon.png"));
            }
            if (comprobanteHaciendaDtos.getEstadoComprobante().equalsIgnoreCase("rechazado")) {
                puedeReversar = true;
                imgHacienda.setImage(funcionesGenerales.obtenerImagen("rechazadoIcon.png"));
            }
            if (comprobanteHaciendaDtos.getEstadoComprobante().equalsIgnoreCase("procesando")) {
                puedeReversar = false;
                imgHacienda.setImage(funcionesGenerales.obtenerImagen("procesandoIcon.png"));
            }
            if (comprobanteHaciendaDtos.getEstadoComprobante().equalsIgnoreCase("recibido")) {
                puedeReversar = false;
                imgHacienda.setImage(funcionesGenerales.obtenerImagen("recibidoIcon.png"));
            }
            if (comprobanteHaciendaDtos.getEstadoComprobante().equalsIgnoreCase("error")) {
                puedeReversar = true;
                imgHacienda.setImage(funcionesGenerales.obtenerImagen("errorIcon.png"));
            }
        } catch (Exception e) {
        }
        //Estado
        try {
            // Trace: type "03", status "aceptado", not reversed, enviado "S", interno "S". The
            // type block leaves false, the status block sets true and this else keeps true, so the
            // button is enabled.
            if (comprobanteHaciendaDtos.getReversadoTotal().equalsIgnoreCase("S")) {
                puedeReversar = false;
                lblEstado.setText("Reversado");
                imgEstado.setImage(funcionesGenerales.obtenerImagen("reversadoIcon.png"));
            } else {
                if (!comprobanteHaciendaDtos.getEstadoComprobante().equalsIgnoreCase("recibido") && !comprobanteHaciendaDtos.getEstadoComprobante().equalsIgnoreCase("procesando")) {
                    puedeReversar = true;
                }
                lblEstado.setText("Activo");
                imgEstado.setImage(funcionesGenerales.obtenerImagen("activoIcon.png"));
            }
        } catch (Exception ex) {
            lblEstado.setText("Activo");
            imgEstado.setImage(funcionesGenerales.obtenerImagen("activoIcon.png"));
        }

        //Enviado
        if (comprobanteHaciendaDtos.getEnviado().equalsIgnoreCase("N")) {
            puedeReversar = false;
        }
        //Interno
        if (comprobanteHaciendaDtos.getInterno().equalsIgnoreCase("N")) {
            puedeReversar = false;
        }

        lblClave.setText(comprobanteHaciendaDtos.getClave());
        // Unsent receipts show placeholder texts in both the Hacienda label and the send-response
        // label.
        if (comprobanteHaciendaDtos.getEnviado().equalsIgnoreCase("N")) {
            lblHacienda.setText("En espera");
        } else {
            lblHacienda.setText(comprobanteHaciendaDtos.getEstadoComprobante());
        }
        String fecha = comprobanteHaciendaDtos.getFecha();
        // The first pattern accepts a trailing zone offset, which LocalDateTime parsing drops; the
        // second accepts the same text without an offset. If both fail, the raw string is shown.
        DateTimeFormatter formatterIn = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
        DateTimeFormatter formatterIn2 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        DateTimeFormatter formatterOut = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm a");

        try {
            LocalDateTime dateTime = LocalDateTime.parse(fecha, formatterIn);
            lblFecha.setText(dateTime.format(formatterOut));
        } catch (Exception ex) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(fecha, formatterIn2);
                lblFecha.setText(dateTime.format(formatterOut));
            } catch (Exception e) {
                lblFecha.setText(fecha);
            }

        }

        respuestaXml = comprobanteHaciendaDtos.getRespuestaXml();
        if (comprobanteHaciendaDtos.getEnviado().equalsIgnoreCase("N")) {
            lblEnvio.setText("En cola");
        } else {
            lblEnvio.setText(comprobanteHaciendaDtos.getRespuestaEnvio());
        }

        claveComp = comprobanteHaciendaDtos.getClave();
        tipoComp = comprobanteHaciendaDtos.getTipo();
        // Applied once; the flag is not re-evaluated after construction, so the button stays as
        // decided here.
        btnReversar.setDisable(!puedeReversar);


    }

    @FXML
    private void onBtnDetalle(ActionEvent event) {
        leerXmlRespuesta();
    }

    /**
     * Loads WaitingView, places it in the global notification box and hands it the document; these
     * setters run before the call to enviarComprobanteElectronico. Returns true when none of these
     * steps threw. Any exception is logged and yields false, which reversarComprobante turns into
     * an error dialog.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = (AnchorPane) fxmlLoader.load();
            FuncionesGenerales.procesaVBoxNotificaciones();
            GlobalApp.vBoxNotificaciones.setVisible(true);
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarComprobanteElectronico();
            return true;
        } catch (Exception ex) {
            Logger.getLogger(ComprobanteCCController.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @FXML
    private void onBtnReversar(ActionEvent event) {
        //Confirmacion
        if (funcionesGenerales.getConfirmacionMensajeView("¿Esta seguro de reversar la factura?")) {
            reversarComprobante(claveComp, tipoComp);
            // The list reload runs after reversarComprobante returns, whether or not a reversal
            // was sent, and replaces the main panel with FacturasView set to type "01".
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturasView.fxml"));
                AnchorPane ancho = (AnchorPane) fxmlLoader.load();
                FacturasViewController controller = fxmlLoader.getController();
                controller.setTipoComprobante("01");
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(ancho);
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private ComprobanteElectronicoDto getComprobanteClave(String clave) {
        ComprobanteService service;
        Respuesta respuesta;
        Stage stage;
        // Needs the card to be attached to a shown window, because that stage owns the error
        // dialog.
        stage = (Stage) lblClave.getScene().getWindow();

        // The service is looked up by name in the AppContext registry. On a failed response, an
        // error modal with the service message is shown and null is returned.
        service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
        respuesta = service.getComprobanteClave(clave);
        ComprobanteElectronicoDto comprobanteDto = null;
        if (respuesta.getEstado()) {
            comprobanteDto = (ComprobanteElectronicoDto) respuesta.getResultado("ComprobanteElectronico");
        } else {
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Obtener Comprobante", stage, respuesta.getMensaje());
        }
        return comprobanteDto;
    }

    private void reversarComprobante(String clave, String tipo) {
        ComprobanteElectronicoDto comprobanteReversar = getComprobanteClave(clave);
        Stage stage = (Stage) lblClave.getScene().getWindow();
        // A null lookup result means the error was already shown, so nothing more happens.
        if (comprobanteReversar != null) {
            ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            ComprobanteElectronicoDto comprobanteNuevo = new ComprobanteElectronicoDto();
            // From here the fetched DTO itself is edited into the referencing document.
            comprobanteNuevo = comprobanteReversar;
            comprobanteNuevo.setId(null);
            LocalDateTime date = LocalDateTime.now();
            // Must read the old emission date before the next line overwrites it with the current
            // time.
            comprobanteNuevo.setFechaEmisionReferencia(comprobanteReversar.getFechaEmision());
            comprobanteNuevo.setFechaEmision(date);
            // Type mapping: "01" or "04" becomes "03", "03" becomes "02", and "02" becomes "03";
            // any other type is kept as fetched.
            if (tipo.equalsIgnoreCase("01") || tipo.equalsIgnoreCase("04")) {
                comprobanteNuevo.setTipoCom("03");
            }
            if (tipo.equalsIgnoreCase("03")) {
                comprobanteNuevo.setTipoCom("02");
            }
            if (tipo.equalsIgnoreCase("02")) {
                comprobanteNuevo.setTipoCom("03");
            }

            // The original type and key are recorded as the reference, with the fixed reference
            // code "01" and a fixed reason text, and the new document starts as not reversed.
            comprobanteNuevo.setTipoDocReferencia(tipo);
            comprobanteNuevo.setNumeroDocReferencia(comprobanteReversar.getClave());
            comprobanteNuevo.setCodigoReferencia("01");
            comprobanteNuevo.setRazonReferencia("Acuerdo entre emisor y receptor.");
            comprobanteNuevo.setReversadoTotal("N");
            if (!mostrarComprobanteHilo(comprobanteNuevo)) {
                Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Reversar Comprobante", stage, "No se pudo enviar el comprobante de reversión.");
            }
        }
    }

    private void leerXmlRespuesta() {
        // Everything runs in one try: a failure while decoding, parsing, reading a non-numeric
        // Mensaje or opening the view ends the method with nothing shown.
        try {
            String encoded = respuestaXml;
            // The stored text is Base64-decoded into bytes, turned into a String with the platform
            // charset, then re-encoded as UTF-8 for the parser.
            byte[] byteArray = Base64.decodeBase64(encoded.getBytes());
            String decodedString = new String(byteArray);
            InputStream stream = new ByteArrayInputStream(decodedString.getBytes(StandardCharsets.UTF_8));

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Block DOCTYPE declarations to prevent external entity resolution
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(stream);

            // printNote fills mensajeHac before the view is loaded, so the view receives the
            // parsed values.
            if (doc.hasChildNodes()) {
                printNote(doc.getChildNodes());
            }

            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MensajeHaciendaView.fxml"));
            Parent root = null;
            try {
                root = fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            // If the FXML load failed, root stays null and getController returns null, so the next
            // call throws into the outer catch and no view opens.
            MensajeHaciendaViewController mensajeHaciendaViewController = fxmlLoader.getController();
            mensajeHaciendaViewController.setMensajeHacienda(mensajeHac);
            FuncionesGenerales.showView(root);
        } catch (Exception e) {

        }
    }

    /**
     * Depth-first walk over element nodes: each element whose name matches a known tag,
     * case-insensitively, copies its text into mensajeHac, and then its children are visited. Text
     * and other node kinds are skipped, and a later match of the same tag overwrites an earlier
     * one.
     */
    private void printNote(NodeList nodeList) {
        for (int count = 0; count < nodeList.getLength(); count++) {
            org.w3c.dom.Node tempNode = nodeList.item(count);
            // make sure it's element node.
            if (tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                if (tempNode.getNodeName().equalsIgnoreCase("Clave")) {
                    mensajeHac.setClave(tempNode.getTextContent());
                }
                if (tempNode.getNodeName().equalsIgnoreCase("NombreEmisor")) {
                    mensajeHac.setEmisor(tempNode.getTextContent());
                }
                if (tempNode.getNodeName().equalsIgnoreCase("NombreReceptor")) {
                    mensajeHac.setReceptor(tempNode.getTextContent());
                }
                if (tempNode.getNodeName().equalsIgnoreCase("Clave")) {
                    mensajeHac.setClave(tempNode.getTextContent());
                }
                if (tempNode.getNodeName().equalsIgnoreCase("DetalleMensaje")) {
                    mensajeHac.setDetalle(tempNode.getTextContent());
                }
                // The numeric message maps 1, 2 and 3 to their meanings. Other numbers leave the
                // previous meaning in place, and non-numeric text throws NumberFormatException.
                if (tempNode.getNodeName().equalsIgnoreCase("Mensaje")) {
                    mensajeHac.setMensaje(tempNode.getTextContent());
                    Integer value = Integer.valueOf(mensajeHac.getMensaje());
                    if (value == 1) {
                        mensajeHac.setSignificadoMensaje("Aceptado");
                    }
                    if (value == 2) {
                        mensajeHac.setSignificadoMensaje("Parcialmente aceptado");
                    }
                    if (value == 3) {
                        mensajeHac.setSignificadoMensaje("Rechazado");
                    }
                }
                if (tempNode.getNodeName().equalsIgnoreCase("MontoTotalImpuesto")) {
                    mensajeHac.setImpuesto(tempNode.getTextContent());
                }
                if (tempNode.getNodeName().equalsIgnoreCase("TotalFactura")) {
                    mensajeHac.setTotal(tempNode.getTextContent());
                }

                // Recursion happens only below element nodes; getTextContent above already
                // includes all descendant text for matched elements.
                if (tempNode.hasChildNodes()) {
                    printNote(tempNode.getChildNodes());
                }
            }
        }
    }

}
