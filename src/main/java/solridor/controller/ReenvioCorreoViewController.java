/*
 * Dialog that sends an email for one of four item kinds chosen by the funcion string: a
 * comprobante, a proforma, or an accounting or expense summary. onBtnReenviar validates input for
 * the comprobante case and starts the matching AsyncTask. Each task calls its service in
 * doInBackground and stores the service's outcome in the shared correcto field; the shared
 * preExecute and postExecute lock and unlock the form and show the status text. Callers must set
 * funcion, plus idComprobante or resumenContableDto as that kind needs, before the send button is
 * pressed.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;
import com.victorlaerte.asynctask.AsyncTask;

import solridor.model.GlobalApp;
import solridor.model.ResumenContableDto;
import solridor.service.ComprobanteService;
import solridor.service.ProformaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ReenvioCorreoViewController implements Initializable {

    @FXML private TextField txtDestino;
    @FXML private JFXButton btnCancelar;
    @FXML private JFXButton btnEnviar;
    @FXML Text txtRespuesta;

    public boolean modifico = false;
    private String funcion = null;
    public Integer idComprobante;
    private ResumenContableDto resumenContableDto = null;
    /**
     * Carries the service outcome from a task's doInBackground to postExecute, since every task
     * returns true whatever the result.
     */
    Boolean correcto = false;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @Override
    public void initialize(URL url, ResourceBundle rb) { }

    @FXML
    private void onBtnCancelar(ActionEvent event) {
        // Hides the window rather than closing it.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnReenviar(ActionEvent event) {
        // funcion is matched case-insensitively against the ESTADO values; a value matching none
        // of them does nothing.
        if (funcion.equalsIgnoreCase(ESTADO.COMPROBANTE.VALUE())) {
            String textoDestino = txtDestino.getText();
            if (textoDestino == null || textoDestino.trim().isEmpty()) {
                setEstado("Debe ingresar al menos un correo destinatario.", "#e11d48");
                return;
            }
            // For simplified companies text made only of separators, such as ", ;", passes the
            // blank check but parses to no addresses and is rejected here.
            if (GlobalApp.empresa != null
                    && "S".equalsIgnoreCase(GlobalApp.empresa.getEsSimplificado())) {
                java.util.List<String> destinatarios = parseDestinatarios(textoDestino);
                if (destinatarios.isEmpty()) {
                    setEstado("Ingrese al menos un correo válido.", "#e11d48");
                    return;
                }
            }
            mostrarReenvioCorreoHilo();
        } else if (funcion.equalsIgnoreCase(ESTADO.REPORTE.VALUE())) {
            // Report kinds set the destination on the DTO before the task starts, with no address
            // check.
            resumenContableDto.setCorreoDestino(txtDestino.getText());
            mostrarCorreoReporteHilo(resumenContableDto);
        } else if (funcion.equalsIgnoreCase(ESTADO.REPORTE_GASTOS.VALUE())) {
            resumenContableDto.setCorreoDestino(txtDestino.getText());
            mostrarCorreoReporteGastosHilo(resumenContableDto);
        } else if (funcion.equalsIgnoreCase(ESTADO.PROFORMA.VALUE())) {
            mostrarReenvioCorreoProformaHilo();
        }
    }

    public void mostrarReenvioCorreoHilo() {
        // The comprobante task chooses between the simplified list call and the plain text call
        // while it runs.
        SendCorreoCompTask myAsyncTask = new SendCorreoCompTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    public void mostrarCorreoReporteHilo(ResumenContableDto resumenContableDto) {
        SendCorreoResumenContableTask myAsyncTask = new SendCorreoResumenContableTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    public void mostrarCorreoReporteGastosHilo(ResumenContableDto resumenContableDto) {
        SendCorreoResumenGastosTask myAsyncTask = new SendCorreoResumenGastosTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    public void mostrarReenvioCorreoProformaHilo() {
        SendCorreoProformaTask myAsyncTask = new SendCorreoProformaTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    public Integer getIdComprobante() { return idComprobante; }
    public void setIdComprobante(Integer idComprobante) { this.idComprobante = idComprobante; }
    public String getFuncion() { return funcion; }
    public void setFuncion(String funcion) { this.funcion = funcion; }
    public ResumenContableDto getResumenContableDto() { return resumenContableDto; }
    public void setResumenContableDto(ResumenContableDto resumenContableDto) { this.resumenContableDto = resumenContableDto; }

    private class SendCorreoResumenContableTask extends AsyncTask<String, Integer, Boolean> {
        @Override public void onPreExecute() { preExecute(); }
        @Override
        public Boolean doInBackground(String... params) {
            ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            resumenContableDto.setCorreoDestino(txtDestino.getText());
            Respuesta respuesta = service.getEnviarCorreoResumenContable(resumenContableDto);
            // The service's estado decides the message; the returned true is not what postExecute
            // uses.
            correcto = respuesta.getEstado();
            return true;
        }
        @Override public void onPostExecute(Boolean success) { postExecute(); }
        @Override public void progressCallback(Integer... params) { }
    }

    private class SendCorreoCompTask extends AsyncTask<String, Integer, Boolean> {
        @Override public void onPreExecute() { preExecute(); }
        @Override
        public Boolean doInBackground(String... params) {
            ComprobanteService service =
                    (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            Respuesta respuesta;
            // Simplified companies send the parsed list; others pass the raw field text as typed.
            if (GlobalApp.empresa != null
                    && "S".equalsIgnoreCase(GlobalApp.empresa.getEsSimplificado())) {
                java.util.List<String> destinatarios = parseDestinatarios(txtDestino.getText());
                respuesta = service.reenviarCorreoSimplificado(idComprobante, destinatarios);
            } else {
                respuesta = service.getEnviarCorreoComp(idComprobante, txtDestino.getText());
            }
            correcto = respuesta.getEstado();
            return true;
        }
        @Override public void onPostExecute(Boolean success) { postExecute(); }
        @Override public void progressCallback(Integer... params) { }
    }

    /** Separa por comas o ; y descarta vacíos / espacios. */
    private java.util.List<String> parseDestinatarios(String texto) {
        // An empty list is returned for null or blank input, matching the empty result of parsing
        // separators only.
        if (texto == null || texto.trim().isEmpty()) return java.util.Arrays.asList();
        // Splits on either separator and trims each part, so " a ,;b," gives ["a", "b"].
        return java.util.Arrays.stream(texto.split("[,;]"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(java.util.stream.Collectors.toList());
    }

    public class SendCorreoProformaTask extends AsyncTask<String, Integer, Boolean> {
        @Override public void onPreExecute() { preExecute(); }
        @Override
        public Boolean doInBackground(String... params) {
            ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
            // Proformas go through ProformaService with the raw field text, without parsing or
            // simplified handling.
            Respuesta respuesta = service.getEnviarCorreoComp(idComprobante, txtDestino.getText());
            correcto = respuesta.getEstado();
            return true;
        }
        @Override public void onPostExecute(Boolean success) { postExecute(); }
        @Override public void progressCallback(Integer... params) { }
    }

    private class SendCorreoResumenGastosTask extends AsyncTask<String, Integer, Boolean> {
        @Override public void onPreExecute() { preExecute(); }
        @Override
        public Boolean doInBackground(String... params) {
            ComprobanteService service = (ComprobanteService) AppContext.getInstance().get("ComprobanteService");
            // The expense summary is sent with whatever destination the DTO already holds, set in
            // onBtnReenviar.
            Respuesta respuesta = service.getEnviarCorreoResumenGastos(resumenContableDto);
            correcto = respuesta.getEstado();
            return true;
        }
        @Override public void onPostExecute(Boolean success) { postExecute(); }
        @Override public void progressCallback(Integer... params) { }
    }

    private void preExecute() {
        // Disabling the button and field blocks a second send and address edits while a task runs.
        setEstado("Enviando...", "#64748b");
        btnEnviar.setText("Enviando...");
        btnEnviar.setDisable(true);
        txtDestino.setDisable(true);
    }

    private void postExecute() {
        // Reports success or failure from correcto, then re-enables the controls so another send
        // is possible.
        if (correcto) {
            setEstado("Correo enviado exitosamente.", "#15803d");
        } else {
            setEstado("Error al enviar el correo.", "#e11d48");
        }
        btnEnviar.setText("Enviar");
        btnEnviar.setDisable(false);
        txtDestino.setDisable(false);
    }

    private void setEstado(String mensaje, String color) {
        txtRespuesta.setText(mensaje);
        // Color.web reads the hex string passed by each caller.
        txtRespuesta.setFill(javafx.scene.paint.Color.web(color));
    }
}
