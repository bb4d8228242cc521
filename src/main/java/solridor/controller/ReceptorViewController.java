/*
 * Lists the receptors (clients) of the emisor picked in a combo box as a paged table sorted by
 * name, and opens the receptor form to create or edit one. initialize sets up the columns and the
 * Enter key, then loads the emisores of GlobalApp.idEmpresa. Once the first emisor is selected,
 * cargarPagina requests a page through FxIo.supply, and aplicarPaginaReceptores fills the table,
 * the pager buttons and the summary label. pageActual and totalPages keep the last page the
 * service reported and bound the previous/next handlers. Row buttons either swap the main panel's
 * content for the form, or delete after confirmation and reload the current page.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.PageResponse;
import solridor.model.ReceptorDto;
import solridor.model.ReceptorTv;
import solridor.service.EmisorService;
import solridor.service.ReceptorService;
import solridor.util.AppContext;
import solridor.util.FactuxIcons;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ReceptorViewController implements Initializable {

    /**
     * Paging and sort settings sent unchanged with every request built in cargarPagina; page
     * numbers themselves are zero-based.
     */
    private static final int PAGE_SIZE = 20;
    private static final String SORT_BY = "recNombre";
    private static final String SORT_DIR = "ASC";

    /**
     * Row last chosen for edit or delete; it starts as an empty DTO instead of null.
     */
    public ReceptorDto receptorSeleccionado = new ReceptorDto();

    @FXML
    private TextField txtNombre;
    @FXML
    ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private TableView<ReceptorTv> tv_receptores;
    @FXML
    private TableColumn<ReceptorTv, String> tbcNombre;
    @FXML
    private TableColumn<ReceptorTv, String> tbcIdentificacion;
    @FXML
    private TableColumn<ReceptorTv, String> tbcTelefono;
    @FXML
    private TableColumn<ReceptorTv, String> tbcCorreo;
    @FXML
    private TableColumn<ReceptorTv, String> tbcEstado;
    @FXML
    private TableColumn<ReceptorTv, Void> tbcAcciones;
    @FXML
    private Label lblResumen;
    @FXML
    private Label lblPaginaActual;
    @FXML
    private JFXButton btnPaginaAnterior;
    @FXML
    private JFXButton btnPaginaSiguiente;

    ObservableList<EmisorDto> emisoresLista;
    EmisorDto emisorSeleccionado = null;
    ObservableList<ReceptorTv> receptoresTv;
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * pageActual is zero-based and totalPages stays 0 until the first successful page arrives;
     * both come from the service's PageResponse, not from the requested page.
     */
    private int pageActual   = 0;
    private int totalPages   = 0;
    /**
     * True only while cargarEmisores fills and selects the combo, so onCbxEmisorChanged ignores
     * that programmatic change and the first page is loaded exactly once, explicitly.
     */
    private boolean cargandoEmisores = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Column factories are installed before any data is loaded so the first page renders with
        // values and action buttons.
        crearRelacionTv();
        tv_receptores.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        txtNombre.setOnKeyPressed(e -> {
            // Enter restarts from page 0 because a new filter can change the number of pages.
            if (e.getCode() == KeyCode.ENTER) cargarPagina(0);
        });
        cargarEmisores();
    }

    private void cargarEmisores() {
        // idEmpresa is read once here so the supplier uses the value current at call time.
        final Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply("factux-receptores-emi",
                () -> {
                    EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
                    return emisorService.getEmisorIdEmpresa(idEmpresa);
                },
                respuesta -> {
                    // A null or failed response leaves the combo empty and shows no notification.
                    if (respuesta != null && respuesta.getEstado()) {
                        emisoresLista = FXCollections.observableArrayList(
                                (List<EmisorDto>) respuesta.getResultado("Emisores"));
                        cargandoEmisores = true;
                        cbxEmisor.setItems(emisoresLista);
                        // On an empty list selectFirst leaves the selection null, and the check
                        // below then skips loading.
                        cbxEmisor.getSelectionModel().selectFirst();
                        cargandoEmisores = false;
                        if (cbxEmisor.getSelectionModel().getSelectedItem() != null) {
                            cargarPagina(0);
                        }
                    }
                },
                (javafx.scene.Node) cbxEmisor
        );
    }
    @FXML
    private void OnBtnCrearReceptor(ActionEvent event) {
        abrirFormularioCliente(true, null);
    }

    /**
     * Rows whose DTO is null are ignored rather than opening an empty form.
     */
    private void onEditarFila(ReceptorTv fila) {
        if (fila == null || fila.getReceptor() == null) {
            return;
        }
        receptorSeleccionado = fila.getReceptor();
        editarReceptor(receptorSeleccionado);
    }
    private void onEliminarFila(ReceptorTv fila) {
        if (fila == null || fila.getReceptor() == null) return;
        receptorSeleccionado = fila.getReceptor();
        // Nothing is deleted unless the user confirms; the service result only selects the
        // notification shown.
        if (funcionesGenerales.getConfirmacionEliminacion()) {
            ReceptorService service = (ReceptorService) AppContext.getInstance().get("ReceptorService");
            Respuesta respuesta = service.deleteReceptor(receptorSeleccionado.getId());
            if (respuesta.getEstado()) {
                NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Cliente eliminado correctamente.");
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al eliminar el cliente, intente de nuevo.");
            }
            // Reloads the same page; if the delete emptied it, aplicarPaginaReceptores steps back
            // one page.
            if (!cbxEmisor.getItems().isEmpty())
                cargarPagina(pageActual);
        }
    }

    @FXML
    private void onCbxEmisorChanged() {
        if (cargandoEmisores || cbxEmisor.getItems().isEmpty()) return;
        cargarPagina(0);
    }

    @FXML
    private void onBtnBuscar() {
        if (!cbxEmisor.getItems().isEmpty()) cargarPagina(0);
    }

    @FXML
    private void onPaginaAnterior(ActionEvent event) {
        // Stays on page 0 when already on the first page.
        if (pageActual > 0) cargarPagina(pageActual - 1);
    }

    @FXML
    private void onPaginaSiguiente(ActionEvent event) {
        // With totalPages 3 and pageActual 2 this does nothing, since 2 is not below 3 - 1.
        if (pageActual < totalPages - 1) cargarPagina(pageActual + 1);
    }

    private void crearRelacionTv() {
        // Each column binds straight to the matching property of ReceptorTv, so changes to those
        // properties show without reloading.
        tbcCorreo.setCellValueFactory(cd -> cd.getValue().correo);
        tbcIdentificacion.setCellValueFactory(cd -> cd.getValue().identificacion);
        tbcTelefono.setCellValueFactory(cd -> cd.getValue().telefono);
        tbcEstado.setCellValueFactory(cd -> cd.getValue().estado);
        tbcNombre.setCellValueFactory(cd -> cd.getValue().nombre);
        Callback<TableColumn<ReceptorTv, Void>, TableCell<ReceptorTv, Void>> accionCellFactory =
                (final TableColumn<ReceptorTv, Void> column) -> {
            // Cells are reused by the table, so the two buttons and their box are built once per
            // cell and only rebound in updateItem.
            TableCell<ReceptorTv, Void> cell = new TableCell<ReceptorTv, Void>() {
                private final JFXButton btnEditar   = new JFXButton();
                private final JFXButton btnEliminar = new JFXButton();
                private final HBox box = new HBox(4);

                {
                    FactuxIcons.asRowAction(btnEditar, "pencil", "Editar", false);
                    FactuxIcons.asRowAction(btnEliminar, "trash", "Eliminar", true);
                    box.getChildren().addAll(btnEditar, btnEliminar);
                    box.setAlignment(Pos.CENTER);
                }

                @Override
                protected void updateItem(Void item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // The row is looked up by index on every update and the handlers are
                        // reset, because a reused cell may now show a different row.
                        ReceptorTv fila = getTableView().getItems().get(getIndex());
                        btnEditar.setOnAction(e   -> onEditarFila(fila));
                        btnEliminar.setOnAction(e -> onEliminarFila(fila));
                        setGraphic(box);
                    }
                }
            };
            cell.setAlignment(Pos.CENTER_LEFT);
            return cell;
        };

        tbcAcciones.setCellFactory(accionCellFactory);
    }

    private void cargarPagina(int page) {
        // Without a selected emisor no request is made and no message is shown.
        if (cbxEmisor.getSelectionModel().getSelectedItem() == null) return;
        if (GlobalApp.idEmpresa == null) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                    "No hay una empresa activa para consultar clientes.");
            return;
        }

        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        String filtro = txtNombre.getText();
        // A blank or whitespace-only filter becomes null so it does not restrict the search.
        if (filtro != null && filtro.trim().isEmpty()) filtro = null;

        // Values are copied into final locals for the supplier lambda; the requested page is also
        // passed to the callback so it can step back.
        final Integer emisorId = emisor.getId();
        final Integer idEmpresa = GlobalApp.idEmpresa;
        final String filtroFinal = filtro;
        final int pageFiltro = page;

        FxIo.supply("factux-receptores",
                () -> {
                    ReceptorService receptorService = (ReceptorService) AppContext.getInstance().get("ReceptorService");
                    return receptorService.getReceptoresPaginado(
                            emisorId, idEmpresa, filtroFinal,
                            pageFiltro, PAGE_SIZE, SORT_BY, SORT_DIR);
                },
                respuesta -> aplicarPaginaReceptores(respuesta, pageFiltro),
                tv_receptores
        );
    }

    private void aplicarPaginaReceptores(Respuesta respuesta, int page) {
        // Uses the service's message when present, otherwise a generic one.
        if (respuesta == null || !respuesta.getEstado()) {
            String mensaje = respuesta != null && respuesta.getMensaje() != null
                    ? respuesta.getMensaje()
                    : "Error al cargar clientes.";
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, mensaje);
            return;
        }

        PageResponse<ReceptorDto> pageResponse =
                (PageResponse<ReceptorDto>) respuesta.getResultado("PageResponse");

        // With no content the table and summary are cleared, but the pager state and buttons keep
        // their previous values.
        if (pageResponse == null || pageResponse.getContent() == null) {
            tv_receptores.getItems().clear();
            actualizarResumen(0, 0, 0);
            return;
        }
        // An empty page past the first, e.g. page 2 after its only row was deleted, reloads page
        // 1; the recursion ends at page 0.
        if (pageResponse.getContent().isEmpty() && page > 0) {
            cargarPagina(page - 1);
            return;
        }
        ObservableList<ReceptorDto> receptores =
                FXCollections.observableArrayList(pageResponse.getContent());
        tv_receptores.getItems().clear();
        // The table must be filled before actualizarResumen runs, because that method counts the
        // rows now in the table.
        tv_receptores.setItems(converterTv(receptores));
        // Takes the page number from the response, not the requested one.
        pageActual = pageResponse.getNumber();
        totalPages = pageResponse.getTotalPages();
        actualizarResumen(pageResponse.getNumber(), pageResponse.getSize(), pageResponse.getTotalElements());
        if (btnPaginaAnterior != null) {
            btnPaginaAnterior.setDisable(pageResponse.isFirst());
        }
        if (btnPaginaSiguiente != null) {
            // Next is also disabled when there are no pages at all.
            btnPaginaSiguiente.setDisable(pageResponse.isLast() || totalPages == 0);
        }
        if (lblPaginaActual != null) {
            // Shown one-based; with 0 pages pageActual is 0 and the label reads "1 / 1".
            lblPaginaActual.setText((pageActual + 1) + " / " + (totalPages == 0 ? 1 : totalPages));
        }
    }

    private void actualizarResumen(int number, int pageSize, long total) {
        if (lblResumen == null) return;
        if (total == 0) {
            lblResumen.setText("Mostrando 0 a 0 de 0 resultados");
            return;
        }
        int from = number * pageSize + 1;
        // The end uses the real row count, so a short last page is right: page 2, size 20, 5 rows
        // gives "Mostrando 41 a 45".
        int to = number * pageSize + tv_receptores.getItems().size();
        lblResumen.setText("Mostrando " + from + " a " + to + " de " + total + " resultados");
    }

    private ObservableList<ReceptorTv> converterTv(ObservableList<ReceptorDto> receptores) {
        // This local list shadows the receptoresTv field, which this method leaves unchanged.
        ObservableList<ReceptorTv> receptoresTv = FXCollections.observableArrayList();
        for (ReceptorDto recDto : receptores) {
            ReceptorTv recTv = new ReceptorTv(recDto);
            receptoresTv.add(recTv);
        }
        return receptoresTv;
    }

    public void editarReceptor(ReceptorDto receptor) {
        abrirFormularioCliente(false, receptor);
    }

    private void abrirFormularioCliente(boolean nuevo, ReceptorDto receptor) {
        // The form needs an emisor id, so without a selection only a warning is shown.
        if (cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING,
                    "Seleccione un emisor.");
            return;
        }
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                    .getResource("/solridor/view/MantReceptorView.fxml"));
            javafx.scene.Parent root = fxmlLoader.load();

            // The controller exists only after load(), so it is configured afterwards.
            MantReceptorViewController controller = fxmlLoader.getController();
            controller.comoPagina = true;
            controller.desdeFacturacion = false;
            controller.setIdEmisor(cbxEmisor.getSelectionModel().getSelectedItem().getId());
            if (!nuevo && receptor != null) {
                controller.setReceptor(receptor);
            }
            if (GlobalApp.panelPrincipalGlobal != null) {
                // The form replaces all children of the main panel; if that panel is null the form
                // is loaded but not shown.
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(root);
            }
        } catch (Exception ex) {
            Logger.getLogger(ReceptorViewController.class.getName())
                    .log(Level.SEVERE, "No se pudo abrir el cliente en página.", ex);
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                    "No se pudo abrir el cliente. Intente de nuevo.");
        }
    }
}
