/*
 * Shows an update prompt with two paths. When the manifest has a download URL,
 * `AppUpdater.download` runs on a daemon thread, and progress is posted back through
 * `Platform.runLater`. Then `applyAndRestart` is called and the app exits. Otherwise the local
 * installer file is opened with the desktop and the app exits. `mandatory`, set by `setFile`,
 * `setManifest` or `setObligatoria`, decides the close button's label and whether closing ends the
 * app. `working` makes both button handlers do nothing during a download. The setters write to the
 * controls, so they belong after the FXML has been loaded.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.UpdateManifest;
import solridor.util.AppFileLogger;
import solridor.util.AppUpdater;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ActualizacionViewController  implements Initializable{
    // Instalador local que se abre cuando no hay actualizacion
    // automatica disponible.
    private File updaterFile;
    // Manifest remoto usado en la actualizacion automatica.
    private UpdateManifest manifest;
    /**
     * Starts true; `setManifest` overrides it only with a non-null manifest.
     */
    private boolean mandatory = true;
    /**
     * Set when a download starts and cleared only on failure, because success ends the process.
     */
    private boolean working = false;

    @FXML
    private JFXButton btnCerrar;
    @FXML
    private JFXButton btnActualizar;
    @FXML
    private ProgressBar barProgreso;
    @FXML
    private javafx.scene.control.Label lblEstado;
    @FXML
    private Text txtMensaje;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each injected control is null-checked here and elsewhere, so the controller tolerates
        // views that omit one.
        if (barProgreso != null) {
            barProgreso.setVisible(false);
            barProgreso.setManaged(false);
        }
        if (lblEstado != null) {
            lblEstado.setText("");
        }
    }

    @FXML
    private void onBtnActualizar(ActionEvent event) {
        // Ignores clicks while a download is in progress.
        if (working) {
            return;
        }
        // Ruta principal: descarga en segundo plano e instala la actualizacion.
        if (manifest != null && manifest.hasDownloadUrl()) {
            descargarEInstalar();
            return;
        }
        // Alternativa: abrir el instalador local cuando no hay descarga disponible.
        if (updaterFile != null && Desktop.isDesktopSupported()) {
            // The installer is opened off the FX thread; the app exits only after the open
            // succeeds. On failure the message goes back through `runLater` because the label
            // belongs to the FX thread.
            new Thread(() -> {
            try {
                java.awt.Desktop.getDesktop().open(updaterFile);
                System.exit(0);
            } catch (IOException ex) {
                Logger.getLogger(ActualizacionViewController.class.getName()).log(Level.SEVERE, null, ex);
                Platform.runLater(() -> estado("No se pudo abrir el actualizador."));
            }
            }).start();
        } else {
            estado("No hay un instalador disponible. Contacte al proveedor.");
        }
    }
    
    /**
     * Having only a local installer always makes the update mandatory.
     */
    public void setFile(File file) {
        this.updaterFile = file;
        this.mandatory = true;
        aplicarTextos();
    }

    public void setManifest(UpdateManifest manifest) {
        this.manifest = manifest;
        if (manifest != null) {
            this.mandatory = manifest.isMandatory();
        }
        aplicarTextos();
    }

    public void setObligatoria(boolean obligatoria) {
        this.mandatory = obligatoria;
        aplicarTextos();
    }

    @FXML
    private void onBtnCerrar(ActionEvent event) {
        if (working) {
            return;
        }
        Stage stage = (Stage) btnCerrar.getScene().getWindow();
        stage.hide();
        if (mandatory) {
            System.exit(0);
        }
    }

    private void aplicarTextos() {
        // Only a manifest supplies a version; with just a file, the generic message is shown.
        String version = manifest != null ? manifest.getVersion() : null;
        if (txtMensaje != null) {
            if (version != null) {
                txtMensaje.setText("Hay una nueva version (" + version
                        + "). Se descargara e instalara sola y la app se reiniciara.");
            } else {
                txtMensaje.setText("Existe una nueva version de la aplicacion, actualice para continuar.");
            }
        }
        if (btnCerrar != null) {
            btnCerrar.setText(mandatory ? "Salir" : "Mas tarde");
        }
        // Notes replace the status text only when they are non-blank after trimming.
        if (manifest != null && manifest.getNotes() != null && !manifest.getNotes().trim().isEmpty()
                && lblEstado != null) {
            lblEstado.setText(manifest.getNotes().trim());
        }
    }

    private void descargarEInstalar() {
        // Set before the thread starts, so a second click returns early in `onBtnActualizar`.
        working = true;
        if (btnActualizar != null) {
            btnActualizar.setDisable(true);
            btnActualizar.setText("Descargando...");
        }
        if (btnCerrar != null) {
            btnCerrar.setDisable(true);
        }
        if (barProgreso != null) {
            barProgreso.setVisible(true);
            barProgreso.setManaged(true);
            // -1 puts the bar in indeterminate mode until the real size is known.
            barProgreso.setProgress(-1);
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File setup = AppUpdater.download(manifest, new AppUpdater.ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    // A total of zero or less means the size is unknown. Example:
                                    // 512 of 2048 bytes gives progress 0.25 and the text
                                    // "Descargando... 25%".
                                    if (total > 0 && barProgreso != null) {
                                        barProgreso.setProgress((double) downloaded / total);
                                        estado(String.format("Descargando... %.0f%%", 100.0 * downloaded / total));
                                    } else {
                                        estado("Descargando actualizacion...");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStatus(String message) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    estado(message);
                                }
                            });
                        }
                    });

                    // Indica en pantalla la instalacion y el reinicio antes de aplicar la actualizacion.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            estado("Instalando y reiniciando...");
                            if (barProgreso != null) {
                                barProgreso.setProgress(-1);
                            }
                            if (btnActualizar != null) {
                                btnActualizar.setText("Reiniciando...");
                            }
                        }
                    });
                    // Runs on the background thread right after the UI update is queued, so the
                    // label may change only shortly before the installer takes over.
                    AppUpdater.applyAndRestart(setup);

                    // Breve espera antes de cerrar la aplicacion.
                    try {
                        // The app waits 800 ms; an interruption is ignored and the exit still
                        // happens.
                        Thread.sleep(800);
                    } catch (InterruptedException ignore) {
                    }
                    System.exit(0);
                } catch (final Exception ex) {
                    AppFileLogger.severe("AppUpdater", "Fallo la actualizacion automatica.", ex);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            working = false;
                            if (btnActualizar != null) {
                                btnActualizar.setDisable(false);
                                btnActualizar.setText("Reintentar");
                            }
                            if (btnCerrar != null) {
                                btnCerrar.setDisable(false);
                            }
                            estado("No se pudo actualizar: " + ex.getMessage());
                        }
                    });
                }
            }
        }, "factux-update-download");
        // A daemon thread does not keep the JVM running if the app closes during the download.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Status updates are dropped when the view has no status label.
     */
    private void estado(String texto) {
        if (lblEstado != null) {
            lblEstado.setText(texto);
        }
    }
}
