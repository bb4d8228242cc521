/*
 * Runs one background job on a notification card and then shows its outcome on that card. The job
 * is saving and sending a voucher, saving a purchase, proforma or reception, or emailing
 * documents. A caller hands the card its data through the setters, then calls one of the enviar or
 * reenviar methods, and each of those starts an AsyncTask subclass. Each task labels the card in
 * onPreExecute, calls a service fetched from AppContext in doInBackground, and stores the outcome
 * in the shared mensaje and correcto fields. onPostExecute then displays that outcome and sets
 * envioTerminado, which lets the auto-close task started in initialize remove the card.
 */
package solridor.controller;

import com.victorlaerte.asynctask.AsyncTask;

import solridor.model.ComprobanteCompraDto;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.ComprobanteProformaDto;
import solridor.model.ComprobanteRecepcionDto;
import solridor.model.GlobalApp;
import solridor.model.ResumenContableDto;
import solridor.service.ComprobanteCompraService;
import solridor.service.ComprobanteRecepcionService;
import solridor.service.ComprobanteService;
import solridor.service.ProformaService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * One instance belongs to one card, so its fields are shared between the auto-close task and
 * whichever send task that card runs.
 */
public class WaitingViewController implements Initializable {
    /**
     * The visibility of imgProcesando drives the spinner through the binding made in initialize;
     * imgResultado holds the ok or error icon once a task finishes.
     */
    @FXML
    ImageView imgProcesando, imgResultado;
    @FXML
    ProgressIndicator prgEnviando;
    @FXML
    Text txtEstado;
    @FXML
    Label lblTipo, lblFecha, lblCliente;
    /**
     * Not injected from FXML but supplied through setTxtRespuesta; the reception and email tasks
     * write to it in onPostExecute, so it has to be set before those tasks finish.
     */
    Text txtRespuesta;

    /**
     * Each task reads only the DTO of its own kind: the electronic, simplified and
     * internal-register tasks all use comprobanteElectronicoDto, the purchase, proforma and
     * reception tasks their own field.
     */
    ComprobanteElectronicoDto comprobanteElectronicoDto;
    ComprobanteCompraDto comprobanteCompraDto;
    ComprobanteProformaDto comprobanteProformaDto;
    ComprobanteRecepcionDto comprobanteRecepcionDto;

    /**
     * mensaje and correcto carry the outcome from doInBackground to onPostExecute; every task
     * returns true from doInBackground, so these fields, not the Boolean result, decide what the
     * card shows.
     */
    String mensaje = null;
    Boolean correcto = false;
    AnchorPane anchorPane;

    /**
     * idComprobanteDto and correoDestino feed only the two resend-email tasks; resumenContableDto
     * feeds only the two summary-email tasks.
     */
    Integer idComprobanteDto;
    ResumenContableDto resumenContableDto;
    String correoDestino;
    /**
     * Selects the label in the electronic and purchase tasks; it must be non-null before those
     * start, because equalsIgnoreCase is called on it.
     */
    String tipo;
    /**
     * Selects the label in the reception task and, for the same reason as tipo, must be set before
     * that task starts.
     */
    String codigoMensaje = null;
    /**
     * Compared as copies == 2 after unboxing, so a null value throws inside the printing tasks.
     * With 1 the electronic and proforma tasks print once and the simplified task prints nothing;
     * with 2 they print twice and once.
     */
    Integer copies = 1;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
    /**
     * Volatile because a send task's onPostExecute writes it while the auto-close task polls it
     * from its own worker thread; without it that loop might not see the change and would wait out
     * the full timeout.
     */
    private volatile boolean envioTerminado;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The binding makes the spinner follow imgProcesando, so tasks only toggle that image;
        // because the property is bound, calling setVisible on prgEnviando directly would throw.
        if (prgEnviando != null && imgProcesando != null) {
            prgEnviando.visibleProperty().bind((ObservableValue) imgProcesando.visibleProperty());
        }
        AsynckAutoClose asynckAutoClose = new AsynckAutoClose();
        asynckAutoClose.setDaemon(false);
        asynckAutoClose.execute();
    }

    /**
     * Callable from any thread: JavaFX nodes may only be changed on the FX application thread, so
     * calls from elsewhere are posted with Platform.runLater. Null text or an uninjected txtEstado
     * is ignored.
     */
    private void setEstado(final String texto) {
        if (txtEstado == null || texto == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            txtEstado.setText(texto);
        } else {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    txtEstado.setText(texto);
                }
            });
        }
    }

    /**
     * Inicia la narración de estado en un hilo aparte y devuelve el flag para
     * detenerlo. stop.set(true) hace que deje de cambiar el texto.
     */
    private AtomicBoolean iniciarNarracion(final boolean hacienda) {
        // The caller keeps this flag and sets it in a finally block once its service call returns;
        // the thread checks it between stages.
        final AtomicBoolean stop = new AtomicBoolean(false);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stage timing: the first text appears at once, the second after about 0.7 s
                    // and the third after about 1.9 s in total; a save that returns sooner skips
                    // the later texts.
                    setEstado("Armando comprobante...");
                    esperarEtapa(stop, 700);
                    // Rechecking after each wait keeps a late stage text from replacing the final
                    // message that onPostExecute writes into txtEstado.
                    if (stop.get()) return;
                    setEstado("Guardando...");
                    esperarEtapa(stop, 1200);
                    if (stop.get()) return;
                    // The flag only changes the wording of the last stage.
                    if (hacienda) {
                        setEstado("Enviando a Hacienda...");
                    } else {
                        setEstado("Enviando...");
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt status so the thread ends with it still visible.
                    Thread.currentThread().interrupt();
                }
            }
        }, "factux-envio-estado");
        // Daemon so a narration thread still sleeping never keeps the application from exiting.
        t.setDaemon(true);
        t.start();
        return stop;
    }

    /**
     * Sleeps in 80 ms steps rather than once for the whole time, so a stop request is noticed
     * within about 80 ms. For 700 ms it sleeps 9 times and returns near 720 ms, because the
     * deadline is only checked between sleeps.
     */
    private void esperarEtapa(AtomicBoolean stop, long ms) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        while (!stop.get() && System.currentTimeMillis() < fin) {
            Thread.sleep(80);
        }
    }

    /**
     * tipo, copies and comprobanteElectronicoDto must be set before this is called, since the task
     * reads them when it runs.
     */
    public void enviarComprobanteElectronico(){
        SendCompElectronicoTask myAsyncTask = new SendCompElectronicoTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();

    }

    /**
     * Uses comprobanteElectronicoDto like the electronic task, but the task neither prints nor
     * reads tipo.
     */
    public void enviarRegistroInterno(){
        SendCompRegistroInternoTask myAsyncTask = new SendCompRegistroInternoTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    /**
     * Reads comprobanteElectronicoDto and copies; the label is fixed rather than taken from tipo.
     */
    public void enviarFacturaSimplificada(){
        SendCompSimplificadoTask myAsyncTask = new SendCompSimplificadoTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    /**
     * Needs tipo and comprobanteCompraDto set first.
     */
    public void enviarComprobanteCompra(){
        SendCompCompraTask myAsyncTask = new SendCompCompraTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    /**
     * Needs comprobanteProformaDto and copies set first.
     */
    public void enviarComprobanteProforma(){
        SendCompProformaTask myAsyncTask = new SendCompProformaTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    /**
     * Needs codigoMensaje, comprobanteRecepcionDto and txtRespuesta set first.
     */
    public void enviarComprobanteRecepcion(){
        SendCompRecepcionTask myAsyncTask = new SendCompRecepcionTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    /**
     * Needs idComprobanteDto, correoDestino and txtRespuesta set first.
     */
    public void reeenviarCorreoComprobante(){
        EnviarCorreoCompTask myAsyncTask = new EnviarCorreoCompTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    public void reeenviarCorreoProforma(){
        EnviarCorreoProformaTask myAsyncTask = new EnviarCorreoProformaTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    /**
     * Needs resumenContableDto and txtRespuesta set first; the expenses variant below has the same
     * needs.
     */
    public void enviarCorreoResumenContable(){
        EnviarCorreoResumenContableTask myAsyncTask = new EnviarCorreoResumenContableTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    public void enviarCorreoResumenGastos(){
        EnviarCorreoResumenGastosTask myAsyncTask = new EnviarCorreoResumenGastosTask();
        myAsyncTask.setDaemon(false);
        myAsyncTask.execute();
    }

    /**
     * Stores the DTO, then fills the date and client labels from its emission date and receiver.
     * Any exception, such as a missing receiver or labels not yet injected, is swallowed: the DTO
     * stays stored and any label not yet filled keeps its text.
     */
    public void setComprobanteElectronicoDto(ComprobanteElectronicoDto comprobanteElectronicoDto) {
        this.comprobanteElectronicoDto = comprobanteElectronicoDto;
        try {
            lblFecha.setText(FuncionesGenerales.getDateFormatedSort(comprobanteElectronicoDto.getFechaEmision()));
            lblCliente.setText(comprobanteElectronicoDto.getReceptor().getNombre());
        }catch (Exception ex){

        }
    }

    /**
     * For a purchase the client label shows the issuer's name instead of a receiver's.
     */
    public void setComprobanteCompraDto(ComprobanteCompraDto comprobanteCompraDto) {
        this.comprobanteCompraDto = comprobanteCompraDto;
        try {
            lblFecha.setText(FuncionesGenerales.getDateFormatedSort(comprobanteCompraDto.getFechaEmision()));
            lblCliente.setText(comprobanteCompraDto.getEmisor().getNombre());
        }catch (Exception ex){

        }
    }

    public void setComprobanteProformaDto(ComprobanteProformaDto comprobanteProformaDto) {
        this.comprobanteProformaDto = comprobanteProformaDto;
        try {
            lblFecha.setText(FuncionesGenerales.getDateFormatedSort(comprobanteProformaDto.getFechaEmision()));
            lblCliente.setText(comprobanteProformaDto.getReceptor().getNombre());
        }catch (Exception ex){

        }
    }

    /**
     * The date label shows the current time rather than a date read from the DTO.
     */
    public void setComprobanteRecepcionDto(ComprobanteRecepcionDto comprobanteRecepcionDto) {
        this.comprobanteRecepcionDto = comprobanteRecepcionDto;
        try {
            lblFecha.setText(FuncionesGenerales.getDateFormatedSort(LocalDateTime.now()));
            lblCliente.setText(comprobanteRecepcionDto.getNombreEmisor());
        }catch (Exception ex){

        }
    }

    public void setAnchorPane(AnchorPane anchorPane) {
        this.anchorPane = anchorPane;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * Writes straight to the label, so the FXML must already be loaded; unlike the DTO setters, a
     * failure here is not caught.
     */
    public void setLblFecha(String lblFecha) {
        this.lblFecha.setText(lblFecha);
    }

    public void setLblCliente(String lblCliente) {
        this.lblCliente.setText(lblCliente);
    }

    public void setCodigoMensaje(String codigoMensaje) {
        this.codigoMensaje = codigoMensaje;
    }

    /**
     * Saves a simplified invoice and prints it only when a second copy is requested.
     */
    private class SendCompSimplificadoTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        public void onPreExecute() {
            lblTipo.setText("Factura simplificada");
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }

        @Override
        public Boolean doInBackground(String... params) {
            // Narration runs beside the service call and is stopped in finally, so it halts even
            // when the service throws.
            AtomicBoolean stopNarracion = iniciarNarracion(true);
            try {
                ComprobanteService service = (ComprobanteService)AppContext.getInstance().get("ComprobanteService");
                Respuesta respuesta = service.saveSimplificado(comprobanteElectronicoDto);
                if (respuesta.getEstado()) {
                    mensaje = "Factura registrada!";
                    correcto = true;
                    // With copies 1 nothing is printed; with 2 one print is made. Print errors are
                    // caught, so the saved result already recorded still reaches the card.
                    if(copies == 2){
                        JasperPrint reporte = (JasperPrint)respuesta.getResultado(ESTADO.OK.VALUE());
                        try {
                            funcionesGenerales.printInvoice(reporte);
                        }catch (Exception ex){

                        }
                    }
                }else{
                    mensaje = "Error registrando factura!";
                    correcto = false;
                }
                // The outcome travels through mensaje and correcto, not this return value.
                return true;
            } finally {
                stopNarracion.set(true);
            }
        }
        @Override
        public void onPostExecute(final Boolean success) {
            // Updates nodes directly rather than through setEstado, which relies on AsyncTask
            // running onPostExecute on the FX application thread.
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            // Signals the auto-close task, which removes the card about 5 s after it notices this
            // flag.
            envioTerminado = true;
        }

        @Override
        public void progressCallback(Integer... params) { }
    }

    /**
     * Same flow as the simplified task but without printing, and its narration ends with the plain
     * sending text.
     */
    private class SendCompRegistroInternoTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        public void onPreExecute() {
            lblTipo.setText("Registro Interno");
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }

        @Override
        public Boolean doInBackground(String... params) {
            AtomicBoolean stopNarracion = iniciarNarracion(false);
            try {
                ComprobanteService service = (ComprobanteService)AppContext.getInstance().get("ComprobanteService");
                Respuesta respuesta = service.saveRegistroInterno(comprobanteElectronicoDto);
                if (respuesta.getEstado()) {
                    mensaje = "Registo guardado!";
                    correcto = true;
                }else{
                    mensaje = "Error con el Registro!";
                    correcto = false;
                }
                return true;
            } finally {
                stopNarracion.set(true);
            }
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }

        @Override
        public void progressCallback(Integer... params) { }
    }

    /**
     * Saves and sends an electronic voucher, then prints the report returned by the service.
     */
    private class SendCompElectronicoTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        public void onPreExecute() {
            // Codes other than 01 to 04 leave lblTipo with the text it already had.
            if(tipo.equalsIgnoreCase("01")){
                lblTipo.setText("Factura electrónica");
            }

            if(tipo.equalsIgnoreCase("02")){
                lblTipo.setText("Nota débito electrónica");
            }

            if(tipo.equalsIgnoreCase("03")){
                lblTipo.setText("Nota crédito electrónica");
            }

            if(tipo.equalsIgnoreCase("04")){
                lblTipo.setText("Tiquete electrónico");
            }

            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }

        @Override
        public Boolean doInBackground(String... params) {
            AtomicBoolean stopNarracion = iniciarNarracion(true);
            try {
                ComprobanteService service = (ComprobanteService)AppContext.getInstance().get("ComprobanteService");
                Respuesta respuesta = service.saveComprobante(comprobanteElectronicoDto);
                if (respuesta.getEstado()) {
                    mensaje = "Enviado a Hacienda";
                    correcto = true;
                    // The report is taken from the response under the OK key, printed once, and
                    // printed again when copies is 2; print errors do not change the recorded
                    // success.
                    JasperPrint reporte = (JasperPrint)respuesta.getResultado(ESTADO.OK.VALUE());
                    try {
                        funcionesGenerales.printInvoice(reporte);
                        if(copies == 2) {
                            funcionesGenerales.printInvoice(reporte);
                        }
                    }catch (Exception ex){

                    }
                }else{
                    mensaje = "Comprobante No enviado!";
                    correcto = false;
                }
                return true;
            } finally {
                stopNarracion.set(true);
            }
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }

        @Override
        public void progressCallback(Integer... params) { }
    }

    /**
     * Saves a proforma; unlike the other save tasks it prints whatever the save result was.
     */
    private class SendCompProformaTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        public void onPreExecute() {
            lblTipo.setText("Factura proforma");
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }

        @Override
        public Boolean doInBackground(String... params) {
            AtomicBoolean stopNarracion = iniciarNarracion(false);
            try {
                ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
                Respuesta respuesta = service.saveComprobante(comprobanteProformaDto);
                if (respuesta.getEstado()) {
                    mensaje = "Enviado correctamente";
                    correcto = true;
                } else {
                    mensaje = "Finalizado incorrectamente";
                    correcto = false;
                }

                // Only the print calls sit inside the inner try; the cast to JasperPrint runs
                // before it, outside that try.
                JasperPrint reporte = (JasperPrint)respuesta.getResultado(ESTADO.OK.VALUE());
                try {
                    funcionesGenerales.printInvoice(reporte);
                    if(copies == 2) {
                        funcionesGenerales.printInvoice(reporte);
                    }
                }catch (Exception ex){

                }
                return true;
            } finally {
                stopNarracion.set(true);
            }
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                // The proforma card uses its own icon files rather than ok_not and error_not.
                imgResultado.setImage(funcionesGenerales.obtenerImagen("okIcon.png"));
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("cloudErrorIcon.png"));
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }

        @Override
        public void progressCallback(Integer... params) { }
    }

    /**
     * Saves a reception confirmation and explains the result in txtRespuesta.
     */
    private class SendCompRecepcionTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        public void onPreExecute() {
            // Values 1, 2 and 3 select the label; any other value leaves it unchanged.
            if(codigoMensaje.equalsIgnoreCase("1")){
                lblTipo.setText("Confirmación de aceptado");
            }

            if(codigoMensaje.equalsIgnoreCase("2")){
                lblTipo.setText("Confirmación de aceptado parcial");
            }

            if(codigoMensaje.equalsIgnoreCase("3")){
                lblTipo.setText("Confirmación de rechazo");
            }
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }
        @Override
        public Boolean doInBackground(String... params) {
            AtomicBoolean stopNarracion = iniciarNarracion(true);
            try {
                ComprobanteRecepcionService service = (ComprobanteRecepcionService)AppContext.getInstance().get("ComprobanteRecepcionService");
                Respuesta respuesta = service.saveComprobanteRecepcion(comprobanteRecepcionDto);
                if (respuesta.getEstado()) {
                    mensaje = "Enviado correctamente";
                    correcto = true;
                } else {
                    mensaje = "Finalizado incorrectamente";
                    correcto = false;
                }
                return true;
            } finally {
                stopNarracion.set(true);
            }
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
                // This text and the error text below need txtRespuesta to have been set through
                // setTxtRespuesta.
                txtRespuesta.setText("El comprobante fue enviado al Ministerio de Hacienda correctamente, favor verificar la respuesta en el módulo de confirmaciones realizadas.");
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
                txtRespuesta.setText("El comprobante no pudo ser enviado al Ministerio de Hacienda, favor verifica los datos del archivo y contacte al emisor.");
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }
        @Override
        public void progressCallback(Integer... params) { }
    }

    public void setTxtRespuesta(javafx.scene.text.Text txtRespuesta) {
        this.txtRespuesta = txtRespuesta;
    }

    /**
     * Lets the user close the card early; when the auto-close task later removes the same pane it
     * is no longer in the list, so that remove changes nothing.
     */
    @FXML
    private void onBtnEliminarNot(ActionEvent event) {
        GlobalApp.vBoxNotificaciones.getChildren().remove(anchorPane);
        FuncionesGenerales.procesaVBoxNotificaciones();
    }

    /**
     * Removes the card once a task has finished, or after a fixed timeout if none finishes.
     */
    private class AsynckAutoClose extends AsyncTask<String, Integer, Boolean> {
        @Override
        public void onPreExecute() {}
        @Override
        public Boolean doInBackground(String... params) {
            try {
                long inicio = System.currentTimeMillis();
                // Polls every 250 ms for up to 120000 ms until a task sets envioTerminado, then
                // waits 5 s more so the result stays readable; at most about 125 s pass before
                // removal.
                while (!envioTerminado && System.currentTimeMillis() - inicio < 120000) {
                    Thread.sleep(250);
                }
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                // An interrupt skips the rest of the wait and is logged; doInBackground still
                // returns true, so the card is removed.
                Logger.getLogger(NotificacionViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
            return true;
        }
        @Override
        public void onPostExecute(final Boolean success) {
            // anchorPane must have been given through setAnchorPane; otherwise no matching child
            // exists and nothing is removed.
            GlobalApp.vBoxNotificaciones.getChildren().remove(anchorPane);
            FuncionesGenerales.procesaVBoxNotificaciones();
        }
        @Override
        public void progressCallback(Integer... params) { }
    }

    public Integer getIdComprobanteDto() {
        return idComprobanteDto;
    }

    public void setIdComprobanteDto(Integer idComprobanteDto) {
        this.idComprobanteDto = idComprobanteDto;
    }

    public String getCorreoDestino() {
        return correoDestino;
    }

    public void setCorreoDestino(String correoDestino) {
        this.correoDestino = correoDestino;
    }

    public Integer getCopies() {
        return copies;
    }

    /**
     * Read by the printing tasks when they run, so changing it after a send method is called can
     * still affect that send.
     */
    public void setCopies(Integer copies) {
        this.copies = copies;
    }

    /**
     * Resends a stored voucher's documents to correoDestino; no narration runs, so txtEstado keeps
     * its earlier text until the result arrives.
     */
    private class EnviarCorreoCompTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Held per task instance rather than on the controller, and filled in doInBackground for
         * onPostExecute.
         */
        String msj = null;
        @Override
        public void onPreExecute() {
            lblTipo.setText("Reenvío de documentos");
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }
        @Override
        public Boolean doInBackground(String... params) {
            ComprobanteService service = (ComprobanteService)AppContext.getInstance().get("ComprobanteService");
            Respuesta respuesta = service.getEnviarCorreoComp(getIdComprobanteDto(), getCorreoDestino());
            // The OK-keyed result is read as a String and shown in txtRespuesta on both success
            // and failure.
            msj = (String)respuesta.getResultado(ESTADO.OK.VALUE());
            if (respuesta.getEstado()) {
                mensaje = "Enviado correctamente";
                correcto = true;
            } else {
                mensaje = "Finalizado incorrectamente";
                correcto = false;
            }
            return true;
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
                txtRespuesta.setText(msj);
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
                txtRespuesta.setText(msj);
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }
        @Override
        public void progressCallback(Integer... params) { }
    }

    /**
     * Same flow as the voucher resend, but through ProformaService.
     */
    public class EnviarCorreoProformaTask extends AsyncTask<String, Integer, Boolean> {
        String msj = null;
        @Override
        public void onPreExecute() {
            lblTipo.setText("Reenvío de proforma");
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }
        @Override
        public Boolean doInBackground(String... params) {
            ProformaService service = (ProformaService) AppContext.getInstance().get("ProformaService");
            Respuesta respuesta = service.getEnviarCorreoComp(getIdComprobanteDto(), getCorreoDestino());
            msj = (String)respuesta.getResultado(ESTADO.OK.VALUE());
            if (respuesta.getEstado()) {
                mensaje = "Enviado correctamente";
                correcto = true;
            } else {
                mensaje = "Finalizado incorrectamente";
                correcto = false;
            }
            return true;
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
                txtRespuesta.setText(msj);
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
                txtRespuesta.setText(msj);
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }
        @Override
        public void progressCallback(Integer... params) {}
    }

    /**
     * Emails the accounting summary built from resumenContableDto; the service's message is shown
     * whichever way the call went.
     */
    public class EnviarCorreoResumenContableTask extends AsyncTask<String, Integer, Boolean> {
        String msj = null;
        @Override
        public void onPreExecute() {
            lblTipo.setText("Envío de documentos contables");
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }
        @Override
        public Boolean doInBackground(String... params) {
            ComprobanteService service = (ComprobanteService)AppContext.getInstance().get("ComprobanteService");
            Respuesta respuesta = service.getEnviarCorreoResumenContable(resumenContableDto);
            msj = (String)respuesta.getResultado(ESTADO.OK.VALUE());
            if (respuesta.getEstado()) {
                mensaje = "Enviado correctamente";
                correcto = true;
            } else {
                mensaje = "Finalizado incorrectamente";
                correcto = false;
            }
            return true;
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
                txtRespuesta.setText(msj);
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
                txtRespuesta.setText(msj);
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }
        @Override
        public void progressCallback(Integer... params) { }
    }

    /**
     * Same flow as the accounting-summary task, but the service sends the expenses summary.
     */
    private class EnviarCorreoResumenGastosTask extends AsyncTask<String, Integer, Boolean> {
        String msj = null;
        @Override
        public void onPreExecute() {
            lblTipo.setText("Envío de gastos");
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }
        @Override
        public Boolean doInBackground(String... params) {
            ComprobanteService service = (ComprobanteService)AppContext.getInstance().get("ComprobanteService");
            Respuesta respuesta = service.getEnviarCorreoResumenGastos(resumenContableDto);
            msj = (String)respuesta.getResultado(ESTADO.OK.VALUE());
            if (respuesta.getEstado()) {
                mensaje = "Enviado correctamente";
                correcto = true;
            } else {
                mensaje = "Finalizado incorrectamente";
                correcto = false;
            }
            return true;
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
                txtRespuesta.setText(msj);
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
                txtRespuesta.setText(msj);
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }
        @Override
        public void progressCallback(Integer... params) { }
    }

    public ResumenContableDto getResumenContableDto() {
        return resumenContableDto;
    }

    public void setResumenContableDto(ResumenContableDto resumenContableDto) {
        this.resumenContableDto = resumenContableDto;
    }

    /**
     * Saves a purchase voucher; unlike the electronic task, nothing is printed.
     */
    private class SendCompCompraTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        public void onPreExecute() {
            // Only code 08 sets a label; any other value leaves lblTipo as loaded.
            if(tipo.equalsIgnoreCase("08")){
                lblTipo.setText("Factura Compra");
            }
            imgResultado.setVisible(false);
            imgProcesando.setVisible(true);
        }

        @Override
        public Boolean doInBackground(String... params) {
            AtomicBoolean stopNarracion = iniciarNarracion(true);
            try {
                ComprobanteCompraService service = (ComprobanteCompraService)AppContext.getInstance().get("ComprobanteCompraService");
                Respuesta respuesta = service.saveComprobante(comprobanteCompraDto);
                if (respuesta.getEstado()) {
                    mensaje = "Enviado correctamente";
                    correcto = true;
                }else{
                    mensaje = "Finalizado incorrectamente.";
                    correcto = false;
                }
                return true;
            } finally {
                stopNarracion.set(true);
            }
        }
        @Override
        public void onPostExecute(final Boolean success) {
            txtEstado.setText(mensaje);
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            if(correcto){
                imgResultado.setImage(funcionesGenerales.obtenerImagen("ok_not.png"));
            }else{
                imgResultado.setImage(funcionesGenerales.obtenerImagen("error_not.png"));
            }
            imgResultado.setVisible(true);
            imgProcesando.setVisible(false);
            envioTerminado = true;
        }

        @Override
        public void progressCallback(Integer... params) { }
    }
}
