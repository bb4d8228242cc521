/*
 * Shows a paged, filterable inventory table for the selected issuer and branch, and routes row
 * actions to the edit form or to deletion. On start, one catalog load fills both combos and
 * requests page 0. After that, Enter in the description box, the search button, combo changes, the
 * pager buttons and setTipo all go through cargarPagina. cargarPagina copies the current filters
 * and hands a service call to FxIo.supply. aplicarPaginaInventario then turns the returned DTOs
 * into table rows and updates the paging state shared by the pager handlers. The
 * aplicandoCatalogos flag keeps combo events from starting loads while the catalogs are being
 * applied.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.model.PageResponse;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.model.SucursalEmisorDto;
import solridor.service.EmisorService;
import solridor.service.ProductoServicioService;
import solridor.service.SucursalEmisorService;
import solridor.util.AppContext;
import solridor.util.AppFileLogger;
import solridor.util.FacturaInicioLoader;
import solridor.util.FactuxIcons;
import solridor.util.FuncionesGenerales;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * Controlador de la página de listado paginado de Productos/Servicios.
 */
public class ProductoServicioPaginadoViewController implements Initializable {

    /**
     * Default page size, sort field and direction sent with every page request; none of the shown
     * methods change size, sortBy or sortDir afterwards.
     */
    private static final int DEFAULT_SIZE = 10;
    private static final String DEFAULT_SORT_BY = "psDescripcion";
    private static final String DEFAULT_SORT_DIR = "ASC";

    @FXML private JFXButton btnCrearPS;
    @FXML private Label lblTitulo;
    @FXML private Label lblSubtitulo;
    @FXML private Label lblPill;

    @FXML private ComboBox<SucursalEmisorDto> cbxSucursal;
    @FXML private ComboBox<EmisorDto> cbxEmisor;
    @FXML private TableView<ProductoServicioLte> tv_productoServicio;

    @FXML private TableColumn<ProductoServicioLte, String> tbcCodigo;
    @FXML private TableColumn<ProductoServicioLte, String> tbcDescripcion;
    @FXML private TableColumn<ProductoServicioLte, Number> tbcPrecioUnidad;
    @FXML private TableColumn<ProductoServicioLte, String> tbcImpuesto;
    @FXML private TableColumn<ProductoServicioLte, Number> tbcPrecioConImp;
    @FXML private TableColumn<ProductoServicioLte, Number> tbcStock;
    @FXML private TableColumn<ProductoServicioLte, String> tbcEstado;
    @FXML private TableColumn<ProductoServicioLte, Void> tbcAcciones;
    @FXML private TextField txtDescripcion;
    @FXML private Label lblResumen;
    @FXML private JFXButton btnPaginaAnterior;
    @FXML private JFXButton btnPaginaSiguiente;
    @FXML private Label lblPaginaActual;

    /**
     * Backing list bound once to the table in initialize; each page response clears and refills
     * this same list instead of replacing it.
     */
    private ObservableList<ProductoServicioLte> productosServicios;
    private ObservableList<EmisorDto> emisoresLista;
    private EmisorDto emisorSeleccionado;
    private ObservableList<SucursalEmisorDto> sucursalLista;
    /**
     * English locale gives comma grouping and a dot decimal, so 1234.5 is shown as "1,234.5"
     * whatever the machine locale.
     */
    private NumberFormat currencyFormat = NumberFormat.getInstance(Locale.ENGLISH);
    private FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * "A" is the value used when no single type is set. actualizarTitulo treats anything other
     * than "P" or "S" as the mixed products-and-services title, and setTipo maps null back to "A".
     */
    private String tipo = "A";
    /**
     * Paging state taken from the last successful response, not from the requested page. It is
     * read by the previous/next handlers and by the reload after a delete.
     */
    private int pageActual = 0;
    private int size = DEFAULT_SIZE;
    private String sortBy = DEFAULT_SORT_BY;
    private String sortDir = DEFAULT_SORT_DIR;
    private long totalElements = 0;
    private int totalPages = 0;
    // Evita que los eventos de los combos recarguen mientras se aplican los catálogos
    private boolean aplicandoCatalogos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        productosServicios = FXCollections.observableArrayList();
        tv_productoServicio.setItems(productosServicios);
        tv_productoServicio.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Pressing Enter in the description box always restarts at page 0, so a new filter never
        // lands on a page past the end of the smaller result set.
        txtDescripcion.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                cargarPagina(0);
            }
        });

        tv_productoServicio.setRowFactory(tv -> new TableRow<>());

        // Columns are configured and the title is set before the asynchronous catalog load starts,
        // so the first page that arrives already has its cell factories in place.
        configurarColumnas();
        actualizarTitulo();
        iniciarCargaCatalogos();
    }

    /** Aplica emisores, sucursales y primera página sin bloquear el hilo JavaFX. */
    private void iniciarCargaCatalogos() {
        // The company id is read here, outside the loader lambda, so the loader uses the value
        // current when the load was requested.
        Integer idEmpresa = GlobalApp.idEmpresa;
        FxIo.supply(
                "factux-inventario-cat",
                () -> FacturaInicioLoader.load(idEmpresa, false),
                data -> {
                    // A null result leaves the combos empty and loads no page.
                    if (data == null) {
                        return;
                    }
                    // Setting the items and selecting values on the combos can fire their action
                    // handlers. Those handlers return early while this flag is true. The finally
                    // block clears the flag even if applying a catalog throws, so the combos do
                    // not stay silenced.
                    aplicandoCatalogos = true;
                    try {
                        emisoresLista = FXCollections.observableArrayList(data.emisores);
                        cbxEmisor.setItems(emisoresLista);
                        // The emisor supplied by the loader is preferred. If there is none, the
                        // first in the list is used. If the list is empty, nothing is selected and
                        // emisorSeleccionado keeps its old value.
                        if (data.emisor != null) {
                            cbxEmisor.getSelectionModel().select(data.emisor);
                            emisorSeleccionado = data.emisor;
                        } else if (!emisoresLista.isEmpty()) {
                            cbxEmisor.getSelectionModel().selectFirst();
                            emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
                        }
                        sucursalLista = FXCollections.observableArrayList(data.sucursales);
                        cbxSucursal.setItems(sucursalLista);
                        if (data.sucursal != null) {
                            cbxSucursal.getSelectionModel().select(data.sucursal);
                        } else if (!sucursalLista.isEmpty()) {
                            cbxSucursal.getSelectionModel().selectFirst();
                        }
                    } finally {
                        aplicandoCatalogos = false;
                    }
                    // Exactly one page load follows the catalog load, and only when an issuer
                    // ended up selected; the suppressed combo events trigger none.
                    if (cbxEmisor.getSelectionModel().getSelectedItem() != null) {
                        cargarPagina(0);
                    }
                },
                cbxEmisor, cbxSucursal);
    }

    private void cargarSucursales(Integer idEmisor) {
        SucursalEmisorService sucursalEmisorService = (SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService");
        Respuesta respuesta = sucursalEmisorService.getSucursalesEmi(idEmisor);
        cbxSucursal.getItems().clear();
        if (respuesta.getEstado()) {
            sucursalLista = FXCollections.observableArrayList((List<SucursalEmisorDto>) respuesta.getResultado("SucursalEmisor"));
            cbxSucursal.setItems(sucursalLista);
            cbxSucursal.getSelectionModel().selectFirst();
        }
    }

    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            emisoresLista = FXCollections.observableArrayList((List<EmisorDto>) respuesta.getResultado("Emisores"));
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
            emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
        }
    }

    private void configurarColumnas() {
        tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);
        tbcDescripcion.setCellValueFactory(cd -> cd.getValue().descripcion);
        tbcPrecioUnidad.setCellValueFactory(cd -> cd.getValue().precioUnidad);
        // Both price columns share this formatting: an empty or null cell shows no text, and any
        // other value goes through the English NumberFormat.
        tbcPrecioUnidad.setCellFactory(tc -> new TableCell<ProductoServicioLte, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : currencyFormat.format(item));
            }
        });
        tbcImpuesto.setCellValueFactory(cd -> {
            ProductoServicioLte ps = cd.getValue();
            // Null tax amount or rate counts as 0. A whole-number rate drops its decimals by
            // casting to long, so amount 1.3 with rate 13.0 renders "1.3 (13%)", while rate 2.5
            // renders "(2.5%)".
            double monto = ps.getMontoImpuesto() != null ? ps.getMontoImpuesto() : 0.0;
            double tarifa = ps.getTarifaImpuesto() != null ? ps.getTarifaImpuesto() : 0.0;
            return new SimpleStringProperty(
                    currencyFormat.format(monto) + " (" + (tarifa == (long) tarifa ? (long) tarifa : tarifa) + "%)");
        });
        tbcPrecioConImp.setCellValueFactory(cd -> cd.getValue().precioConImp);
        tbcPrecioConImp.setCellFactory(tc -> new TableCell<ProductoServicioLte, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : currencyFormat.format(item));
            }
        });
        tbcStock.setCellValueFactory(cd -> cd.getValue().existencia);
        tbcStock.setCellFactory(tc -> new TableCell<ProductoServicioLte, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Whole quantities print without a decimal part (5.0 becomes "5"). Fractional
                    // ones use the number format, so 2.5 becomes "2.5".
                    setText(item.longValue() == item.doubleValue() ? String.valueOf(item.longValue()) : currencyFormat.format(item));
                }
            }
        });
        tbcEstado.setCellValueFactory(cd -> cd.getValue().activo);
        tbcEstado.setCellFactory(tc -> new TableCell<ProductoServicioLte, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The style is reset in both branches so a reused cell never keeps a style from a
                // row it showed earlier.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    setStyle("");
                }
            }
        });

        Callback<TableColumn<ProductoServicioLte, Void>, TableCell<ProductoServicioLte, Void>> accionCellFactory = column -> {
            // The two buttons and their HBox are built once per cell in the instance initializer.
            // updateItem only rebinds their handlers, because the table reuses cells for different
            // rows.
            TableCell<ProductoServicioLte, Void> cell = new TableCell<>() {
                private final JFXButton btnEditar = new JFXButton();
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
                    // Empty cells return before reading the items list, where getIndex() could
                    // point past the end of the list.
                    if (empty) {
                        setGraphic(null);
                        return;
                    }
                    // The handlers capture the row object now in this cell, so editing or deleting
                    // acts on the row the user clicked, not on a row bound earlier.
                    ProductoServicioLte ps = getTableView().getItems().get(getIndex());
                    btnEditar.setOnAction(event -> onEditarFila(ps));
                    btnEliminar.setOnAction(event -> onEliminarFila(ps));
                    setGraphic(box);
                }
            };
            cell.setStyle("-fx-alignment: CENTER;");
            return cell;
        };
        tbcAcciones.setCellFactory(accionCellFactory);
    }

    /**
     * Requests one page for the selected issuer and does nothing when no issuer is selected. The
     * table is only updated later, by aplicarPaginaInventario.
     */
    private void cargarPagina(int page) {
        if (cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        EmisorDto emisor = cbxEmisor.getSelectionModel().getSelectedItem();
        Integer idSucursal = null;
        // The branch filter is applied only when the issuer's shared-inventory flag equals "N",
        // ignoring case. With null or any other value, idSucursal stays null and all branches are
        // queried.
        if (emisor.getInventarioCompartido() == null || !emisor.getInventarioCompartido().equalsIgnoreCase("N")) {
            // inventario compartido: no filtrar por sucursal
        } else if (cbxSucursal.getSelectionModel().getSelectedItem() != null) {
            idSucursal = cbxSucursal.getSelectionModel().getSelectedItem().getId();
        }
        String desc = txtDescripcion.getText();
        // A blank or whitespace-only description becomes null so no description filter is sent.
        // Otherwise the text is passed as typed, without trimming.
        if (desc != null && desc.trim().isEmpty()) {
            desc = null;
        }

        // Fields and control values are copied into finals here. The lambda needs effectively
        // final values, and the request keeps the filters of this call even if the fields change
        // before it runs.
        final Integer emisorId = emisor.getId();
        final Integer sucursalFiltro = idSucursal;
        final String descFiltro = desc;
        final int pageFiltro = page;
        final String tipoFiltro = tipo;
        final int sizeFiltro = size;
        final String sortByFiltro = sortBy;
        final String sortDirFiltro = sortDir;

        FxIo.supply(
                "factux-inventario",
                () -> {
                    ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
                    return service.getInventarioLtePaginado(emisorId, sucursalFiltro, tipoFiltro,
                            descFiltro, pageFiltro, sizeFiltro, sortByFiltro, sortDirFiltro);
                },
                this::aplicarPaginaInventario,
                tv_productoServicio);
    }

    /**
     * Handles the service response for a page request. On success it replaces the rows and paging
     * state. On failure it leaves the current rows untouched and only shows an error notification.
     */
    private void aplicarPaginaInventario(Respuesta respuesta) {
        if (respuesta != null && respuesta.getEstado()) {
            PageResponse<ProductoServicioDto> pageResponse = (PageResponse<ProductoServicioDto>) respuesta.getResultado("PageResponse");
            if (pageResponse != null && pageResponse.getContent() != null) {
                List<ProductoServicioLte> lista = new ArrayList<>();
                for (ProductoServicioDto dto : pageResponse.getContent()) {
                    lista.add(dtoToLte(dto));
                }
                productosServicios.clear();
                productosServicios.addAll(lista);
                // The page number, totals and the enabled state of the pager buttons come from the
                // server's response, which keeps the prev/next guards consistent with what the
                // server returned.
                pageActual = pageResponse.getNumber();
                totalElements = pageResponse.getTotalElements();
                totalPages = pageResponse.getTotalPages();
                actualizarResumenPaginacion(pageResponse.getNumber(), pageResponse.getSize(), pageResponse.getTotalElements());
                if (btnPaginaAnterior != null) {
                    btnPaginaAnterior.setDisable(pageResponse.isFirst());
                }
                if (btnPaginaSiguiente != null) {
                    btnPaginaSiguiente.setDisable(pageResponse.isLast());
                }
                if (lblPaginaActual != null) {
                    // The label is one-based and never shows "/ 0": page index 0 with 0 total
                    // pages displays "1 / 1".
                    lblPaginaActual.setText((pageActual + 1) + " / " + (totalPages == 0 ? 1 : totalPages));
                }
            } else {
                // A successful response without content clears the rows and zeroes the summary.
                // pageActual, totalPages, the pager buttons and the page label keep their previous
                // values.
                productosServicios.clear();
                actualizarResumenPaginacion(0, 0, 0);
            }
        } else {
            String mensaje = respuesta != null && respuesta.getMensaje() != null
                    ? respuesta.getMensaje()
                    : "Error al cargar inventario.";
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, mensaje);
        }
    }

    /**
     * Builds the "showing X to Y of Z" text from the page index and size. The end of the range
     * comes from the rows actually loaded, not from the page size.
     */
    private void actualizarResumenPaginacion(int number, int pageSize, long total) {
        if (lblResumen == null) return;
        if (total == 0) {
            lblResumen.setText("Mostrando 0 a 0 de 0 resultados");
            return;
        }
        // With page 2, size 10 and 7 rows loaded, this gives from 21 and to 27. A zero total
        // short-circuits above to the all-zero text.
        int from = number * pageSize + 1;
        int to = number * pageSize + productosServicios.size();
        lblResumen.setText("Mostrando " + from + " a " + to + " de " + total + " resultados");
    }

    private ProductoServicioLte dtoToLte(ProductoServicioDto dto) {
        ProductoServicioLte lte = new ProductoServicioLte();
        lte.setId(dto.getId());
        lte.setCodigo(dto.getCodigo() != null ? dto.getCodigo() : "");
        lte.setDescripcion(dto.getDescripcion() != null ? dto.getDescripcion() : "");
        lte.setUnidadMedida(dto.getUnidadMedida() != null ? dto.getUnidadMedida() : "");
        lte.setTipo(dto.getTipo() != null ? dto.getTipo() : "P");
        lte.setPrecioUnidad(toDouble(dto.getPrecioUnidad()));
        lte.setMontoImpuesto(toDouble(dto.getMontoImpuesto()));
        lte.setPrecioConImp(toDouble(dto.getPrecioConImp()));
        lte.setExistencia(toDouble(dto.getExistencia()));
        lte.setTarifaImpuesto(toDouble(dto.getTarifaImpuesto()));
        // Only "S" in either case maps to "ACTIVO". Null and every other value show as "INACTIVO".
        lte.setActivo("S".equalsIgnoreCase(dto.getActivo()) ? "ACTIVO" : "INACTIVO");
        return lte;
    }

    private static Double toDouble(BigDecimal bd) {
        return bd == null ? 0.0 : bd.doubleValue();
    }

    private void actualizarTitulo() {
        if (lblTitulo == null) {
            return;
        }
        // The type comparison ignores case. The subtitle and the pill label are each updated only
        // when their control is present.
        if ("P".equalsIgnoreCase(tipo)) {
            lblTitulo.setText("Productos");
            if (lblSubtitulo != null) {
                lblSubtitulo.setText("Gestiona tu inventario de productos");
            }
            if (lblPill != null) {
                lblPill.setText("Producto");
            }
        } else if ("S".equalsIgnoreCase(tipo)) {
            lblTitulo.setText("Servicios");
            if (lblSubtitulo != null) {
                lblSubtitulo.setText("Gestiona tu inventario de servicios");
            }
            if (lblPill != null) {
                lblPill.setText("Servicio");
            }
        } else {
            lblTitulo.setText("Productos");
            if (lblSubtitulo != null) {
                lblSubtitulo.setText("Gestiona tu inventario de productos y servicios");
            }
            if (lblPill != null) {
                lblPill.setText("Inventario");
            }
        }
    }

    /**
     * Opens the form in create mode with no product; it still needs a selected branch, which
     * abrirFormularioProducto checks.
     */
    @FXML
    private void OnBtnCrearPs(ActionEvent event) {
        abrirFormularioProducto(true, null);
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        if (cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        cargarPagina(0);
    }

    /**
     * Reloads the branches of the newly chosen issuer and, once they arrive, selects the first one
     * and loads page 0. If the issuer has no branches, the old rows stay in the table.
     */
    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
        if (aplicandoCatalogos || cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        emisorSeleccionado = cbxEmisor.getSelectionModel().getSelectedItem();
        FxIo.supply(
                "factux-inventario-suc",
                () -> FacturaInicioLoader.loadSucursales(emisorSeleccionado.getId()),
                sucursales -> {
                    // A new branch list replaces the combo items. Selecting the first branch here
                    // can fire onCbxSucursalChanged, because the catalog flag is not set on this
                    // path.
                    sucursalLista = FXCollections.observableArrayList(sucursales);
                    cbxSucursal.setItems(sucursalLista);
                    if (!sucursalLista.isEmpty()) {
                        cbxSucursal.getSelectionModel().selectFirst();
                        cargarPagina(0);
                    }
                },
                cbxSucursal);
    }

    @FXML
    private void onCbxSucursalChanged(ActionEvent event) {
        if (aplicandoCatalogos) {
            return;
        }
        if (cbxEmisor.getSelectionModel().getSelectedItem() != null) {
            cargarPagina(0);
        }
    }

    /**
     * Moves back one page only when the last response was not the first page.
     */
    @FXML
    private void onPaginaAnterior(ActionEvent event) {
        if (pageActual > 0) {
            cargarPagina(pageActual - 1);
        }
    }

    /**
     * Moves forward only while another page exists; with 0 total pages the condition fails, so
     * nothing is requested.
     */
    @FXML
    private void onPaginaSiguiente(ActionEvent event) {
        if (pageActual < totalPages - 1) {
            cargarPagina(pageActual + 1);
        }
    }

    /**
     * The clicked row holds only display fields, so the full DTO is fetched again by id before the
     * form opens. When the fetch fails, getPsById has already informed the user and nothing else
     * happens.
     */
    private void onEditarFila(ProductoServicioLte ps) {
        ProductoServicioDto dto = getPsById(ps.getId());
        if (dto != null) {
            editarProductoServicio(dto);
        }
    }

    private void onEliminarFila(ProductoServicioLte ps) {
        ProductoServicioDto dto = getPsById(ps.getId());
        if (dto == null) {
            return;
        }
        // Nothing is deleted unless the user confirms.
        if (!funcionesGenerales.getConfirmacionEliminacion()) {
            return;
        }
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = service.deleteProductoServicio(dto.getId());
        if (respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS, "Producto/Servicio eliminado correctamente.");
            // After a successful delete, the same page index is requested again so the table and
            // totals come from the server.
            cargarPagina(pageActual);
        } else {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "Error al eliminar el Producto/Servicio.");
        }
    }

    private void editarProductoServicio(ProductoServicioDto ps) {
        abrirFormularioProducto(false, ps);
    }

    /**
     * Refuses to open the form without a selected branch, even for issuers whose inventory is
     * shared, because the form receives that branch as its default. The form controller is
     * configured before its view is placed in the main panel. If that panel is null, the loaded
     * view is not shown.
     */
    private void abrirFormularioProducto(boolean nuevo, ProductoServicioDto ps) {
        if (cbxSucursal.getSelectionModel().getSelectedItem() == null) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Seleccione una sucursal.");
            return;
        }
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/solridor/view/MantProductoServicioPageView.fxml"));
            Parent root1 = fxmlLoader.load();
            MantProductoServicioViewController psViewController = fxmlLoader.getController();
            // The page mode and the list type are set directly on the form controller's fields, so
            // the form opens for the same type this list is showing.
            psViewController.comoPagina = true;
            psViewController.tipoLista = tipo;
            psViewController.setNuevo(nuevo);
            psViewController.setEmisor(cbxEmisor.getSelectionModel().getSelectedItem());
            psViewController.setIdSucursalDefecto(cbxSucursal.getSelectionModel().getSelectedItem().getId());
            // New items start with no code. Existing ones pass both their code and the full DTO to
            // the form.
            if (nuevo) {
                psViewController.setCodigoDefecto(null);
            } else if (ps != null) {
                psViewController.setCodigoDefecto(ps.getCodigo());
                psViewController.setPsSeleccionado(ps);
            }
            if (GlobalApp.panelPrincipalGlobal != null) {
                GlobalApp.panelPrincipalGlobal.getChildren().setAll(root1);
            }
        } catch (Exception ex) {
            AppFileLogger.severe("ProductoPagina", "No se pudo abrir el formulario de producto en página.", ex);
            Logger.getLogger(ProductoServicioPaginadoViewController.class.getName())
                    .log(Level.SEVERE, "No se pudo cargar MantProductoServicioPageView.", ex);
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                    "No se pudo abrir el producto. Intente de nuevo.");
        }
    }

    /**
     * Returns the product from the service, or shows an info modal and returns null when the
     * service reports failure; callers treat null as "stop".
     */
    private ProductoServicioDto getPsById(int id) {
        ProductoServicioService service = (ProductoServicioService) AppContext.getInstance().get("ProductoServicioService");
        Respuesta respuesta = service.getProductoServicioId(id);
        if (respuesta.getEstado()) {
            return (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
        } else {
            funcionesGenerales.MostrarModalInfo("No se pudo obtener los datos del producto/servicio.");
            return null;
        }
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * Changing the type refreshes the title right away, but reloads page 0 only when both an
     * issuer and a branch are selected. Before the catalogs arrive, the first load is started by
     * iniciarCargaCatalogos instead, using whatever type is set by then.
     */
    public void setTipo(String tipo) {
        this.tipo = tipo != null ? tipo : "A";
        actualizarTitulo();
        if (cbxEmisor.getSelectionModel().getSelectedItem() != null && cbxSucursal.getSelectionModel().getSelectedItem() != null) {
            cargarPagina(0);
        }
    }
}
