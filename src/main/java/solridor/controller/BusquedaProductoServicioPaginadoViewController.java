/*
 * Runs a modal product/service picker that loads results from ProductoServicioService one page at
 * a time, filtered by the typed text, and shows them in a table with a pager footer. Keystrokes
 * restart a 400 ms timer, and Enter, the search button, the pager buttons and cargarInicial all go
 * through cargarPagina, which makes the request with FxIo.supply. Only the response from the most
 * recent request reaches aplicarPagina, which fills the table and the footer. Picking a row
 * fetches the full DTO, sets selecciono and hides the stage. The caller must set idEmisor before
 * any load, then read the selection and flag.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.NotificacionType;
import solridor.model.PageResponse;
import solridor.model.ProductoServicioDto;
import solridor.model.ProductoServicioLte;
import solridor.service.ProductoServicioService;
import solridor.util.AppContext;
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

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * B\u00fasqueda paginada de productos/servicios con debounce.
 *
 * <p>Caracter\u00edsticas:</p>
 * <ul>
 *   <li>Debounce de 400 ms al teclear.</li>
 *   <li>Enter dispara la b\u00fasqueda inmediatamente.</li>
 *   <li>Pager con {@code Anterior / Siguiente}, p\u00e1gina actual y resumen
 *       {@code Mostrando X a Y de N resultados}.</li>
 * </ul>
 */
public class BusquedaProductoServicioPaginadoViewController implements Initializable {

	/**
	 * Sent as the page size of every request, and used by actualizarResumen to work out the first
	 * row number of a page.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Sort field and direction are fixed for every request, so changing pages keeps a stable
	 * ordering.
	 */
	private static final String SORT_BY = "psDescripcion";
	private static final String SORT_DIR = "ASC";

	@FXML private JFXButton btnCancelar;
	@FXML private TextField txtNombre;

	@FXML private TableView<ProductoServicioLte> tv_productoServicio;
	@FXML private TableColumn<ProductoServicioLte, String> tbcCodigo;
	@FXML private TableColumn<ProductoServicioLte, String> tbcDetalle;
	@FXML private TableColumn<ProductoServicioLte, Number> tbcPrecioImp;
	@FXML private TableColumn<ProductoServicioLte, Number> tbcStock;
	@FXML private TableColumn<ProductoServicioLte, Void> tbcAccion;

	@FXML private Label lblResumen;
	@FXML private JFXButton btnPaginaAnterior;
	@FXML private JFXButton btnPaginaSiguiente;
	@FXML private Label lblPaginaActual;

	/** Contenedor del TextField (recibe el estilo focused). */
	@FXML private HBox boxBusqueda;

	/**
	 * Backing list bound to the table in initialize; aplicarPagina clears and refills it for each
	 * page.
	 */
	private ObservableList<ProductoServicioLte> productosServiciosTv;
	/**
	 * Filled only through getPsById when a row is picked, so it is null if that lookup fails;
	 * cancelling resets it to null.
	 */
	private ProductoServicioDto productosServicioSeleccionado;

	/**
	 * Must be set before loading: cargarPagina returns without a request while this is null.
	 */
	private Integer idEmisor;
	private Integer idSucursal;
	/**
	 * Only the value "N" (case-insensitive), together with a non-null idSucursal, restricts the
	 * search to that branch.
	 */
	private String invCompartido;

	/** \u00cdndice de página (0-based). */
	private int pageActual = 0;
	/**
	 * Copied from the latest applied page; totalPages is the upper bound for onPaginaSiguiente.
	 */
	private long totalElements = 0;
	private int totalPages = 0;

	/**
	 * Generación de la última búsqueda lanzada. Evita "race" cuando el usuario
	 * escribe rápido: si una respuesta tarda, sólo se aplica si su generación
	 * sigue siendo la última.
	 */
	private int busquedaGen = 0;

	/** Debounce 400 ms para no disparar requests por cada tecla. */
	private final PauseTransition debounceBusqueda = new PauseTransition(Duration.millis(400));

	/**
	 * Read by the caller after the stage is hidden; isModifico and isSelecciono both return this
	 * same field.
	 */
	public boolean selecciono = false;

	private final FuncionesGenerales funcionesGenerales = new FuncionesGenerales();
	/**
	 * Uses English separators, e.g. 1234.5 becomes "1,234.5", and by default keeps at most three
	 * decimals.
	 */
	private final NumberFormat currencyFormat = NumberFormat.getInstance(Locale.ENGLISH);

	// ================================================================
	// INITIALIZE
	// ================================================================

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		productosServiciosTv = FXCollections.observableArrayList();
		tv_productoServicio.setItems(productosServiciosTv);
		tv_productoServicio.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		// Debounce
		debounceBusqueda.setOnFinished(e -> cargarPagina(0));

		// Atajos de teclado: Enter dispara búsqueda, Esc cancela, flecha abajo
		// salta a la tabla.
		txtNombre.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				// Stopping the timer stops a second, delayed load of the same text after the
				// immediate one.
				debounceBusqueda.stop();
				cargarPagina(0);
				e.consume();
			} else if (e.getCode() == KeyCode.ESCAPE) {
				onBtnCancelar(null);
				e.consume();
			} else if (e.getCode() == KeyCode.DOWN) {
				// Focus moves to the table only when it has rows, so the user is not left on an
				// empty table.
				if (!tv_productoServicio.getItems().isEmpty()) {
					tv_productoServicio.requestFocus();
					tv_productoServicio.getSelectionModel().selectFirst();
				}
				e.consume();
			}
		});
		txtNombre.textProperty().addListener((obs, old, v) -> {
			// Stop then playFromStart resets the countdown on every text change, including changes
			// made from code.
			debounceBusqueda.stop();
			debounceBusqueda.playFromStart();
		});

		// Estilo focused del contenedor de búsqueda
		txtNombre.focusedProperty().addListener((obs, was, now) -> {
			// Guards against boxBusqueda being absent from the FXML.
			if (boxBusqueda == null) return;
			if (Boolean.TRUE.equals(now)) {
				// The contains check stops duplicate "focused" entries, so the single remove below
				// is enough to clear it.
				if (!boxBusqueda.getStyleClass().contains("focused")) {
					boxBusqueda.getStyleClass().add("focused");
				}
			} else {
				boxBusqueda.getStyleClass().remove("focused");
			}
		});

		tv_productoServicio.setPlaceholder(new Label("Empieza a escribir para ver productos"));
		tv_productoServicio.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				ProductoServicioLte sel = tv_productoServicio.getSelectionModel().getSelectedItem();
				if (sel != null) seleccionarYcerrar(sel);
				e.consume();
			} else if (e.getCode() == KeyCode.ESCAPE) {
				onBtnCancelar(null);
				e.consume();
			}
		});

		// Deferred so the focus request runs after the pending UI work, once the field can take
		// focus.
		Platform.runLater(() -> { if (txtNombre != null) txtNombre.requestFocus(); });

		tv_productoServicio.setRowFactory(tv -> {
			TableRow<ProductoServicioLte> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				// Only double clicks on rows that hold an item select; clicks on empty filler rows
				// do nothing.
				if (event.getClickCount() == 2 && (!row.isEmpty())) {
					seleccionarYcerrar(row.getItem());
				}
			});
			return row;
		});

		tbcCodigo.setCellValueFactory(cd -> cd.getValue().codigo);

		tbcDetalle.setCellValueFactory(cd -> cd.getValue().descripcion);

		tbcPrecioImp.setCellValueFactory(cd -> cd.getValue().precioConImp);
		tbcPrecioImp.setCellFactory(tc -> new TableCell<>() {
			{ setAlignment(Pos.CENTER_RIGHT); }
			@Override
			protected void updateItem(Number item, boolean empty) {
				super.updateItem(item, empty);
				// Prices always use currencyFormat, so 1500 shows as "1,500".
				setText(empty || item == null ? null : currencyFormat.format(item));
			}
		});

		tbcStock.setCellValueFactory(cd -> cd.getValue().existencia);
		tbcStock.setCellFactory(tc -> new TableCell<>() {
			{ setAlignment(Pos.CENTER); }
			@Override
			protected void updateItem(Number item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) { setText(null); return; }
				double v = item.doubleValue();
				// Whole quantities print with no decimals or grouping (1500.0 gives "1500");
				// fractional ones use currencyFormat (1500.25 gives "1,500.25").
				setText(v == (long) v ? String.valueOf((long) v) : currencyFormat.format(v));
			}
		});

		tbcAccion.setCellFactory(tc -> {
			TableCell<ProductoServicioLte, Void> cell = new TableCell<>() {
				private final JFXButton btnSeleccionar = new JFXButton("Seleccionar");

				{
					btnSeleccionar.getStyleClass().add("fx-table-link");
					btnSeleccionar.setTextFill(Color.web("#0268fb"));
				}

				@Override
				protected void updateItem(Void item, boolean empty) {
					super.updateItem(item, empty);
					if (empty) {
						setGraphic(null);
					} else {
						// The row is looked up by getIndex on each update, and the button action
						// is replaced because cells are reused for other rows when scrolling.
						ProductoServicioLte ps = getTableView().getItems().get(getIndex());
						btnSeleccionar.setOnAction(event -> seleccionarYcerrar(ps));
						setGraphic(btnSeleccionar);
					}
				}
			};
			cell.setAlignment(Pos.CENTER_RIGHT);
			return cell;
		});
	}

	/**
	 * Shared by Enter on the table, double click and the row button; the full DTO comes from a
	 * synchronous service call before the stage is hidden.
	 */
	private void seleccionarYcerrar(ProductoServicioLte ps) {
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		productosServicioSeleccionado = getPsById(ps.getId());
		selecciono = true;
		stage.hide();
	}

	// ================================================================
	// HANDLERS
	// ================================================================

	@FXML
	private void onBtnCancelar(ActionEvent event) {
		// Clears both outputs so the caller sees no selection after cancel or Esc.
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		stage.hide();
		selecciono = false;
		productosServicioSeleccionado = null;
	}

	@FXML
	private void onBtnGuardar() {
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		// Needs a selected row; otherwise a modal message is shown and the stage stays open.
		if ((!tv_productoServicio.getSelectionModel().isEmpty())
				&& (tv_productoServicio.getSelectionModel().getSelectedItem() != null)) {
			productosServicioSeleccionado =
					getPsById(tv_productoServicio.getSelectionModel().getSelectedItem().getId());
			selecciono = true;
			stage.hide();
		} else {
			funcionesGenerales.MostrarModalInfo("Debe de seleccionar un producto/servicio.");
		}
	}

	@FXML
	private void onBtnBuscar() {
		// Cancels any pending debounce so the same search does not run twice.
		debounceBusqueda.stop();
		cargarPagina(0);
	}

	/**
	 * Enfoca el campo de búsqueda y carga la primera página en el hilo de JavaFX.
	 */
	public void cargarInicial() {
		// Deferred with runLater so the focus request and the load run after the current UI work
		// finishes.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (txtNombre != null) txtNombre.requestFocus();
				cargarPagina(0);
			}
		});
	}

	@FXML
	private void onPaginaAnterior(ActionEvent event) {
		// Stops below page 0.
		if (pageActual > 0) cargarPagina(pageActual - 1);
	}

	@FXML
	private void onPaginaSiguiente(ActionEvent event) {
		// Stops at the last page known from the most recent response; with totalPages 0 it never
		// advances.
		if (pageActual < totalPages - 1) cargarPagina(pageActual + 1);
	}

	// ================================================================
	// LÓGICA DE CARGA
	// ================================================================

	/**
	 * Descarga en segundo plano una p\u00e1gina del emisor, filtrando por el
	 * t\u00e9rmino escrito si lo hay.
	 */
	private void cargarPagina(int page) {
		// Without an emisor no request is made, and busquedaGen and the footer stay unchanged.
		if (idEmisor == null) return;

		// Compartido = invCompartido != 'N' -> no filtrar por sucursal.
		final Integer sucursal = (invCompartido != null
				&& invCompartido.equalsIgnoreCase("N")
				&& idSucursal != null) ? idSucursal : null;

		// A blank term like "   " becomes null, so the service gets no text filter and returns the
		// whole list.
		String term = txtNombre.getText();
		boolean usarBuscar = term != null && !term.trim().isEmpty();
		if (!usarBuscar) term = null;

		final String termFinal = term;
		final int pageFinal = page;

		// Marca esta búsqueda como la "vigente". Si el usuario vuelve a disparar
		// otra, el resultado de ésta llegará cuando ya no sea la última y se va a
		// descartar en el success callback.
		final int gen = ++busquedaGen;

		// The footer label shows this text until a response from the current search is applied.
		if (lblResumen != null) lblResumen.setText("Buscando...");

		// The supplier uses only final copies taken here, so later edits to the field or fields do
		// not change this request; the callback compares gen with busquedaGen so older requests
		// that finish later are dropped.
		FxIo.supply(
				"factux-buscar-productos",
				() -> {
					ProductoServicioService service = (ProductoServicioService)
							AppContext.getInstance().get("ProductoServicioService");
					return service.getInventarioLtePaginado(
							idEmisor, sucursal, "A", termFinal,
							pageFinal, PAGE_SIZE, SORT_BY, SORT_DIR);
				},
				respuesta -> {
					// Si hubo una búsqueda más reciente, ignorar este resultado.
					if (gen != busquedaGen) return;
					// Reached only for the request whose generation is still the latest.
					aplicarPagina(respuesta);
				},
				new Node[]{tv_productoServicio});
	}

	/**
	 * Pinta la p\u00e1gina en la tabla y actualiza todos los controles del footer.
	 */
	private void aplicarPagina(Respuesta respuesta) {
		// On failure a notification is shown and the table and pager keep the previous page.
		if (!respuesta.getEstado()) {
			NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
					respuesta.getMensaje() != null ? respuesta.getMensaje() : "Error al buscar.");
			return;
		}
		// Unchecked cast of the result stored under the "PageResponse" key.
		PageResponse<ProductoServicioDto> pageResponse =
				(PageResponse<ProductoServicioDto>) respuesta.getResultado("PageResponse");

		// A missing page or content empties the table and zeroes the summary, but leaves the pager
		// buttons and page label as they were.
		if (pageResponse == null || pageResponse.getContent() == null) {
			productosServiciosTv.clear();
			actualizarResumen(0, 0, 0);
			return;
		}

		List<ProductoServicioLte> lista = new ArrayList<>();
		for (ProductoServicioDto dto : pageResponse.getContent()) {
			lista.add(dtoToLte(dto));
		}
		productosServiciosTv.clear();
		productosServiciosTv.addAll(lista);

		// The page index comes from the response, not from the requested page, so the pager
		// follows what the server returned.
		pageActual = pageResponse.getNumber();
		totalElements = pageResponse.getTotalElements();
		totalPages = pageResponse.getTotalPages();

		actualizarResumen(
				pageResponse.getNumber(),
				pageResponse.getSize(),
				pageResponse.getTotalElements());

		// Each button is disabled on the first or last page as reported by the response.
		if (btnPaginaAnterior != null) btnPaginaAnterior.setDisable(pageResponse.isFirst());
		if (btnPaginaSiguiente != null) btnPaginaSiguiente.setDisable(pageResponse.isLast());
		if (lblPaginaActual != null) {
			// Shows a 1-based page: page 2 of 5 shows "3 / 5"; with zero pages it shows "1 / 1"
			// rather than "1 / 0".
			lblPaginaActual.setText((pageActual + 1) + " / "
					+ (totalPages == 0 ? 1 : totalPages));
		}

		if (!productosServiciosTv.isEmpty()) {
			// Preselecting the first row lets Enter in the table pick it without clicking first.
			tv_productoServicio.getSelectionModel().selectFirst();
		}
	}

	private void actualizarResumen(int number, int pageSize, long total) {
		if (lblResumen == null) return;
		if (total == 0) {
			lblResumen.setText("Mostrando 0 a 0 de 0 resultados");
			return;
		}
		// The range uses the current row count, so it must run after the list is refilled; e.g.
		// page 2, size 20, 7 rows gives "Mostrando 41 a 47".
		int from = (number * pageSize) + 1;
		int to = (number * pageSize) + productosServiciosTv.size();
		lblResumen.setText("Mostrando " + from + " a " + to + " de " + total + " resultados");
	}

	/** Convierte el DTO en la fila de la tabla. */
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
		// Only "S" (any case) maps to "ACTIVO"; null or any other value maps to "INACTIVO".
		lte.setActivo("S".equalsIgnoreCase(dto.getActivo()) ? "ACTIVO" : "INACTIVO");
		return lte;
	}

	private static Double toDouble(BigDecimal bd) {
		// A null amount becomes 0.0, so a missing stock shows as "0" in the table.
		return bd == null ? 0.0 : bd.doubleValue();
	}

	/**
	 * Makes a blocking service call on the calling thread; on failure it shows a modal and returns
	 * null.
	 */
	private ProductoServicioDto getPsById(int id) {
		ProductoServicioService service = (ProductoServicioService)
				AppContext.getInstance().get("ProductoServicioService");
		Respuesta respuesta = service.getProductoServicioId(id);
		if (respuesta.getEstado()) {
			return (ProductoServicioDto) respuesta.getResultado("ProductoServicio");
		}
		funcionesGenerales.MostrarModalInfo("No se pudo obtener los datos del producto/servicio.");
		return null;
	}

	// ================================================================
	// GETTERS / SETTERS
	// ================================================================

	public boolean isModifico() { return selecciono; }
	/**
	 * Writes the same selecciono field as setSelecciono.
	 */
	public void setModifico(boolean modifico) { this.selecciono = modifico; }

	public ProductoServicioDto getProductosServicioSeleccionado() {
		return productosServicioSeleccionado;
	}

	public void setProductosServicioSeleccionado(ProductoServicioDto productosServicioSeleccionado) {
		this.productosServicioSeleccionado = productosServicioSeleccionado;
	}

	public Integer getIdEmisor() { return idEmisor; }
	/**
	 * Must be called before cargarInicial, or cargarPagina returns without loading anything.
	 */
	public void setIdEmisor(Integer idEmisor) { this.idEmisor = idEmisor; }

	public boolean isSelecciono() { return selecciono; }
	public void setSelecciono(boolean selecciono) { this.selecciono = selecciono; }

	public void setIdSucursal(Integer idSucursal) { this.idSucursal = idSucursal; }
	/**
	 * Read on every cargarPagina call, so set it together with setIdSucursal before loading.
	 */
	public void setInvCompartido(String invCompartido) { this.invCompartido = invCompartido; }
}
