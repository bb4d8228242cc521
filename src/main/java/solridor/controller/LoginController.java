package solridor.controller;

import solridor.model.CajaDto;
import solridor.model.GlobalApp;
import solridor.model.LocalMetaData;
import solridor.model.ParametrosGeneralesDto;
import solridor.model.UpdateManifest;
import solridor.model.UsuarioDto;
import solridor.service.ParametroService;
import solridor.service.SecurityService;
import solridor.util.AppContext;
import solridor.util.AppFileLogger;
import solridor.util.AppUpdater;
import solridor.util.FactuxTheme;
import solridor.util.FuncionesGenerales;
import solridor.util.LocalStorageService;
import solridor.util.Respuesta;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;

public class LoginController implements Initializable {

    private static final String URL_OLVIDAR = "https://app.portal-pos.example/account/forgot-password";
    private static final String URL_REGISTRO = "https://app.portal-pos.example/account/signup";

    private static final Image LOGO_CLARO = new Image("/solridor/resources/factux/logo2.png");
    private static final Image LOGO_OSCURO = new Image("/solridor/resources/factux/logo-wordmark-light.png");

    @FXML private StackPane rootLogin;
    @FXML private TextField txtUsuario;
    @FXML private CheckBox checkRecordar;
    @FXML private PasswordField txtContrasena;
    @FXML private TextField txtContrasenaVisible;
    @FXML private Button btnIniciar;
    @FXML private Button btnTema;
    @FXML private Button btnMostrarClave;

    @FXML private ImageView imgLogo;
    @FXML private Label paneBtnVersion;
    @FXML private Label lblPie;
    @FXML private Hyperlink lnkOlvidar;
    @FXML private Hyperlink lnkRegistro;

    private boolean mostrarClave = false;
    private boolean temaOscuro = false;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    @FXML
    private void iniciar(){
        login();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalMetaData localMetaData = LocalStorageService.getLocalMetaData();

        // Pre-carga el usuario y la contraseña con lo que se guardo 
        // para la opcion de recordar el usuario
        txtUsuario.setText(localMetaData.getKey());
        // The saved value goes into both password fields so toggling visibility shows the same
        // text.
        txtContrasena.setText(localMetaData.getBlocker());
        txtContrasenaVisible.setText(localMetaData.getBlocker());

        // Actualiza el checkbox en caso de que tenga que estar marcado
        // El cambio depende de el campo de checked
        checkRecordar.setSelected(localMetaData.getChecked());

        // Versión en el pie de página
        paneBtnVersion.setText("App versión " + formatVersion(GlobalApp.appVersion));

        // El año del copyright toma la fecha actual
        lblPie.setText("© " + Calendar.getInstance().get(Calendar.YEAR) + " Factux");

        // The theme is read before aplicarTema, which also redraws the eye icon in the matching
        // color.
        temaOscuro = FactuxTheme.isDark();
        aplicarTema();
        actualizarIconoClave();

        // keyListener del enter cuando el foco está en el campo de la contraseña
        txtContrasena.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                login();
            }
        });

        // keyListener del enter cuando la contraseña se muestra en texto plano
        txtContrasenaVisible.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                login();
            }
        });

        // keyListener del enter cuando el foco está en el campo del usuario
        txtUsuario.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                // Enter on the user field moves focus to whichever password field is currently
                // shown, not always the masked one.
                campoClaveVisible().requestFocus();
            }
        });
        
        // MouseListener del click al botón de versión
        paneBtnVersion.setOnMouseClicked((MouseEvent event) -> {
            showUpdateLogView();
        });

        // Verifica en segundo plano si hay versión nueva: manifest
        // (con update inmediato) o endpoint legacy (minimo requerido)
        verificarActualizacion();
    }

    @FXML
    private void mostrarContrasena(){
        // The value must be read before mostrarClave flips, because claveActual picks its field
        // from that flag.
        String valor = claveActual();

        mostrarClave = !mostrarClave;
        // Both fields get the value so the hidden one stays in sync for the next toggle.
        txtContrasena.setText(valor);
        txtContrasenaVisible.setText(valor);
        txtContrasena.setVisible(!mostrarClave);
        // setManaged(false) makes the hidden field take no layout space, so the two fields occupy
        // one slot.
        txtContrasena.setManaged(!mostrarClave);
        txtContrasenaVisible.setVisible(mostrarClave);
        txtContrasenaVisible.setManaged(mostrarClave);

        actualizarIconoClave();

        TextField visible = campoClaveVisible();
        visible.requestFocus();
        // Puts the caret at the end of the text, or at 0 when the field has no text.
        visible.positionCaret(visible.getText() == null ? 0 : visible.getText().length());
    }

    @FXML
    private void cambiarTema() {
        temaOscuro = !temaOscuro;
        // The choice is saved through FactuxTheme so later windows and the next start use it.
        FactuxTheme.setDark(temaOscuro);
        aplicarTema();
    }

    @FXML
    private void abrirOlvidar() {
        abrirUrl(URL_OLVIDAR);
    }

    @FXML
    private void abrirRegistro() {
        abrirUrl(URL_REGISTRO);
    }

    /**
     * Metodo que es llamado al tratar de realizar un login en el sistema 
     * 
     */
    private void login(){
        // Validates the credentials and, only for company state "A", loads the session globals,
        // saves the remember-me data, opens the main view and hides this window.
        Stage stage = (Stage) btnIniciar.getScene().getWindow();
        FactuxTheme.applyWindowIcon(stage);

        // Obtiene la instancia de SecurityService para validar el usuario y la clave
        SecurityService securityService = (SecurityService) AppContext.getInstance().get("SecurityService");
        Respuesta respuesta = securityService.ingresar(txtUsuario.getText(), claveActual());
        
        // Si el estado es falso muestra un mensaje con lo que se obtuvo del backend
        if(respuesta.getEstado()){
            // Se valida el estado de la cuenta y si esta es correcto entonces se abre la pantalla principal
            UsuarioDto usuarioDto = (UsuarioDto) respuesta.getResultado("UsuarioDto");
            
            // Order matters: company "P", company "I" and user "I" are each checked before an
            // active company is accepted.
            if(usuarioDto.getEmpresa().getEstado().equalsIgnoreCase("P")){
                funcionesGenerales.MostrarModalInfo("El cuenta ha sido inactivada por el sistema: [Pendiente de pago].");
            }else if(usuarioDto.getEmpresa().getEstado().equalsIgnoreCase("I")){          
                funcionesGenerales.MostrarModalInfo("La cuenta se encuentra inactiva: [Consulte al proveedor].");
            }else if(usuarioDto.getEstado().equalsIgnoreCase("I")){
                funcionesGenerales.MostrarModalInfo("El usuario se encuentra inactivo: [Consulte a su administrador].");
            }else if(usuarioDto.getEmpresa().getEstado().equalsIgnoreCase("A")){
                // Resetea los parametros globales en caso de que ya existan por una sesión anterior
                GlobalApp.reset();
                
                // Obtiene los parametros generales de la apliación
                cargarParametrosGenerales();
                
                // Agrega al objeto global de APP el id del usuario y usuario completo con lo que se obtuvo del signin
                GlobalApp.idUsuario = usuarioDto.getId();
                GlobalApp.usuarioLogueado = usuarioDto;
                // Admin only when the role description is "A", ignoring case.
                GlobalApp.usuarioAdmin = usuarioDto.getRolDescripcion().equalsIgnoreCase("A") ? true : false;
                
                // Agrega al objeto global de APP la información de la empresa
                GlobalApp.idEmpresa = usuarioDto.getEmpresa().getId();
                GlobalApp.empresa = usuarioDto.getEmpresa();
                
                //Agrega la fecha de expiración del certificado (Se utiliza en el panel principal)
                if(usuarioDto.getEmisor() != null){
                    GlobalApp.fechaExpiracionCert = usuarioDto.getEmisor().getFechaExpiracionCert();
                }

                // Si el usuario no tiene emisor se le pone null a idEmisor
                try{
                    // Any exception here, including a missing emisor, leaves idEmisor null.
                    GlobalApp.idEmisor = usuarioDto.getEmisor().getId();
                }catch(Exception ex){
                    GlobalApp.idEmisor = null;
                }
                
                // Si el usuario no tiene sucursal asociada se le pone null
                try{
                    // Any exception, from a missing sucursal or from getUltimaCaja, clears
                    // idSucursal and sets an empty CajaDto.
                    GlobalApp.idSucursal = usuarioDto.getSucursal().getId();
                    
                    // Obtener la última caja para saber si está abierta o no
                    funcionesGenerales.getUltimaCaja();
                }catch(Exception ex){
                    GlobalApp.idSucursal = null;
                    GlobalApp.cajaActual = new CajaDto();
                }
               
                // Se actualiza el almacenamiento local con el usuario y contraseña
                // Si está marcado el recordar usuario se guarda el usuario y contraseña de lo contrario se vacía
                try{
                    LocalMetaData localMetaData = new LocalMetaData();
                    localMetaData.setChecked(checkRecordar.isSelected());
                    
                    // With remember unchecked the stored user and password are cleared, so the
                    // next start shows empty fields.
                    if(checkRecordar.isSelected()){
                        localMetaData.setKey(txtUsuario.getText());
                        localMetaData.setBlocker(claveActual());
                    }else{
                        localMetaData.setKey("");
                        localMetaData.setBlocker("");
                    }
                    
                    // A failure while saving these preferences does not stop the login.
                    LocalStorageService.updateLocalMetaData(localMetaData);
                }catch(Exception ex){

                }
                
                // The main window opens before this one is hidden, so a window is always showing;
                // with JavaFX implicit exit on, hiding the last window would end the app.
                abrirView("PrincipalView");

                // Close current window.
                btnIniciar.getScene().getWindow().hide();
            }
        }else{
            funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
        }
    }

    /**
     * Abre una nueva ventana maximizada con la vista indicada
     */
    private void abrirView(String viewName){
        try {
            // viewName must match an FXML file under /solridor/view; a load failure is only logged
            // and no window appears.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/"+ viewName +".fxml"));
            Parent root1 = (Parent) fxmlLoader.load();
            Stage stage = new Stage();
            Scene scene = new Scene(root1);
            stage.setScene(scene);
            FactuxTheme.apply(scene);
            FactuxTheme.applyWindowIcon(stage);

            stage.setTitle("Factux");
            stage.setMaximized(true);
            stage.show();
        } catch (IOException e) {
            Logger logger = Logger.getLogger(this.getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }
    }

    /**
     * Revisa en segundo plano si hay versión nueva. Primero intenta el manifest
     * (update inmediato); si no hay, cae al endpoint legacy que
     * compara contra la versión mínima requerida.
     */
    private void verificarActualizacion() {
        // Runs off the FX thread so network calls do not freeze the login form; every UI change
        // goes through Platform.runLater.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 1) Manifest (update inmediato por versión superior).
                    UpdateManifest remoto = null;
                    if (AppUpdater.isEnabled()) {
                        remoto = AppUpdater.fetchManifest();
                        // First pass ignores the backend version; an update found here is shown
                        // and the legacy check is skipped.
                        UpdateManifest inmediato = AppUpdater.resolve(null, remoto);
                        if (inmediato != null && inmediato.hasDownloadUrl()) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    funcionesGenerales.MostrarModalActualizacion(inmediato);
                                }
                            });
                            return;
                        }
                    }

                    // 2) Legacy: versión mínima requerida desde el backend.
                    ParametroService parametroService = (ParametroService) AppContext.getInstance().get("ParametroService");
                    // Also stores the parameters globally, or null on failure, so login can reuse
                    // them.
                    Respuesta respuestaParametros = parametroService.getParametrosApp("EFE", "stag");
                    String apiVersion = null;

                    if (respuestaParametros.getEstado()) {
                        ParametrosGeneralesDto parametrosGeneralesDto = (ParametrosGeneralesDto) respuestaParametros.getResultado("ParametrosGenerales");
                        GlobalApp.parametrosSistema = parametrosGeneralesDto;
                        apiVersion = parametrosGeneralesDto.getVersionApp();
                    } else {
                        GlobalApp.parametrosSistema = null;
                    }

                    // Se resuelve de nuevo el manifest tomando en cuenta la versión del backend.
                    UpdateManifest pendiente = AppUpdater.isEnabled() ? AppUpdater.resolve(apiVersion, remoto) : null;
                    if (pendiente != null && pendiente.hasDownloadUrl()) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                funcionesGenerales.MostrarModalActualizacion(pendiente);
                            }
                        });
                        return;
                    }

                    if (apiVersion != null) {
                        try {
                            // The version is compared as a decimal, so "3.10" parses as 3.1 and
                            // counts as lower than 3.2.
                            Double bdVersion = Double.valueOf(apiVersion);
                            if (GlobalApp.appVersion < bdVersion) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        mostrarActualizadorLegacy();
                                    }
                                });
                            }
                        } catch (NumberFormatException nfe) {
                            // Versión inválida en BD; se ignora.
                        }
                    }

                } catch (Exception ex) {
                    GlobalApp.parametrosSistema = null;
                    AppFileLogger.warning("LoginController", "No se pudo verificar actualizacion: " + ex.getMessage());
                }
            }
        }, "factux-update-check");
        // Daemon so a pending network call never keeps the JVM alive after the windows close.
        t.setDaemon(true);
        t.start();
    }

    /** Muestra el modal clásico que invoca al updater legacy. */
    private void mostrarActualizadorLegacy() {
        java.io.File file;
        // Picks updaterv3.jar, then updaterv2.jar, then updater.jar, relative to the working
        // directory.
        if (Files.exists(Paths.get("updaterv3.jar"))) {
            file = new java.io.File("updaterv3.jar");
        } else if (Files.exists(Paths.get("updaterv2.jar"))) {
            file = new java.io.File("updaterv2.jar");
        } else {
            file = new java.io.File("updater.jar");
        }
        // The modal shows only if the chosen jar exists; otherwise nothing is shown.
        if (Files.exists(Paths.get(file.getAbsolutePath()))) {
            funcionesGenerales.MostrarModalActualizacion(file);
        }
    }

    /**
     * Si los parámetros generales no existen en el objeto global se obtienen de la API
     */
    private void cargarParametrosGenerales(){
        if(GlobalApp.parametrosSistema  == null){
            ParametroService parametroService = (ParametroService) AppContext.getInstance().get("ParametroService");
            Respuesta respuestaParametros = parametroService.getParametrosApp("EFE", "stag");

            // Si el estado es verdadero asigna los párametros dentro de las variables globales
            if(respuestaParametros.getEstado()){
                ParametrosGeneralesDto parametrosGeneralesDto = (ParametrosGeneralesDto) respuestaParametros.getResultado("ParametrosGenerales");
                GlobalApp.parametrosSistema = parametrosGeneralesDto;
            }else{
                GlobalApp.parametrosSistema = null;
                // On failure parametrosSistema stays null, so the next login tries again.
                funcionesGenerales.MostrarModalInfo("Error al obtener los párametros de la aplicación, verifique su conexión a interntet, o contacte al proveedor.");
            }
        }
    }

    /**
     * Muestra la pantalla de las novedades del proximo update en caso de que haya
     */
    public void showUpdateLogView(){
        
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/solridor/view/UpdateLogView.fxml"));
            FuncionesGenerales.showView(root);
        }catch (Exception ex) {
            Logger.getLogger(LoginController.class.getName()).log(Level.SEVERE,
                    "No se pudo abrir novedades.", ex);
        }
    }

    private String claveActual() {
        if (mostrarClave) {
            return txtContrasenaVisible.getText();
        }
        return txtContrasena.getText();
    }

    private TextField campoClaveVisible() {
        return mostrarClave ? txtContrasenaVisible : txtContrasena;
    }

    private void aplicarTema() {
        // Removing first keeps at most one "dark" class on the root, however often the theme
        // toggles.
        rootLogin.getStyleClass().remove("dark");
        if (temaOscuro) {
            rootLogin.getStyleClass().add("dark");
            imgLogo.setImage(LOGO_OSCURO);
            btnTema.setGraphic(iconoTrazo("#a1a1aa", new String[] {
                "M12 8a4 4 0 1 0 0 8 4 4 0 1 0 0-8z",
                "M12 2v2", "M12 20v2",
                "M4.93 4.93l1.41 1.41", "M17.66 17.66l1.41 1.41",
                "M2 12h2", "M20 12h2",
                "M6.34 17.66l-1.41 1.41", "M19.07 4.93l-1.41 1.41"
            }));
        } else {
            imgLogo.setImage(LOGO_CLARO);
            btnTema.setGraphic(iconoTrazo("#5b6577", new String[] {
                "M12 3a6 6 0 0 0 9 9 9 9 0 1 1-9-9Z"
            }));
        }
        actualizarIconoClave();
    }

    private void actualizarIconoClave() {
        // The eye icon must follow both the theme color and mostrarClave, so both setters call
        // this.
        String color = temaOscuro ? "#a1a1aa" : "#5b6577";
        if (mostrarClave) {
            btnMostrarClave.setGraphic(iconoTrazo(color, new String[] {
                "M10.733 5.076a10.744 10.744 0 0 1 11.205 6.575 1 1 0 0 1 0 .696 10.747 10.747 0 0 1-1.444 2.49",
                "M14.084 14.158a3 3 0 0 1-4.242-4.242",
                "M17.479 17.499a10.75 10.75 0 0 1-15.417-5.151 1 1 0 0 1 0-.696 10.75 10.75 0 0 1 4.446-5.143",
                "M2 2l20 20"
            }));
        } else {
            btnMostrarClave.setGraphic(iconoTrazo(color, new String[] {
                "M2.062 12.348a1 1 0 0 1 0-.696 10.75 10.75 0 0 1 19.876 0 1 1 0 0 1 0 .696 10.75 10.75 0 0 1-19.876 0",
                "M12 9a3 3 0 1 0 0 6 3 3 0 1 0 0-6z"
            }));
        }
    }

    /** Construye un ícono de trazo (viewBox 24) como nodo, escalado a ~18px. */
    private Node iconoTrazo(String colorHex, String[] trazos) {
        Group grupo = new Group();
        Color color = Color.web(colorHex);
        for (int i = 0; i < trazos.length; i++) {
            SVGPath path = new SVGPath();
            path.setContent(trazos[i]);
            path.setFill(Color.TRANSPARENT);
            path.setStroke(color);
            path.setStrokeWidth(1.6);
            path.setStrokeLineCap(StrokeLineCap.ROUND);
            path.setStrokeLineJoin(StrokeLineJoin.ROUND);
            grupo.getChildren().add(path);
        }
        // Paths use a 24-unit box; scaling by 0.75 gives 24 × 0.75 = 18 px, the fixed size of the
        // box below.
        grupo.getTransforms().add(new Scale(0.75, 0.75, 0, 0));
        grupo.setMouseTransparent(true);

        StackPane caja = new StackPane(grupo);
        caja.setMinSize(18, 18);
        caja.setPrefSize(18, 18);
        caja.setMaxSize(18, 18);
        // Mouse-transparent so clicks reach the button that holds the icon.
        caja.setMouseTransparent(true);
        return caja;
    }

    private void abrirUrl(String url) {
        // Opening the browser can block, so it runs on its own thread; an error comes back to the
        // FX thread as a modal.
        new Thread(() -> {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            Platform.runLater(() -> funcionesGenerales.MostrarModalInfo("No se pudo abrir el navegador."));
        }
        }).start();
    }

    private String formatVersion(Double version) {
        if (version == null) {
            return "";
        }
        String texto = String.valueOf(version);
        // Drops a trailing ".0": 3.0 shows as "3", while 3.5 stays "3.5".
        if (texto.endsWith(".0")) {
            return texto.substring(0, texto.length() - 2);
        }
        return texto;
    }


}
