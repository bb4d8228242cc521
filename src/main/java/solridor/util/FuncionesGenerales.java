/*
 * Shared helpers for the desktop screens: most public methods load an FXML view, pass values to
 * its controller, show it through showView, showDialog or showResizableView, then read the
 * controller's fields once the blocking window closes. Other methods work on the static session
 * state in GlobalApp: picking the session emitter and branch in combos, refreshing the current
 * cash register, checking session expiry, and clearing the session on logout. Static helpers add
 * input validation, date and amount formatting, and validate email text. The rest sends a Jasper
 * report to a printer and fetches customers or exchange rates off the calling thread.
 */
package solridor.util;

import com.jfoenix.controls.JFXTextField;

import solridor.controller.ActualizacionViewController;
import solridor.controller.BusquedaClienteViewController;
import solridor.controller.BusquedaProductoServicioPaginadoViewController;
import solridor.controller.CabysViewController;
import solridor.controller.ClienteViewController;
import solridor.controller.ColaboradorFacViewController;
import solridor.controller.FacturacionObsViewController;
import solridor.controller.MantProductoServicioViewController;
import solridor.controller.MantReceptorViewController;
import solridor.controller.MediosPagoViewController;
import solridor.controller.MensajeCabysViewController;
import solridor.controller.MensajeConfirmacionInputViewController;
import solridor.controller.MensajeConfirmacionViewController;
import solridor.controller.MensajeEliminarViewController;
import solridor.controller.MensajeInfoViewController;
import solridor.controller.ModalInputViewController;
import solridor.controller.ModalPlazoCreditoController;
import solridor.controller.ModalTipoDescuentoViewController;
import solridor.controller.ParametrosGeneController;
import solridor.controller.PrincipalController;
import solridor.controller.WaitingViewController;
import solridor.model.CabysTv;
import solridor.model.CajaDto;
import solridor.model.CodigoDescuentoDto;
import solridor.model.Colaborador;
import solridor.model.ComprobanteElectronicoDto;
import solridor.model.Customer;
import solridor.model.DetalleComprobanteTv;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.ExchangeRate;
import solridor.model.GlobalApp;
import solridor.model.MedioPagoDto;
import solridor.model.ProductoServicioDto;
import solridor.model.ReceptorDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UpdateManifest;
import solridor.service.CajasService;
import solridor.service.CustomerService;
import solridor.service.EmpresaService;
import solridor.service.ExchangeRateService;
import solridor.service.ProductoServicioService;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

public class FuncionesGenerales {

    /**
     * Formatters shared by every caller of the static get*Formated helpers; ofPattern uses the
     * default locale, so day and month names follow the machine's language and hh with a gives a
     * 12-hour clock.
     */
    static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy hh:mm:ss a");
    /**
     * Gives year-month-day with dashes and no time part, used by getDateApiFormated for the API.
     */
    static DateTimeFormatter formatterDateApi = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy");
    /**
     * Short form of the date with slashes and a 12-hour time, read by getDateFormatedSort.
     */
    static DateTimeFormatter formatterSort = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss a");
    /**
     * Two decimals with grouping: in a locale using comma grouping, 1234567.891 becomes
     * "1,234,567.89", and 0.5 becomes "0.50" because of the 0 before the point.
     */
    static DecimalFormat formatterDecimal = new DecimalFormat("#,##0.00");

    public FuncionesGenerales() {
    }

    /**
     * Opens the generic input modal with a title and an initial value, and returns the text the
     * controller holds once the window closes.
     */
    public String MostrarInputModal(String valorEntrada, String titulo) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ModalInputView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        ModalInputViewController modalInputViewController = fxmlLoader.getController();
        modalInputViewController.setTxtValor(valorEntrada);
        modalInputViewController.lblTitulo.setText(titulo);
        // showView blocks in showAndWait, so the controller getter below only runs after the user
        // has closed the modal.
        showView(root);
        return modalInputViewController.getTxtValor();
    }

    /**
     * Same flow as MostrarInputModal but on the credit-term view, which has no title label to set.
     */
    public String MostrarPlazoCreditoModal(String valorEntrada) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ModalPlazoCredito.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        ModalPlazoCreditoController modalInputViewController = fxmlLoader.getController();
        modalInputViewController.setTxtValor(valorEntrada);
        showView(root);
        return modalInputViewController.getTxtValor();
    }

    /**
     * Selects in the combo the emitter chosen by resolverEmisorSesion and returns it; returns
     * null, selecting nothing, when the combo or its items are null or empty.
     */
    public EmisorDto seleccionarEmisorSesion(ComboBox<EmisorDto> combo) {
        if (combo == null || combo.getItems() == null || combo.getItems().isEmpty()) {
            return null;
        }
        EmisorDto emisor = resolverEmisorSesion(combo.getItems());
        if (emisor != null) {
            combo.getSelectionModel().select(emisor);
        }
        return emisor;
    }

    /**
     * Selects the branch whose id equals GlobalApp.idSucursal, or the first item when there is no
     * session branch or no match, and returns the selected item.
     */
    public SucursalEmisorDto seleccionarSucursalSesion(ComboBox<SucursalEmisorDto> combo) {
        if (combo == null || combo.getItems() == null || combo.getItems().isEmpty()) {
            return null;
        }

        SucursalEmisorDto sucursal = null;
        // Items that are null are skipped during the id comparison.
        if (GlobalApp.idSucursal != null) {
            for (SucursalEmisorDto item : combo.getItems()) {
                if (item != null && GlobalApp.idSucursal.equals(item.getId())) {
                    sucursal = item;
                    break;
                }
            }
        }
        // Fallback: with items [A(id 3), B(id 7)] and GlobalApp.idSucursal 9, no id matches, so A
        // is selected and returned.
        if (sucursal == null) {
            sucursal = combo.getItems().get(0);
        }
        combo.getSelectionModel().select(sucursal);
        return sucursal;
    }

    /**
     * Returns the emitter whose id equals GlobalApp.idEmisor, falling back to the first element
     * when the session id is null or not found; null for a null or empty list.
     */
    public EmisorDto resolverEmisorSesion(List<EmisorDto> emisores) {
        if (emisores == null || emisores.isEmpty()) {
            return null;
        }
        if (GlobalApp.idEmisor != null) {
            for (EmisorDto item : emisores) {
                if (item != null && GlobalApp.idEmisor.equals(item.getId())) {
                    return item;
                }
            }
        }
        // Reached when no element matched; may itself be null if the list's first slot is null.
        return emisores.get(0);
    }

    /**
     * Ends the session and puts the login view into the same window that holds the given scene.
     */
    public void closeSession(Scene scene) {
        try {
            //limpiar variables globales de sesion
            GlobalApp.reset();
            //limpiar variable en memoria Token
            AppContext.getInstance().delete("Token");

            // The global state and the stored token are cleared first, so the login screen loaded
            // below starts without the previous session's data.
            Stage stage = (Stage) scene.getWindow();
            Parent root = FXMLLoader.load(getClass().getResource("/solridor/view/LoginView.fxml"));
            stage.setScene(new Scene(root));
            stage.centerOnScreen();
            stage.show();
        } catch (IOException ex) {
            // A failing login FXML load is only logged; the session is already cleared by then and
            // the old scene stays on screen.
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * true/false
     * false = sesion expirada.
     * @return
     */
    public Boolean isValidSession() {
        // The session counts as valid while the current time is before
        // GlobalApp.sessionExpirationTime, or at any time when GlobalApp.alDia is true.
        return LocalDateTime.now().isBefore(GlobalApp.sessionExpirationTime) || GlobalApp.alDia ? true : false;
    }

    /**
     * Builds an undecorated, application-modal loading window and returns it without showing it;
     * the caller decides when to show and close it.
     */
    public Stage MostrarLoading() {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/LoadingView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        return stage;
    }

    /**
     * Keeps the shared notifications box short: at ten or more children it drops them all, and an
     * empty box is hidden.
     */
    public static void procesaVBoxNotificaciones() {
        // With 10 waiting panes the box is cleared, so the next check sees 0 children and hides
        // it; with 9 nothing changes.
        if (GlobalApp.vBoxNotificaciones.getChildren().size() >= 10) {
            GlobalApp.vBoxNotificaciones.getChildren().clear();
        }

        // Also hides the box when it was already empty before this call.
        if (GlobalApp.vBoxNotificaciones.getChildren().size() == 0) {
            GlobalApp.vBoxNotificaciones.setVisible(false);
        }
    }

    /**
     * Loads a waiting pane for the given receipt, adds it to the shared notifications box and
     * starts sending the receipt through that pane's controller; returns true once the send call
     * returns without throwing.
     */
    public boolean mostrarComprobanteHilo(ComprobanteElectronicoDto comp) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/WaitingView.fxml"));
            AnchorPane ancho = fxmlLoader.load();

            // The pane is added to the box before the controller is configured, so it is visible
            // while the send runs.
            GlobalApp.vBoxNotificaciones.getChildren().add(ancho);
            WaitingViewController waitingViewController = fxmlLoader.getController();
            // The controller gets its own pane, and with it a handle to the node inside the shared
            // box.
            waitingViewController.setAnchorPane(ancho);
            waitingViewController.setTipo(comp.getTipoCom());
            waitingViewController.setComprobanteElectronicoDto(comp);
            waitingViewController.enviarComprobanteElectronico();
            return true;
        } catch (Exception ex) {

            // Any exception from loading, configuring or sending gives false, and nothing is
            // logged.
            return false;
        }
    }

    /**
     * Shows a blocking information message; nothing is returned, so callers continue only after
     * the user closes it.
     */
    public void MostrarModalInfo(String valorEntrada) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MensajeInfoView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        MensajeInfoViewController mensajeInfoViewController = fxmlLoader.getController();
        mensajeInfoViewController.setMensaje(valorEntrada);
        showView(root);
    }

    /**
     * Opens the billing observations editor seeded with the current text.
     */
    public String mostrarModalObsFacturacion(String obs) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/FacturacionObsView.fxml"));
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        FacturacionObsViewController controller = fxmlLoader.getController();
        controller.setObservaciones(obs);
        showView(root);
        // The edited text is returned only when the controller's guardo flag is set; otherwise the
        // text passed in comes back unchanged, so closing without saving keeps the old
        // observations.
        return controller.guardo ? controller.observaciones : obs;
    }

    /**
     * Returns true when the product already has a CABYS code or the user assigned one; false when
     * the user declines in the notice or closes the search without a selection.
     */
    public boolean mostrarModalValidaCabys(ProductoServicioDto productoServicioDto) {
        // The code counts as missing when it is null or an empty string; any other value skips all
        // dialogs.
        if (productoServicioDto.getCodigoCabys() == null || productoServicioDto.getCodigoCabys().isEmpty()) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MensajeCabysView.fxml"));
            Parent root = null;
            try {
                root = (Parent) fxmlLoader.load();
            } catch (IOException ex) {
                Logger.getLogger(ParametrosGeneController.class.getName())
                        .log(Level.SEVERE, null, ex);
            }
            MensajeCabysViewController controller = fxmlLoader.getController();
            controller.setProductoServicio(productoServicioDto);
            showView(root);
            // The notice modal only records the user's choice; the CABYS search opens after it has
            // closed.
            if (controller.isAsignar()) {
                //abre busqueda de cabys.
                CabysTv cabysSeleccionado = mostrarBusquedaCabys();
                if (cabysSeleccionado == null) {
                    return false;
                }

                // The code is written into the DTO before the save, so the caller's object keeps
                // it even when the save below fails.
                productoServicioDto.setCodigoCabys(cabysSeleccionado.getCodigo());

                ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
                // The DTO is saved through the service registered in AppContext under
                // "ProductoServicioService".
                Respuesta respuesta = service.saveProductoServicio(productoServicioDto);
                if (respuesta.getEstado()) {
                    MostrarModalInfo("Producto/Servicio actualizado correctamente.");
                } else {
                    MostrarModalInfo("Error al actualizar el código CABYS del Producto/Servicio.");
                }
                // True is returned whether or not the save succeeded; the outcome is reported to
                // the user only through the message modals above.
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the CABYS search and returns the chosen entry, or null when the controller's
     * selecciono flag is not set.
     */
    private CabysTv mostrarBusquedaCabys() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/CabysView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(MantProductoServicioViewController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        CabysViewController controller = fxmlLoader.getController();

        showView(root);
        return controller.selecciono ? controller.cabysSeleccionado : null;
    }

    /**
     * Overload that gives the update view a local file instead of a manifest.
     */
    public void MostrarModalActualizacion(File file) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ActualizacionView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        ActualizacionViewController controller = fxmlLoader.getController();
        controller.setFile(file);
        showView(root);
    }

    /** Muestra la vista de actualización obligatoria. */
    public void MostrarModalActualizacion(UpdateManifest manifest) {
        // Shares mostrarActualizacion with the optional variant; only the flag passed on differs.
        mostrarActualizacion(manifest, true);
    }

    /** Muestra la vista de actualización opcional. */
    public void MostrarModalActualizacionOpcional(UpdateManifest manifest) {
        mostrarActualizacion(manifest, false);
    }

    /**
     * Loads the update view and gives its controller the manifest and the mandatory flag before
     * the blocking show.
     */
    private void mostrarActualizacion(UpdateManifest manifest, boolean obligatoria) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ActualizacionView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        ActualizacionViewController controller = fxmlLoader.getController();
        controller.setManifest(manifest);
        controller.setObligatoria(obligatoria);
        showView(root);
    }

    /**
     * Returns the controller's isContinuar value after the confirmation window closes.
     */
    public boolean getConfirmacionMensajeView(String valorEntrada) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MensajeConfirmacionView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        MensajeConfirmacionViewController controller = fxmlLoader.getController();
        controller.setMensaje(valorEntrada);

        showView(root);
        return controller.isContinuar();
    }

    /**
     * Returns the controller's observacion field once the window closes, whatever the user did.
     */
    public String getConfirmacionMensajeInputView(String valorEntrada) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MensajeConfirmacionInputView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        MensajeConfirmacionInputViewController controller = fxmlLoader.getController();
        controller.setMensaje(valorEntrada);

        showView(root);
        return controller.observacion;
    }

    /**
     * Shows the delete confirmation and returns isDelete once the window is closed.
     */
    public boolean getConfirmacionEliminacion() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MensajeEliminarView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        MensajeEliminarViewController controller = fxmlLoader.getController();
        showView(root);
        return controller.isDelete();
    }

    //    modal medios de pago view
    public List<MedioPagoDto> MostrarModalMedioPago(List<MedioPagoDto> mediosPago, BigDecimal montoFactura) {
        // Gives the payment-method editor the current list and the invoice total, then returns the
        // controller's mediosPago list after the window closes.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MediosPagoView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        MediosPagoViewController mediosPagoViewController = fxmlLoader.getController();
        mediosPagoViewController.cargarMediosPago(mediosPago, montoFactura);
        showView(root);
        return mediosPagoViewController.mediosPago;
    }

    //    modal de descuento ModalTipoDescuentoViewController
    public CodigoDescuentoDto MostrarModalDescuento(DetalleComprobanteTv tv) {
        // Opens the discount picker for one invoice line.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ModalTipoDescuentoView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        // The line's current code and amount are captured before the modal opens, so a cancel can
        // return them; getMontoDescuento is unboxed to double here, so the line must already hold
        // an amount.
        CodigoDescuentoDto origalDescuento = new CodigoDescuentoDto(tv.getCodigoDescuento(), tv.getMontoDescuento().doubleValue());
        ModalTipoDescuentoViewController controller = fxmlLoader.getController();
        controller.setDetalleComprobanteTv(tv);
        showView(root);
        // Cancelled gives back the snapshot; otherwise the discount built by the controller.
        return controller.isCancelled() ? origalDescuento : controller.getDescuento();
    }

    //    modal para ingresar receptor, devuelva un receptor
    public ReceptorDto ReceptorViewController(ReceptorDto receptor) {
        // Opens the receiver maintenance form for the given receiver and returns the controller's
        // receptorDto field after the window closes.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantReceptorView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        MantReceptorViewController receptorViewController = fxmlLoader.getController();
        receptorViewController.setReceptor(receptor);
        // Unlike the full-screen modals, this form opens in a resizable window sized by
        // showResizableView from the 1100 by 680 request.
        showResizableView(root, "Cliente", 1100, 680);
        return receptorViewController.receptorDto;
    }

    /**
     * Delegates to the paginated search with the same arguments.
     */
    public ProductoServicioDto mostrarBusquedaPS(Integer idEmisor, Integer idSucursal, String invCompartido) {
        return mostrarBusquedaPSPaginado(idEmisor, idSucursal, invCompartido);
    }

    /**
     * Opens the paginated product and service search scoped to one emitter, branch and
     * shared-inventory setting.
     */
    public ProductoServicioDto mostrarBusquedaPSPaginado(Integer idEmisor, Integer idSucursal, String invCompartido) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/BusquedaProductoServicioPaginadoView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        BusquedaProductoServicioPaginadoViewController viewController = fxmlLoader.getController();
        viewController.setIdEmisor(idEmisor);
        viewController.setIdSucursal(idSucursal);
        viewController.setInvCompartido(invCompartido);
        // The emitter, branch and shared-inventory setting are set before cargarInicial runs, and
        // all of it happens before the window is shown.
        viewController.cargarInicial();

        showView(root);
        // Null means the user closed the search without choosing an item.
        return viewController.selecciono ? viewController.getProductosServicioSeleccionado() : null;
    }

    /**
     * Opens the customer form for an emitter, optionally prefilled, and returns the receiver only
     * when the controller's guardo flag is set; null otherwise.
     */
    public ReceptorDto ClienteViewController(Integer idEmisor, ReceptorDto receptor, Boolean validateCustomer) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ClienteView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        ClienteViewController clienteViewController = fxmlLoader.getController();
        clienteViewController.setIdEmisor(idEmisor);
        // With a null receiver the form opens without a prefilled receiver.
        if (receptor != null) {
            clienteViewController.setReceptor(receptor);
            // validateCustomer is called only when requested and the identification number is
            // neither null nor empty.
            if (validateCustomer && receptor.getNumeroIdentificacion() != null
                    && !receptor.getNumeroIdentificacion().isEmpty()) {
                clienteViewController.validateCustomer(receptor.getNumeroIdentificacion());
            }
        }

        showView(root);
        return clienteViewController.guardo ? clienteViewController.receptorDto : null;
    }

    /**
     * Runs the customer search, then sends the user into the customer form either to create a new
     * customer or to review the selected one.
     */
    public ReceptorDto BusquedaClientesController(Integer idEmisor) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/BusquedaClienteView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        BusquedaClienteViewController busquedaClienteViewController = fxmlLoader.getController();
        busquedaClienteViewController.setIdEmisor(idEmisor);
        showView(root);
        // The create path is checked first, so crearNuevo wins if both it and selecciono are set.
        if (busquedaClienteViewController.crearNuevo) {
            // A new empty receiver is passed with no validation, because there is no
            // identification number yet.
            ReceptorDto creado = ClienteViewController(idEmisor, new ReceptorDto(), false);
            // A created customer is accepted only with a non-empty name; otherwise null is
            // returned as if nothing was created.
            if (creado != null && creado.getNombre() != null && !creado.getNombre().isEmpty()) {
                return creado;
            }
            return null;
        }

        if (busquedaClienteViewController.selecciono) {
            ReceptorDto seleccionado = busquedaClienteViewController.getReceptorSeleccionado();
            // The selected receiver goes through the form with validation on, so the caller gets
            // the receiver only if the user saves there.
            return ClienteViewController(idEmisor, seleccionado, true);
        }

        return null;
    }

    /**
     * Lets the user pick the collaborator for the invoice; returns the controller's collaborator
     * when aplico is set, otherwise the one passed in.
     */
    public Colaborador mostrarColaboradorFactView(Colaborador colaboradorActual) {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/ColaboradorFacView.fxml"));
        Parent root = null;
        try {
            root = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
        ColaboradorFacViewController controller = fxmlLoader.getController();
        controller.setColaboradorActual(colaboradorActual);
        showView(root);
        return controller.aplico ? controller.getColaboradorActual() : colaboradorActual;
    }

    //  llenar medios de pago 01-Efectivo,02-Tarjeta,03-Cheque
    public List<MedioPagoDto> llenarMedioPagos() {
        // Builds a fresh list on each call, so callers can change amounts without affecting other
        // lists.
        List<MedioPagoDto> mediosPago = new ArrayList<>();
        // Every method starts with a zero amount, and only this first entry gets true as its last
        // constructor argument.
        MedioPagoDto medio1 = new MedioPagoDto("01", "Efectivo", new BigDecimal(BigInteger.ZERO), true);
        MedioPagoDto medio2 = new MedioPagoDto("02", "Tarjeta", new BigDecimal(BigInteger.ZERO), false);
        MedioPagoDto medio3 = new MedioPagoDto("03", "Cheque", new BigDecimal(BigInteger.ZERO), false);
        MedioPagoDto medio4 = new MedioPagoDto("04", "Transferencia – depósito bancario", new BigDecimal(BigInteger.ZERO), false);
        MedioPagoDto medio5 = new MedioPagoDto("05", "Recaudado por terceros", new BigDecimal(BigInteger.ZERO), false);
        MedioPagoDto medio6 = new MedioPagoDto("06", "Sinpe movil", new BigDecimal(BigInteger.ZERO), false);
        MedioPagoDto medio7 = new MedioPagoDto("07", "Plataforma digital", new BigDecimal(BigInteger.ZERO), false);
        // This entry uses code "99", not "08", and stays last in the list.
        MedioPagoDto medio8 = new MedioPagoDto("99", "Otro", new BigDecimal(BigInteger.ZERO), false);

        mediosPago.add(medio1);
        mediosPago.add(medio2);
        mediosPago.add(medio3);
        mediosPago.add(medio4);
        mediosPago.add(medio5);
        mediosPago.add(medio6);
        mediosPago.add(medio7);
        mediosPago.add(medio8);

        return mediosPago;
    }

    /**
     * Loads an image from the resources folder by file name; any failure while constructing the
     * Image gives null.
     */
    public Image obtenerImagen(String nombre) {
        try {
            Image image = new Image("/solridor/resources/" + nombre);
            return image;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Adds a listener that puts the previous text back whenever the new text does not fully match
     * the validation pattern, since String.matches must match the whole string.
     */
    public static void setValidationTextField(JFXTextField textField, VALIDACION validacion) {
        textField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Reverting with setText fires this listener again with the old text as the new
                // value; a field that started with non-matching text could only be set to matching
                // text.
                if (!newValue.matches(validacion.VALUE())) {
                    textField.setText(oldValue);
                }
            }
        });
    }

    /**
     * Same validation as the JFXTextField overload, for plain JavaFX text fields.
     */
    public static void setValidationTextField(TextField textField, VALIDACION validacion) {
        textField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches(validacion.VALUE())) {
                    textField.setText(oldValue);
                }
            }
        });
    }

    /**
     * Checks the whole string against the pattern; a null email throws when the matcher is
     * created.
     */
    public static boolean validateEmail(String email) {
        String regex = "\\s*\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\\s*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Compares two version strings ignoring case; the call goes on versionDocWs, so a null there
     * is caught and gives false.
     */
    public static boolean isVersion(String versionDocBd, String versionDocWs) {
        try {
            // A null versionDocBd with a non-null versionDocWs also gives false, since
            // equalsIgnoreCase(null) returns false.
            return versionDocWs.equalsIgnoreCase(versionDocBd);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each date helper returns null for a null date instead of throwing.
     */
    public static String getDateFormated(LocalDateTime date) {
        return date != null ? date.format(formatter) : null;
    }

    public static String getDateSimpleFormated(LocalDateTime date) {
        return date != null ? date.format(formatterDate) : null;
    }

    public static String getDateApiFormated(LocalDateTime date) {
        return date != null ? date.format(formatterDateApi) : null;
    }

    public static String getDateFormatedSort(LocalDateTime date) {
        return date != null ? date.format(formatterSort) : null;
    }

    /**
     * A null amount gives null, not "0.00".
     */
    public static String getDecimalFormated(BigDecimal value) {
        return value != null ? formatterDecimal.format(value) : null;
    }

    /**
     * True when a current cash register exists, has an id, and its state is not "C" in any letter
     * case.
     */
    public boolean isCajaAbierta() {
        // Refreshes GlobalApp.cajaActual from the service first, so the check below reads the
        // latest register for the session branch.
        getUltimaCaja();
        return GlobalApp.cajaActual != null && GlobalApp.cajaActual.getId() != null
                && !GlobalApp.cajaActual.getEstado().equalsIgnoreCase("C") ? true : false;

    }

    /**
     * Fetches the last cash register for GlobalApp.idSucursal and stores it in
     * GlobalApp.cajaActual as well as returning it.
     */
    public CajaDto getUltimaCaja() {

        CajasService service = (CajasService) AppContext.getInstance().get("CajasService");
        Respuesta respuesta = service.getUltimaCaja(GlobalApp.idSucursal);

        CajaDto cajaDto = null;
        // On a failed response cajaDto stays null, so the stored global is cleared instead of
        // keeping the previous register.
        if (respuesta.getEstado()) {
            cajaDto = (CajaDto) respuesta.getResultado(ESTADO.OK.VALUE());
        }
        GlobalApp.cajaActual = cajaDto;
        return cajaDto;
    }

    /**
     * Shows a root full screen in a transparent, application-modal window and blocks until it
     * closes; the dialog helpers above rely on this block to read controller results.
     */
    public static void showView(Parent root) {
        Stage stage = new Stage();
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        FactuxTheme.apply(scene);
        scene.setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setMaximized(true);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);
        // showAndWait returns only when the window is closed, which is what lets callers read the
        // controller's fields right after.
        stage.showAndWait();
    }

    /**
     * Like showView but with a fixed, non-resizable size, centred on the screen.
     */
    public static void showDialog(Parent root, double width, double height) {
        Stage stage = new Stage();
        Scene scene = new Scene(root, width, height);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        FactuxTheme.apply(scene);
        scene.setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setWidth(width);
        stage.setHeight(height);
        stage.centerOnScreen();
        stage.showAndWait();
    }

    /**
     * Shows a decorated, resizable, application-modal window with the app icon and theme, sized
     * from the request but kept within the screen.
     */
    public static void showResizableView(Parent root, String title, double width, double height) {
        Stage stage = new Stage();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        FactuxTheme.apply(scene);
        FactuxTheme.applyWindowIcon(stage);
        stage.initModality(Modality.APPLICATION_MODAL);
        // A null or empty title falls back to "Factux".
        stage.setTitle(title == null || title.isEmpty() ? "Factux" : title);
        stage.setResizable(true);
        stage.setMinWidth(960);
        stage.setMinHeight(620);
        // Visual bounds leave out areas such as the taskbar, so the size is fitted to the usable
        // screen area.
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Each side is the request capped at the screen size minus 48 but never below the minimum:
        // on a 1366 by 728 area, 1100 by 680 stays 1100 by 680; on a 728 height, 620 is the floor,
        // since 728 minus 48 is 680.
        double w = Math.min(width, Math.max(960, bounds.getWidth() - 48));
        // When the screen minus 48 is under 620 the floor wins, so a height request of 680 on a
        // 600-high area becomes 620.
        double h = Math.min(height, Math.max(620, bounds.getHeight() - 48));
        stage.setWidth(w);
        stage.setHeight(h);
        stage.centerOnScreen();
        stage.showAndWait();
    }

    /**
     * Prints a filled Jasper report to the company's configured printer, without dialogs and with
     * one copy; returns false after showing a message when the export throws JRException.
     */
    public boolean printInvoice(JasperPrint jasperPrint) {
        try {
            //*** imprimir ***//
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            // The PageFormat is only read and passed to defaultPage; its result is not used later.
            PageFormat pageFormat = PrinterJob.getPrinterJob().defaultPage();
            printerJob.defaultPage(pageFormat);
            
            // Always index 0: the first printer found by the lookup below.
            int selectedService = 0;
          
            String printerNameShort = null;
            //impresora configurada por empresa
            EmpresaDto empresa = getEmpresaParam();
            if (empresa != null) {
                printerNameShort = empresa.getImpresoraService();
            }
            // A null attribute set makes the lookup return every installed print service, not only
            // the configured one.
            AttributeSet attributeSet = printerNameShort != null
                    ? new HashPrintServiceAttributeSet(new PrinterName(printerNameShort, null))
                    : null;
            // With a name given, the result normally holds only services with that printer name,
            // and may be empty.
            PrintService[] printServiceDefault = PrintServiceLookup.lookupPrintServices(null, attributeSet);
            try {
                // Setting the service on the job checks that index 0 exists and is accepted before
                // the export uses it.
                printerJob.setPrintService(printServiceDefault[selectedService]);
            } catch (PrinterException | ArrayIndexOutOfBoundsException e) {
                // When the named printer is missing or refused, the lookup is repeated without a
                // filter so the first installed printer is used.
                printServiceDefault = PrintServiceLookup.lookupPrintServices(null, null);
            }

            PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
            // Exactly one copy is requested per print.
            printRequestAttributeSet.add(new Copies(1));

            JRPrintServiceExporter exporter = new JRPrintServiceExporter();

            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            // The exporter prints to the same first service; its own attribute set is passed so
            // the job matches that printer.
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, printServiceDefault[selectedService]);
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printServiceDefault[selectedService].getAttributes());
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);
            // Both dialogs are turned off so printing runs without any user interaction.
            exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
            exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
            exporter.exportReport();
        } catch (JRException e) {
            FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
            funcionesGenerales.MostrarModalInfo("No se pudo imprimir el tiquete. Error: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Loads the session company through the service registered as "EmpresaService"; null when the
     * response is not successful.
     */
    private EmpresaDto getEmpresaParam() {

        EmpresaService service = (EmpresaService) AppContext.getInstance().get("EmpresaService");
        Respuesta respuesta = service.getEmpresa(GlobalApp.idEmpresa);
        // The company is read from the result key "Empresa" rather than the OK key used elsewhere.
        if (respuesta.getEstado()) {
            EmpresaDto empresaDto = (EmpresaDto) respuesta.getResultado("Empresa");
            return empresaDto;
        }

        return null;
    }

    /**
     * Looks up a customer by identification number on another thread, giving an empty Optional
     * when the service reports failure or returns no customer.
     */
    public static CompletableFuture<Optional<Customer>> fetchCustomerAsync(String numeroIdentificacion) {
        // The service is taken from AppContext on the calling thread, before the async task
        // starts.
        CustomerService customerService = (CustomerService) AppContext.getInstance().get("CustomerService");
        // supplyAsync with no executor runs the lookup on the common ForkJoinPool, so callers must
        // switch back to the JavaFX thread before touching the UI with the result.
        return CompletableFuture.supplyAsync(() -> {
            Respuesta respuesta = customerService.getCustomer(numeroIdentificacion);

            // An exception thrown by the service completes the future exceptionally instead of
            // giving an empty Optional.
            if (respuesta.getEstado()) {
                return Optional.ofNullable((Customer) respuesta.getResultado(ESTADO.OK.VALUE()));
            } else {
                return Optional.empty();
            }

        });
    }

    /**
     * Fetches the exchange rate the same way as fetchCustomerAsync: service resolved now, call
     * made on the common pool, empty Optional on failure or a null result.
     */
    public static CompletableFuture<Optional<ExchangeRate>> fetchExchangeRateAsync() {
        ExchangeRateService exchangeRateService = (ExchangeRateService) AppContext.getInstance().get("ExchangeRateService");
        return CompletableFuture.supplyAsync(() -> {
            Respuesta respuesta = exchangeRateService.getExchangeRate();

            if (respuesta.getEstado()) {
                return Optional.ofNullable((ExchangeRate) respuesta.getResultado(ESTADO.OK.VALUE()));
            } else {
                return Optional.empty();
            }

        });
    }
}
