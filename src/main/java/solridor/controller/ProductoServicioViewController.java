/*
 * Drives the product or service inventory screen. It lists items for the chosen emitter and branch
 * in a table and opens the maintenance view to create or edit an item. initialize loads the
 * emitters, picks the session's emitter and branch, binds the table columns and runs a first
 * query. Each later query goes through getProductosServicios, which reads the selected combos, the
 * shared-inventory flag of emisorSeleccionado and the tipo filter, and replaces the table rows
 * with the result. The search, emitter change, edit, delete and setTipo handlers all end in that
 * same query.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.ProductoServicioTv;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.ProductoServicioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class ProductoServicioViewController implements Initializable {

    @FXML
    JFXButton btnCrearPS;

    @FXML
    private Label lblTitulo;

    @FXML
    ComboBox<SucursalEmisorDto> cbxSucursal;

    @FXML
    ComboBox<EmisorDto> cbxEmisor;

    @FXML
    private TableView<ProductoServicioLte> tv_productoServicio;

    /**
     * Text columns whose values come from the String properties bound in crearRelacionTv.
     */
    @FXML
    private TableColumn<ProductoServicioLte, String> tbcCodigo, tbcTipo, tbcUnidad, tbcDetalle;
    /**
     * Numeric columns; only tbcImpuesto gets a custom cell that formats its value, and the others
     * use the default cell text.
     */
    @FXML
    private TableColumn<ProductoServicioLte, Number> tbcImpuesto, tbcPrecioUnidad, tbcPrecioImp, tbcStock;

    @FXML
    private TextField txtDescripcion;

    ObservableList<ProductoServicioTv> productosServiciosTv;
    /**
     * Rows shown in the table, replaced as a whole after each successful query.
     */
    ObservableList<ProductoServicioLte> productosServicios;

    /**
     * Full DTO fetched again by id before an edit or delete, because the table rows are only
     * ProductoServicioLte.
     */
    ProductoServicioDto productosServicioSeleccionado;

    ObservableList<EmisorDto> emisoresLista;
    /**
     * Supplies the shared-inventory flag for every query, even in calls that take the emitter id
     * from cbxEmisor, so it must stay in step with the combo selection.
     */
    EmisorDto emisorSeleccionado = null;

    ObservableList<SucursalEmisorDto> sucursalLista;

    /**
     * English grouping and decimal point, so a tax amount of 1234.5 shows as "1,234.5".
     */
    NumberFormat currencyFormat = NumberFormat.getInstance(Locale.ENGLISH);
    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * Type filter passed to the service; null until setTipo is called. "P" selects the products
     * title.
     */
    String tipo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Emitters must be loaded before the session selection can pick one from cbxEmisor.
        cargarEmisores();
        emisorSeleccionado = funcionesGenerales.seleccionarEmisorSesion(cbxEmisor);
        if (emisorSeleccionado != null) {
            cargarSucursales(emisorSeleccionado.getId());
            funcionesGenerales.seleccionarSucursalSesion(cbxSucursal);
        }
        // Columns are bound before the first query so that the rows render when they arrive.
        crearRelacionTv();
        // Queries only when a branch is selected, because the branch id is read from the combo.
        if (emisorSeleccionado != null && !cbxSucursal.getSelectionModel().isEmpty()) {
            getProductosServicios(emisorSeleccionado.getId(), txtDescripcion.getText(), emisorSeleccionado.getInventarioCompartido(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
        }
    }

    /**
     * Clears the branch combo first, so a failed response leaves it empty, and callers that check
     * for an empty selection then skip the query.
     */
    private void cargarSucursales(Integer IdEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(IdEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            // A default branch is selected so that the first query can run without user input.
            cbxSucursal.getSelectionModel().selectFirst();

        }
    }

    /**
     * Opens the maintenance view in create mode, with no default code and the current emitter and
     * branch. A branch must be selected, since its id is read directly.
     */
    @FXML
    private void OnBtnCrearPs(ActionEvent event) {

        // Crear nuevo producto/servicio.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantProductoServicioView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantProductoServicioViewController psViewController = fxmlLoader.getController();
        psViewController.setCodigoDefecto(null);
        psViewController.setIdSucursalDefecto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        psViewController.setNuevo(true);
        psViewController.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        FuncionesGenerales.showResizableView(root1, "Producto / Servicio", 1180, 720);
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        // Takes the emitter id from the combo but the shared-inventory flag from
        // emisorSeleccionado, which onCbxEmisorChanged keeps in step.
        getProductosServicios(cbxEmisor.getSelectionModel().getSelectedItem().getId(), txtDescripcion.getText(), emisorSeleccionado.getInventarioCompartido(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
    }

    private void getProductosServicios(Integer idEmisor, String descripcion, String comparteInventario, Integer IdSucursal) {

        // A null emitter id returns early and leaves the table as it is.
        if (idEmisor == null) {
            return;
        }
        final String descFiltro = descripcion;
        final String comparte = comparteInventario;
        final Integer sucursalFiltro = IdSucursal;
        // Copies tipo at call time, so a later setTipo does not change a query already handed to
        // FxIo.supply.
        final String tipoFiltro = this.tipo;
        FxIo.supply("factux-productos", () -> {
            ProductoServicioService productoServicioService = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
            // "S" in any case means the inventory is shared across branches, so the search ignores
            // the branch. For example, "s" calls the three-argument overload, while null or "N"
            // calls the overload that also takes sucursalFiltro.
            if (comparte != null && comparte.equalsIgnoreCase("S")) {
                return productoServicioService.buscarProductoLte(idEmisor, descFiltro, tipoFiltro);
            } else {
                return productoServicioService.buscarProductoLte(idEmisor, sucursalFiltro, descFiltro, tipoFiltro);
            }
        }, (Respuesta respuesta) -> {
            // A null or failed response empties the table instead of keeping stale rows. On
            // success the list is read under the ESTADO.OK key.
            if (respuesta != null && respuesta.getEstado()) {
                productosServicios = FXCollections.observableArrayList((List<ProductoServicioLte>) respuesta.getResultado(ESTADO.OK.VALUE()));
                tv_productoServicio.setItems(productosServicios);
            } else {
                tv_productoServicio.getItems().clear();
            }
        }, new Node[]{tv_productoServicio});
    }

    private void crearRelacionTv() {

        // Each column reads a property field straight from the row object.
        tbcCodigo.setCellValueFactory(cellData -> cellData.getValue().codigo);
        tbcTipo.setCellValueFactory(cellData -> cellData.getValue().tipo);
        tbcUnidad.setCellValueFactory(cellData -> cellData.getValue().unidadMedida);
        tbcDetalle.setCellValueFactory(cellData -> cellData.getValue().descripcion);
        tbcPrecioUnidad.setCellValueFactory(cellData -> cellData.getValue().precioUnidad);
        tbcPrecioImp.setCellValueFactory(cellData -> cellData.getValue().precioConImp);
        tbcStock.setCellValueFactory(cellData -> cellData.getValue().existencia);
        tbcImpuesto.setCellValueFactory(cellData -> cellData.getValue().montoImpuesto);

        //Formatear numero Celda Impuesto
        tbcImpuesto.setCellFactory(tc -> new TableCell<ProductoServicioLte, Number>() {
            @Override
            protected void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                // Empty cells get null text so that reused cells don't show an old amount.
                if (empty) {
                    setText(null);
                } else {
                    setText(currencyFormat.format(price));
                }
            }
        });
    }

    /**
     * Loads the emitters of GlobalApp.idEmpresa and selects the first one. On failure the combo is
     * untouched and emisorSeleccionado keeps its earlier value, which is null on first load.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = (FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores")));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
            emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
        }
    }

    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        if (!cbxEmisor.getSelectionModel().isEmpty()) {
            emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
            try {
                cargarSucursales(emisorSeleccionado.getId());
            } catch (Exception e) {
            }
            if (!cbxSucursal.getSelectionModel().isEmpty() && emisorSeleccionado != null) {
                getProductosServicios(emisorSeleccionado.getId(), txtDescripcion.getText(), emisorSeleccionado.getInventarioCompartido(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
            }
        }
    }

    @FXML
    private void onBtnVerEditar() {
        // Does nothing without a selected row. getPsById returns null after showing its own
        // message, which stops the edit.
        if (tv_productoServicio.getSelectionModel().getSelectedItem() != null) {
            productosServicioSeleccionado = getPsById(tv_productoServicio.getSelectionModel().getSelectedItem().getId());
            if (productosServicioSeleccionado != null) {
                editarProductoServicio(productosServicioSeleccionado);
            }
        }
    }

    @FXML
    private void onBtnVerEliminar() {
        if (tv_productoServicio.getSelectionModel().getSelectedItem() != null) {
            productosServicioSeleccionado = getPsById(tv_productoServicio.getSelectionModel().getSelectedItem().getId());
            // The && order means the delete confirmation appears only after the DTO was fetched.
            if (productosServicioSeleccionado != null && funcionesGenerales.getConfirmacionEliminacion()) {
                ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
                Respuesta respuesta = service.deleteProductoServicio(productosServicioSeleccionado.getId());
                if (respuesta.getEstado()) {
                    NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Producto/Servicio eliminado correctamente.");
                } else {
                    NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Ocurrió un error al eliminar el Producto/Servicio, intente de nuevo.");
                }
                // Re-queries whatever the delete outcome, so the table reflects the server state.
                if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
                    getProductosServicios(cbxEmisor.getSelectionModel().getSelectedItem().getId(), txtDescripcion.getText(), emisorSeleccionado.getInventarioCompartido(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
                }
            }
        }
    }

    /**
     * Configures the maintenance view in edit mode, with the emitter, branch, code and then the
     * DTO. A failure in setPsSeleccionado is only logged, and the view still opens.
     */
    public void editarProductoServicio(ProductoServicioDto ps) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantProductoServicioView.fxml"));
        Parent root1 = null;
        try {
            root1 = (Parent) fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(ParametrosGeneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        MantProductoServicioViewController psViewController = fxmlLoader.getController();
        psViewController.setNuevo(false);
        psViewController.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
        psViewController.setIdSucursalDefecto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
        psViewController.setCodigoDefecto(ps.getCodigo());
        try {
            psViewController.setPsSeleccionado(ps);
        } catch (Exception ex) {
            Logger.getLogger(ProductoServicioViewController.class.getName()).log(Level.SEVERE, "No se pudo cargar el producto a editar.", ex);
        }
        FuncionesGenerales.showResizableView(root1, "Producto / Servicio", 1180, 720);

        // The list is queried again after showResizableView returns, so that it can pick up edits.
        if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
            getProductosServicios(cbxEmisor.getSelectionModel().getSelectedItem().getId(), txtDescripcion.getText(), emisorSeleccionado.getInventarioCompartido(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
        }
    }

    /**
     * Returns the DTO stored under "ProductoServicio", or null after showing an info modal when
     * the service reports failure.
     */
    private ProductoServicioDto getPsById(int id) {
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = service.getProductoServicioId(id);
        ProductoServicioDto psDto = null;
        if (respuesta.getEstado()) {
            psDto = (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            psDto = null;
            funcionesGenerales.MostrarModalInfo("No se pudo obtener los datos del producto/servicio.");
        }
        return psDto;
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * Sets the filter and title. "P" in any case gives the products title, and any other non-null
     * value gives the services title. A null value only clears the field, with no title change or
     * reload. The query then runs again if an emitter and a branch are selected.
     */
    public void setTipo(String tipo) {
        this.tipo = tipo;
        if (tipo != null) {
            if (tipo.equalsIgnoreCase("P")) {
                lblTitulo.setText("Inventario de productos");
            } else {
                lblTitulo.setText("Inventario de servicios");
            }

            if (!cbxEmisor.getSelectionModel().isEmpty() && !cbxSucursal.getSelectionModel().isEmpty()) {
                getProductosServicios(cbxEmisor.getSelectionModel().getSelectedItem().getId(), txtDescripcion.getText(), emisorSeleccionado.getInventarioCompartido(), cbxSucursal.getSelectionModel().getSelectedItem().getId());
            }
        }

    }
}
