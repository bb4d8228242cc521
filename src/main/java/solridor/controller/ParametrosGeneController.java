/*
 * Edits company settings: initialize wires the logo and edit icons, loads the company for
 * GlobalApp.idEmpresa through EmpresaService into the labels and logo, and fills the printer combo
 * with installed print services. Edited values live in the labels and base64Image until
 * obBtnGuardarInfo copies them into the loaded DTO and saves it. The printer button instead writes
 * GlobalApp.printerDefult at once, whether or not the company is saved. The logo travels as Base64
 * text of the image file's bytes, produced by encoder and turned back into a picture by
 * decodeToImage.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.service.EmpresaService;
import solridor.util.AppContext;
import solridor.util.FuncionesGenerales;
import solridor.util.Mensaje;
import solridor.util.Respuesta;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class ParametrosGeneController implements Initializable {

    @FXML
    ImageView imgEditarEmpresa;
    @FXML
    ImageView imgLogo;
    @FXML
    ImageView imgEditarCedula;
    @FXML
    ImageView imgEditarTelefono;
    @FXML
    Label txtNombreEmpresa;
    @FXML
    Label txtPrinter;
    @FXML
    Label txtCedulaEmpresa;
    @FXML
    Label txtTelefonoEmpresa;
    @FXML
    Label txtEstadoEmpresa;
    @FXML
    JFXButton btnRestaurar;
    @FXML
    ComboBox<String> cbxImpresoras;

    final FileChooser fileChooser = new FileChooser();

    /**
     * Logo as Base64 text; taken from the loaded company or from a picked file, and written back
     * on save.
     */
    String base64Image = null;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    String impresoraSeleccionada = null;
    /**
     * The loaded company; stays null if loading fails, and saving mutates this same object.
     */
    EmpresaDto empresaDtoSeleccionada = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        FuncionesGenerales funGenerales = new FuncionesGenerales();
        imgLogo.setOnMouseClicked((event) -> {
            // A path that cannot become a URL is swallowed, leaving the logo unchanged.
            try {
                addTeamImg();
            } catch (MalformedURLException e) { }
        });
        imgEditarEmpresa.setOnMouseClicked(event -> {
            // The label takes whatever the input modal returns; nothing is persisted until the
            // save button is pressed.
            txtNombreEmpresa.setText(funGenerales.MostrarInputModal(txtNombreEmpresa.getText(), "Nomnre de la empresa"));
        });
        imgEditarCedula.setOnMouseClicked(event -> {
            txtCedulaEmpresa.setText(funGenerales.MostrarInputModal(txtCedulaEmpresa.getText(), "Identificación de la empresa"));
        });
        imgEditarTelefono.setOnMouseClicked(event -> {
            txtTelefonoEmpresa.setText(funGenerales.MostrarInputModal(txtTelefonoEmpresa.getText(), "Teléfono"));
        });
        getParametrosEmpresa();
        cbxImpresoras.setItems(FXCollections.observableArrayList(obtenerImpresoras()));

    }

    private List<String> obtenerImpresoras() {
        List<String> list = new ArrayList<>();
        // Passing null flavor and attributes asks for every installed print service; with none,
        // the combo is empty. The list is read once, when the screen opens.
        PrintService printServiceDefault[] = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService printService : printServiceDefault) {
            list.add(printService.getName());
        }
        return list;
    }

    public void Iniciar() {

    }

    @FXML
    private void OnBtnRestaurar(ActionEvent event) {

    }

    @FXML
    private void obBtnSetPrinter(ActionEvent event) {
        // With nothing selected the value is null, and null is then stored globally and shown.
        this.impresoraSeleccionada = cbxImpresoras.getSelectionModel().getSelectedItem();
        GlobalApp.printerDefult = this.impresoraSeleccionada;
        // txtPrinter is what obBtnGuardarInfo persists, so the choice reaches the company record
        // only after saving.
        txtPrinter.setText(this.impresoraSeleccionada);
    }

    private void addTeamImg() throws MalformedURLException {
        // A null owner opens the chooser without attaching it to any window.
        Window primaryStage = null;
        File file = fileChooser.showOpenDialog(primaryStage);
        if (file != null) {
            String thumbURL = file.toURI().toURL().toString();
            Image img = new Image(thumbURL);
            imgLogo.setImage(img);
            // The preview comes from the URL while the stored text is read from disk separately;
            // if that read fails, encoder gives an empty string and the preview still shows the
            // image.
            base64Image = encoder(file.getAbsolutePath());
        }
    }

    /**
     * Reads the whole file into a buffer sized by file.length() and Base64-encodes it; for
     * example, a 3-byte file yields 4 characters. Missing or unreadable files print a message and
     * return an empty string.
     */
    public static String encoder(String imagePath) {
        String base64Image = "";
        File file = new File(imagePath);
        try (FileInputStream imageInFile = new FileInputStream(file)) {
            // Reading a Image file from file system
            byte imageData[] = new byte[(int) file.length()];
            imageInFile.read(imageData);
            base64Image = Base64.getEncoder().encodeToString(imageData);
        } catch (FileNotFoundException e) {
            System.out.println("Image not found" + e);
        } catch (IOException ioe) {
            System.out.println("Exception while reading the Image " + ioe);
        }
        return base64Image;
    }

    private void getParametrosEmpresa() {
        EmpresaService empresaService = (EmpresaService) AppContext.getInstance().get("EmpresaService");
        Respuesta respuesta = empresaService.getEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            this.empresaDtoSeleccionada = (EmpresaDto) respuesta.getResultado("Empresa");
            txtNombreEmpresa.setText(this.empresaDtoSeleccionada.getNombre());
            txtTelefonoEmpresa.setText(this.empresaDtoSeleccionada.getTelefono());
            txtCedulaEmpresa.setText(this.empresaDtoSeleccionada.getIdentificacion());
            txtPrinter.setText(this.empresaDtoSeleccionada.getImpresoraService());
            // Kept so that a save without picking a new logo writes the existing one back.
            this.base64Image = this.empresaDtoSeleccionada.getImgaeBase64();
            if (empresaDtoSeleccionada.getImgaeBase64() != null) {
                // Any exception while decoding, such as malformed Base64, is ignored and the logo
                // keeps its FXML image.
                try {
                    imgLogo.setImage(decodeToImage(base64Image));
                } catch (Exception e) {
                }
            }
        } else {
            // The button may not be in a scene yet while initialize runs, so the error modal may
            // get no owner.
            Stage stage = btnRestaurar.getScene() != null ? (Stage) btnRestaurar.getScene().getWindow() : null;
            Mensaje.getInstance().showModal(Alert.AlertType.ERROR, "Cargar Empleado", stage, respuesta.getMensaje());
        }
    }

    /**
     * Converts Base64 text to bytes, then to a BufferedImage via ImageIO, then to a JavaFX image.
     * Only an IOException yields null; a Base64 decoding error propagates to the caller.
     */
    public static WritableImage decodeToImage(String imageString) {
        BufferedImage image = null;
        byte[] imageByte;
        try {
            imageByte = Base64.getDecoder().decode(imageString);
            try (ByteArrayInputStream bis = new ByteArrayInputStream(imageByte)) {
                image = ImageIO.read(bis);
            }
        } catch (IOException e) {
            return null;
        }
        return SwingFXUtils.toFXImage(image, null);
    }

    @FXML
    private void obBtnGuardarInfo(ActionEvent event) {

        // Not a copy: the loaded DTO is changed even when the save fails.
        EmpresaDto empresa = this.empresaDtoSeleccionada;
        empresa.setNombre(txtNombreEmpresa.getText());
        empresa.setIdentificacion(txtCedulaEmpresa.getText());
        empresa.setTelefono(txtTelefonoEmpresa.getText());
        empresa.setImgaeBase64(this.base64Image);
        empresa.setImpresoraService(txtPrinter.getText());

        EmpresaService empresaService = (EmpresaService) AppContext.getInstance().get("EmpresaService");
        Respuesta respuesta = empresaService.saveEmpresa(empresa);
        if (respuesta.getEstado()) {
            // The global company is replaced only after a successful save.
            GlobalApp.empresa = empresa;
            funcionesGenerales.MostrarModalInfo("La información de la empresa se actualizó correctamente.");
        } else {
            funcionesGenerales.MostrarModalInfo("Ocurrió un error actualizando la información de la empresa.");
        }

    }

}
