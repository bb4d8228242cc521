/*
 * JavaFX controller for a dialog that captures the customer (receptor) of an invoice. Typing an
 * identification starts two parallel lookups, one in the receptor service and one in the customer
 * service, and the controller fills name, email and economic activity from whichever answers. If
 * neither answers, it switches to manual entry. The fields validando, idReceptor,
 * tipoIdentificacion and selectedCustomer carry state between a lookup and the later save. On
 * save, the form is checked and copied into the public receptorDto, and when desdeFacturacion is
 * set, guardo turns true and the window hides so the caller can read the result.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.Customer;
import solridor.model.CustomerActivity;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.IdentificacionDto;
import solridor.model.NotificacionType;
import solridor.model.ReceptorDto;
import solridor.service.CustomerService;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;
import solridor.util.VALIDACION;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ClienteViewController implements Initializable {

    @FXML
    private JFXButton btnCancelar;

    @FXML
    private JFXButton btnValidar;

    @FXML
    private JFXButton btnGuardar;

    @FXML
    private TextField txtIdentificacion;

    @FXML
    private TextField txtNombre;

    @FXML
    private TextField txtCorreo;

    @FXML
    ComboBox<CustomerActivity> cbxActividades;

    @FXML
    private TextField txtActividad;

    @FXML
    private Text txtCorreoRequerido;

    @FXML
    private Label lblEstadoValidacion;

    @FXML
    private JFXButton btnReintentarValidacion;

    @FXML
    private Label lblNoActividades;

    ObservableList<IdentificacionDto> tipoIdentificacionesLista;

    /**
     * Result object that guardarReceptor fills; the caller reads it after the window hides,
     * together with guardo.
     */
    public ReceptorDto receptorDto = new ReceptorDto();
    /**
     * Id of an already stored receptor, set by setReceptor, the search dialog or a receptor
     * lookup; null is saved as id 0.
     */
    public Integer idReceptor;
    /**
     * When false, guardarReceptor still fills receptorDto but neither sets guardo nor closes the
     * window.
     */
    public boolean desdeFacturacion = true;
    public Integer idEmisor = null;
    public boolean guardo = false;

    private Customer selectedCustomer = null;
    /**
     * Identification type code copied into receptorDto on save; it comes from whichever lookup
     * last succeeded and stays as it was when nothing is found.
     */
    private String tipoIdentificacion = null;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * Remembered so the retry button repeats the last search even if the field was edited since.
     */
    private String ultimaIdentificacionBuscada = "";
    /**
     * Guard against overlapping searches; set in buscarConReintentos and cleared only inside the
     * completion callback of getReceptorCedula.
     */
    private boolean validando = false;
    /**
     * Applies only to the customer-service lookups; the receptor lookup has no time limit.
     */
    private static final long CUSTOMER_TIMEOUT_SECONDS = 3;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        FuncionesGenerales.setValidationTextField(txtIdentificacion, VALIDACION.IDENTIFICACION);
        // Pressing Enter in the identification field starts the same search as the validate
        // button.
        txtIdentificacion.setOnAction(e -> onBtnBuscarIdentificacion());

        // Deferred so the focus request runs after the scene is laid out and shown.
        Platform.runLater(() -> {
            if (txtIdentificacion != null) {
                txtIdentificacion.requestFocus();
            }
        });
        // Activity code: digits only, at most 6
        txtActividad.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.isEmpty()) {
                if (!newValue.matches("\\d*")) {
                    txtActividad.setText(oldValue);
                }
                // Checked after the digit check, so a pasted "1234567" becomes "123456"; that
                // setText fires the listener again with six characters and stops there.
                if (newValue.length() > 6) {
                    txtActividad.setText(newValue.substring(0, 6));
                }
            }
        });
    }

    @FXML
    private void OnBtnCancelar() {
        // Hides without touching guardo, so a caller that checks it sees false.
        Stage stage = (Stage) btnCancelar.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void OnBtnGuardar() {
        guardarReceptor();
    }

    @FXML
    private void onBtnBuscarIdentificacion() {
        // An empty field only raises an info notification and no lookup starts.
        if (!txtIdentificacion.getText().isEmpty()) {
            buscarConReintentos(txtIdentificacion.getText());
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.INFO,
                    "Debe de ingresar un número de identificación.");
        }
    }

    @FXML
    private void onBtnReintentarValidacion() {
        // Uses the stored last identification rather than the current text of the field.
        if (!ultimaIdentificacionBuscada.isEmpty()) {
            buscarConReintentos(ultimaIdentificacionBuscada);
        } else {
            actualizarEstadoValidacion("No hay búsqueda previa para reintentar.", false);
        }
    }

    @FXML
    private void onBtnFiltrar() {
        // Opens the customer search dialog, hands it the emitter id, and reads its selection flag
        // once showView returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/BusquedaClienteView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        BusquedaClienteViewController busquedaClienteViewController = fxmlLoader.getController();
        busquedaClienteViewController.setIdEmisor(idEmisor);
        FuncionesGenerales.showView(root);
        if (busquedaClienteViewController.selecciono) {
            ReceptorDto receptorSeleccionado = busquedaClienteViewController.getReceptorSeleccionado();
            idReceptor = receptorSeleccionado.getId();

            if (receptorSeleccionado.getTipoIdentificacion() != null) {
                // If the chosen receptor has a type, two async lookups by number follow; both
                // swallow errors and may later overwrite the name set synchronously below.
                FuncionesGenerales.fetchCustomerAsync(receptorSeleccionado.getNumeroIdentificacion())
                        .thenAccept(customerOpt -> customerOpt.ifPresent(customer -> Platform.runLater(() -> {
                            txtNombre.setText(customer.getNombre());
                            txtIdentificacion.setText(receptorSeleccionado.getNumeroIdentificacion());
                        })))
                        .exceptionally(ex -> {
                            return null;
                        });
                CustomerService customerService = (CustomerService) AppContext.getInstance().get("CustomerService");
                // This second lookup also records selectedCustomer and tipoIdentificacion, which
                // the first one does not.
                CompletableFuture<Respuesta> futureCustomer = CompletableFuture.supplyAsync(() -> customerService.getCustomer(receptorSeleccionado.getNumeroIdentificacion()));
                CompletableFuture.allOf(futureCustomer)
                        .thenRun(() -> {
                            try {
                                Respuesta respuestaCustomer = futureCustomer.get();
                                if (respuestaCustomer.getEstado()) {
                                    Customer customer = (Customer) respuestaCustomer.getResultado(ESTADO.OK.VALUE());

                                    if (customer != null) {
                                        Platform.runLater(() -> {
                                            selectedCustomer = customer;
                                            txtNombre.setText(customer.getNombre());
                                            txtIdentificacion.setText(receptorSeleccionado.getNumeroIdentificacion());
                                            tipoIdentificacion = customer.getTipoIdentificacion();
                                        });
                                    }
                                }
                            } catch (InterruptedException | ExecutionException e) {
                            }
                        });
                // Set at once so the field shows the number even before either async lookup
                // finishes.
                txtIdentificacion.setText(receptorSeleccionado.getNumeroIdentificacion());
            }
            // Name and email come from the stored receptor; a later customer answer may replace
            // the name on the FX thread.
            txtNombre.setText(receptorSeleccionado.getNombre());
            txtCorreo.setText(receptorSeleccionado.getCorreo());
        }
    }

    /**
     * Starts a search unless one is running. It resets the form to its waiting state: combo shown
     * and empty, manual activity field hidden, name locked and Save disabled until the lookup
     * answers.
     */
    private void buscarConReintentos(String identificacion) {
        if (validando) {
            return;
        }

        ultimaIdentificacionBuscada = identificacion;
        validando = true;
        mostrarCarga(true);
        actualizarEstadoValidacion("Validando identificación...", false);
        mostrarBotonReintentar(false);

        txtNombre.setEditable(false);
        txtNombre.setText("");
        cbxActividades.setVisible(true);
        cbxActividades.setManaged(true);
        cbxActividades.setDisable(false);
        cbxActividades.getItems().clear();
        txtActividad.setVisible(false);
        txtActividad.setManaged(false);
        txtActividad.setText("");
        lblNoActividades.setVisible(false);
        btnGuardar.setDisable(true);
        btnValidar.setVisible(true);
        btnValidar.setManaged(true);

        getReceptorCedula(idEmisor, identificacion);
    }

    /**
     * Sets the status text and exactly one style class, running on the FX thread whether called
     * from it or not. An error gives fx-valid-err; a message containing "exitosa" in any case
     * gives fx-valid-ok, as with "Validación exitosa"; anything else, such as "Validando
     * identificación...", gives fx-valid-wait. A null or empty message clears the text and all
     * three classes.
     */
    private void actualizarEstadoValidacion(String mensaje, boolean esError) {
        if (lblEstadoValidacion == null) {
            return;
        }
        Runnable aplicar = new Runnable() {
            @Override
            public void run() {
                lblEstadoValidacion.setText(mensaje == null ? "" : mensaje);
                lblEstadoValidacion.getStyleClass().removeAll("fx-valid-ok", "fx-valid-err", "fx-valid-wait");

                if (mensaje == null || mensaje.isEmpty()) {
                    return;
                }

                if (esError) {
                    lblEstadoValidacion.getStyleClass().add("fx-valid-err");
                } else if (mensaje.toLowerCase().contains("exitosa")) {
                    lblEstadoValidacion.getStyleClass().add("fx-valid-ok");
                } else {
                    lblEstadoValidacion.getStyleClass().add("fx-valid-wait");
                }
            }
        };

        if (Platform.isFxApplicationThread()) {
            aplicar.run();
        } else {
            Platform.runLater(aplicar);
        }
    }

    /**
     * Changes controls directly, so callers run it on the FX thread. Ending the load does not
     * re-enable Save; each caller decides that.
     */
    private void mostrarCarga(boolean cargando) {
        if (btnValidar == null) {
            return;
        }
        btnValidar.setDisable(cargando);
        btnValidar.setText(cargando ? "Validando..." : "Validar");
        txtIdentificacion.setDisable(cargando);
        if (cargando) {
            btnGuardar.setDisable(true);
        }
    }

    /**
     * Shows either the retry button or the validate button. Managed is toggled too, so the hidden
     * one takes no layout space.
     */
    private void mostrarBotonReintentar(boolean mostrar) {
        if (btnReintentarValidacion == null || btnValidar == null) {
            return;
        }
        Platform.runLater(() -> {
            btnReintentarValidacion.setVisible(mostrar);
            btnReintentarValidacion.setManaged(mostrar);
            btnValidar.setVisible(!mostrar);
            btnValidar.setManaged(!mostrar);
        });
    }

    /**
     * Queries the receptor and the customer service in parallel and merges both answers on the FX
     * thread. The customer query is cut off after CUSTOMER_TIMEOUT_SECONDS through withTimeout,
     * and its scheduler is shut down once that future ends either way.
     */
    private void getReceptorCedula(Integer idEmisor, String numero) {
        mostrarCarga(true);
        txtCorreoRequerido.setVisible(false);
        ReceptorService receptorService
                = (ReceptorService) AppContext.getInstance().get("ReceptorService");
        CustomerService customerService = (CustomerService) AppContext.getInstance().get("CustomerService");
        CompletableFuture<Respuesta> futureReceptor = CompletableFuture.supplyAsync(() -> receptorService.getReceptorIdenificacion(idEmisor, numero));
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        CompletableFuture<Respuesta> futureCustomerBase = CompletableFuture.supplyAsync(() -> customerService.getCustomer(numero));
        CompletableFuture<Respuesta> futureCustomer = withTimeout(
                futureCustomerBase, CUSTOMER_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
                .whenComplete((r, ex) -> scheduler.shutdownNow());

        // Holders that the completion lambda can write to, since captured locals must be
        // effectively final.
        AtomicBoolean receptorExito = new AtomicBoolean(false);
        AtomicBoolean customerExito = new AtomicBoolean(false);

        ReceptorDto[] receptorData = new ReceptorDto[1];
        Customer[] customerData = new Customer[1];

        // allOf fails if either future fails, but whenComplete runs regardless; each result is
        // then read on its own, so a failure or timeout in one lookup only counts as not found.
        CompletableFuture.allOf(futureReceptor, futureCustomer)
                .whenComplete((v, ex) -> Platform.runLater(() -> {

                    try {
                        // The futures are already complete here, so get() returns at once or
                        // throws, and the throw is ignored.
                        Respuesta respuestaReceptor = futureReceptor.get();
                        if (respuestaReceptor != null && respuestaReceptor.getEstado()) {
                            receptorExito.set(true);
                            receptorData[0] = (ReceptorDto) respuestaReceptor.getResultado(ESTADO.OK.VALUE());
                        }
                    } catch (Exception ignored) {
                    }

                    try {
                        Respuesta respuestaCustomer = futureCustomer.get();
                        if (respuestaCustomer != null && respuestaCustomer.getEstado()) {
                            customerExito.set(true);
                            customerData[0] = (Customer) respuestaCustomer.getResultado(ESTADO.OK.VALUE());
                        }
                    } catch (Exception ignored) {
                    }

                    // Cleared only after both lookups are settled, which lets the next search
                    // start.
                    validando = false;
                    mostrarCarga(false);

                    // Neither source answered, so the form switches to manual entry: name
                    // editable, free-text activity, Save enabled and the retry button shown.
                    if (!receptorExito.get() && !customerExito.get()) {
                        actualizarEstadoValidacion("No se encontró. Revisa la cédula o ingresa los datos.", true);
                        mostrarBotonReintentar(true);
                        txtNombre.setEditable(true);
                        txtNombre.setText("");
                        txtCorreo.setText("");
                        cbxActividades.setVisible(false);
                        cbxActividades.setManaged(false);
                        txtActividad.setVisible(true);
                        txtActividad.setManaged(true);
                        txtActividad.setDisable(false);
                        btnGuardar.setDisable(false);
                        return;
                    }

                    // A stored receptor wins over the customer data for number, name and email;
                    // customer data fills the name only when no receptor exists.
                    if (receptorExito.get()) {
                        ReceptorDto receptor = receptorData[0];
                        idReceptor = receptor.getId();
                        txtIdentificacion.setText(receptor.getNumeroIdentificacion());
                        txtNombre.setText(receptor.getNombre());
                        txtCorreo.setText(receptor.getCorreo());
                        tipoIdentificacion = receptor.getTipoIdentificacion();
                    } else if (customerExito.get()) {
                        Customer customer = customerData[0];
                        txtNombre.setText(customer.getNombre());
                        txtIdentificacion.setText(numero);
                        tipoIdentificacion = customer.getTipoIdentificacion();
                    }

                    // Activities come only from the customer answer. Example: the receptor is
                    // found but the customer query times out after 3 seconds, so the fields come
                    // from the receptor and the activity code must be typed.
                    if (customerExito.get()) {
                        Customer customer = customerData[0];
                        selectedCustomer = customer;
                        List<CustomerActivity> actividades = customer.getActividades();
                        if (actividades != null && !actividades.isEmpty()) {
                            cbxActividades.setItems(FXCollections.observableArrayList(actividades));
                            // The first activity is preselected so guardarReceptor always has a
                            // code when the list is not empty.
                            cbxActividades.getSelectionModel().select(0);
                            cbxActividades.setVisible(true);
                            cbxActividades.setManaged(true);
                            cbxActividades.setDisable(false);
                            txtActividad.setVisible(false);
                            txtActividad.setManaged(false);
                            lblNoActividades.setVisible(false);
                        } else {
                            // A customer with no activities keeps the combo visible but empty and
                            // shows the no-activities label, so the saved code will be null.
                            cbxActividades.setItems(FXCollections.observableArrayList());
                            lblNoActividades.setVisible(true);
                        }
                    } else if (receptorExito.get()) {
                        cbxActividades.setVisible(false);
                        cbxActividades.setManaged(false);
                        cbxActividades.setDisable(true);
                        txtActividad.setVisible(true);
                        txtActividad.setManaged(true);
                        txtActividad.setDisable(false);
                        lblNoActividades.setVisible(false);
                        System.out.println("API de Hacienda no disponible. Ingrese código de actividad manualmente.");
                    }

                    btnGuardar.setDisable(false);
                    actualizarEstadoValidacion("Validación exitosa", false);
                    mostrarBotonReintentar(false);
                }));
    }

    /**
     * Preloads an existing receptor. A null receptor, a null id or id 0 clears idReceptor. Save is
     * enabled only if the receptor brings a non-empty name.
     */
    public void setReceptor(ReceptorDto rec) {

        if (rec != null && rec.getId() != null && rec.getId() != 0) {
            idReceptor = rec.getId();
            txtIdentificacion.setText(rec.getNumeroIdentificacion());
            txtNombre.setText(rec.getNombre());
            txtCorreo.setText(rec.getCorreo());

            if (rec.getNombre() != null && !rec.getNombre().isEmpty()) {
                btnGuardar.setDisable(false);
            }
        } else {
            idReceptor = null;
        }
    }

    /**
     * Checks an identification against the customer service alone, with the same 3-second cap and
     * without the validando guard. A failure, a timeout or an empty Optional still enables Save so
     * the user can enter the data by hand.
     */
    public void validateCustomer(String identificacion) {
        mostrarCarga(true);
        actualizarEstadoValidacion("Validando identificación...", false);
        txtCorreo.setDisable(true);

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        CompletableFuture<Optional<Customer>> future = withTimeout(
                FuncionesGenerales.fetchCustomerAsync(identificacion),
                CUSTOMER_TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
                scheduler).whenComplete((r, ex) -> scheduler.shutdownNow());

        future.whenComplete((customerOpt, ex) -> {
            if (ex != null || customerOpt == null || !customerOpt.isPresent()) {
                Platform.runLater(() -> {
                    mostrarCarga(false);
                    actualizarEstadoValidacion("No se pudo validar. Revisa la cédula o ingresa los datos.", true);
                    btnGuardar.setDisable(false);
                    txtCorreo.setDisable(false);
                });
                return;
            }

            Customer customer = customerOpt.get();
            Platform.runLater(() -> {
                txtIdentificacion.setText(identificacion);
                // Keeps any name already in the field when the customer answer has none.
                if (customer.getNombre() != null && !customer.getNombre().isEmpty()) {
                    txtNombre.setText(customer.getNombre());
                }
                tipoIdentificacion = customer.getTipoIdentificacion();
                selectedCustomer = customer;

                List<CustomerActivity> actividades = customer.getActividades();
                // With no activities the activity controls are left as they were.
                if (actividades != null && !actividades.isEmpty()) {
                    cbxActividades.setItems(FXCollections.observableArrayList(actividades));
                    cbxActividades.getSelectionModel().select(0);
                    cbxActividades.setVisible(true);
                    cbxActividades.setManaged(true);
                    txtActividad.setVisible(false);
                    txtActividad.setManaged(false);
                    lblNoActividades.setVisible(false);
                }

                btnGuardar.setDisable(false);
                mostrarCarga(false);
                actualizarEstadoValidacion("Validación exitosa", false);
                txtCorreo.setDisable(false);
                // Focus moves to email because identification and name are filled by this point.
                txtCorreo.requestFocus();
            });
        });
    }

    // Fails the returned future with a TimeoutException if the given one does not finish in time
    private static <T> CompletableFuture<T> withTimeout(CompletableFuture<T> future, long timeout, TimeUnit unit, ScheduledExecutorService scheduler) {
        // Completed only by the scheduled task. If it fires first, applyToEither fails the
        // returned future with a CompletionException wrapping a TimeoutException, for example
        // "Timeout 3 SECONDS", while the original future keeps running. The caller owns the
        // scheduler and shuts it down.
        CompletableFuture<T> killer = new CompletableFuture<>();
        scheduler.schedule(
                () -> killer.completeExceptionally(new TimeoutException("Timeout " + timeout + " " + unit)),
                timeout,
                unit);
        return future.applyToEither(killer, Function.identity());
    }

    /**
     * String.valueOf on an Integer uses the Object overload, so a null value yields "null"; the
     * catch branch returns an empty string.
     */
    private String stringOf(Integer value) {
        String string = null;
        try {
            string = String.valueOf(value);
        } catch (Exception ex) {
            string = "";
        }
        return string;
    }

    /**
     * Copies the validated form into receptorDto. The activity code comes from the combo when it
     * is visible and enabled, otherwise from the trimmed manual field, and stays null when neither
     * gives one. A null idReceptor is stored as 0. Empresa comes from GlobalApp.idEmpresa and
     * emisor from idEmisor.
     */
    private void guardarReceptor() {
        Stage stage = (Stage) txtCorreo.getScene().getWindow();
        if (validaReceptor()) {
            if (idReceptor == null) {
                receptorDto.setId(0);
            } else {
                receptorDto.setId(idReceptor);
            }
            receptorDto.setTipoIdentificacion(tipoIdentificacion);
            receptorDto.setNumeroIdentificacion(txtIdentificacion.getText());
            receptorDto.setNombre(txtNombre.getText());
            receptorDto.setCorreo(txtCorreo.getText());
            String codigoActividad = null;

            // Checks the control's own visible flag, which the lookups keep opposite to the manual
            // field's.
            if (cbxActividades.isVisible() && !cbxActividades.isDisable()) {
                CustomerActivity actividad = cbxActividades.getSelectionModel().getSelectedItem();
                codigoActividad = actividad != null ? actividad.getCodigo() : null;
            } else if (txtActividad.isVisible() && !txtActividad.isDisable()) {
                String textoActividad = txtActividad.getText();
                if (textoActividad != null && !textoActividad.trim().isEmpty()) {
                    codigoActividad = textoActividad.trim();
                }
            }
            receptorDto.setCodigoActividad(codigoActividad);
            EmpresaDto empresaDto = new EmpresaDto(GlobalApp.idEmpresa);
            receptorDto.setEmpresa(empresaDto);
            EmisorDto emisorDto = new EmisorDto(idEmisor);
            receptorDto.setEmisor(emisorDto);

            // Only this path sets guardo; a failed validation leaves the window open and guardo
            // unchanged.
            if (desdeFacturacion) {
                guardo = true;
                stage.hide();
            }
        }
    }

    /**
     * Returns null for null, empty or non-numeric text instead of throwing, because
     * Integer.valueOf throws NumberFormatException for these.
     */
    private Integer getIntergerOf(String value) {
        Integer response;
        try {
            response = Integer.valueOf(value);
        } catch (Exception ex) {
            response = null;
        }
        return response;
    }

    /**
     * Both name and email are required, and the email must also pass validateEmail. An empty email
     * only shows the required marker with its current text. A malformed one replaces that text
     * with a format message and falls through to false.
     */
    private boolean validaReceptor() {
        if (txtNombre.getText().isEmpty()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                    "Debe de ingresar un nombre para el cliente.");
            return false;
        } else {
            if (!txtCorreo.getText().isEmpty()) {
                if (FuncionesGenerales.validateEmail(txtCorreo.getText())) {
                    return true;
                } else {
                    txtCorreoRequerido.setVisible(true);
                    txtCorreoRequerido.setText("El formato de correo electrónico no es válido.");
                }
            } else {
                txtCorreoRequerido.setVisible(true);
                return false;
            }
        }
        return false;
    }

    /**
     * Checks the identification length for the type code: "01" needs 9 characters, "02" and "04"
     * need 10, and "03" needs 11 or 12. Any other code passes. For example, type "02" with a
     * 9-character number raises the notification and returns false.
     */
    private boolean validaCedula(String tipo) {
        boolean response = true;
        if (!txtIdentificacion.getText().isEmpty() || txtIdentificacion.getText() != null) {
            if (tipo.equalsIgnoreCase("01")) {
                if (txtIdentificacion.getText().length() != 9) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO,
                            "La cédula física debe de contener 9 digitos."
                    );
                    response = false;
                }
            } else if (tipo.equalsIgnoreCase("02")) {
                if (txtIdentificacion.getText().length() != 10) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO,
                            "La cédula jurídica debe de contener 10 digitos."
                    );
                    response = false;
                }
            } else if (tipo.equalsIgnoreCase("03")) {
                if (txtIdentificacion.getText().length() < 11 || txtIdentificacion.getText().length() > 12) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO,
                            "El DIMEX debe de contener 11 o 12 digitos sin ceros al inicio."
                    );
                    response = false;
                }
            } else if (tipo.equalsIgnoreCase("04")) {
                if (txtIdentificacion.getText().length() != 10) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.INFO,
                            "El NITE debe de contener 10 digitos."
                    );
                    response = false;
                }
            }
        }

        return response;
    }

    public Integer getIdEmisor() {
        return idEmisor;
    }

    /**
     * The emitter id is passed to the receptor lookup and the search dialog, and becomes the
     * EmisorDto on save, so set it before the user searches.
     */
    public void setIdEmisor(Integer idEmisor) {
        this.idEmisor = idEmisor;
    }
}
