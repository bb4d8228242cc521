/*
 * Lists received vouchers in a not-accepted state for one issuer, filters them by month on the
 * client, and lets the user accept or reject each row. initialize fills the month combo, loads the
 * company's issuers, preselects the global issuer if it is among them, and binds the table
 * columns. onBtnBuscar fetches the issuer's list through FxIo.supply and stores it in
 * listaCompleta, the one piece of shared state. aplicarFiltroMes derives the visible rows from
 * that list. Month changes and row actions re-run that filter on the stored list rather than
 * querying the server again.
 */
package solridor.controller;

import solridor.model.ComprobanteRecepcionDto;
import solridor.model.EmisorDto;
import solridor.model.GlobalApp;
import solridor.model.NotificacionType;
import solridor.service.ComprobanteRecepcionService;
import solridor.service.EmisorService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FxIo;
import solridor.util.NotificacionHelper;
import solridor.util.Respuesta;

import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ComprobantesCorreoNoAceptadosViewController implements Initializable {

    /**
     * Full month name plus year in Spanish, such as "marzo 2024"; Spanish month names come out
     * lowercase, so capitalizeFirst turns this into "Marzo 2024".
     */
    private static final DateTimeFormatter MES_ANIO_FMT =
            DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "ES"));
    /**
     * Shared by registration dates and parsed voucher dates; plain dates without time use a
     * separate "dd/MM/yyyy" pattern instead.
     */
    private static final DateTimeFormatter FECHA_CORTA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", new Locale("es", "ES"));

    @FXML
    private Label lblTitulo;
    @FXML
    private Label lblSubtitulo;
    @FXML
    private Label lblPill;
    @FXML
    private ComboBox<EmisorDto> cbxEmisor;
    @FXML
    private ComboBox<YearMonth> cbxMes;
    @FXML
    private Button btnBuscar;
    @FXML
    private TableView<ComprobanteRecepcionDto> tvComprobantes;
    @FXML
    private TableColumn<ComprobanteRecepcionDto, String> tbcTipo;
    @FXML
    private TableColumn<ComprobanteRecepcionDto, String> tbcConsecutivo;
    @FXML
    private TableColumn<ComprobanteRecepcionDto, String> tbcFechaComprobante;
    @FXML
    private TableColumn<ComprobanteRecepcionDto, String> tbcNombreEmisor;
    @FXML
    private TableColumn<ComprobanteRecepcionDto, Number> tbcTotalComprobante;
    @FXML
    private TableColumn<ComprobanteRecepcionDto, Void> tbcAcciones;
    @FXML
    private Label lblResumen;

    /**
     * English locale gives comma grouping and a dot decimal, and initialize fixes two fraction
     * digits, so a total of 1234.5 shows as "1,234.50".
     */
    private final NumberFormat currencyFormat = NumberFormat.getInstance(Locale.ENGLISH);
    /**
     * Unfiltered result of the last search, replaced on each search and pruned after each
     * successful accept or reject; the table only ever shows a month-filtered copy of it.
     */
    private List<ComprobanteRecepcionDto> listaCompleta = new ArrayList<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setMaximumFractionDigits(2);
        initMesCombo();
        cargarEmisores();
        // Preselects the globally chosen issuer only when its id is among the loaded issuers;
        // otherwise the selectFirst done in cargarEmisores stands.
        if (GlobalApp.idEmisor != null && cbxEmisor.getItems() != null) {
            EmisorDto emi = cbxEmisor.getItems().stream()
                    .filter(c -> Objects.equals(c.getId(), GlobalApp.idEmisor))
                    .findAny()
                    .orElse(null);
            if (emi != null) {
                cbxEmisor.getSelectionModel().select(emi);
            }
        }
        configurarTabla();
        tvComprobantes.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void initMesCombo() {
        // Current month first, then the 23 before it: in March 2024 the list runs from March 2024
        // back to April 2022. Selecting index 0 makes the filter default to the current month.
        ObservableList<YearMonth> meses = FXCollections.observableArrayList();
        YearMonth now = YearMonth.now();
        for (int i = 0; i < 24; i++) {
            meses.add(now.minusMonths(i));
        }
        cbxMes.setItems(meses);
        cbxMes.getSelectionModel().select(0);
        Callback<ListView<YearMonth>, ListCell<YearMonth>> cellFactory = lv -> new ListCell<>() {
            @Override
            protected void updateItem(YearMonth item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(capitalizeFirst(item.atDay(1).format(MES_ANIO_FMT)));
                }
            }
        };
        // The same factory builds the button cell, so the closed combo shows the capitalized label
        // too; passing null works because the cell never reads its ListView.
        cbxMes.setButtonCell(cellFactory.call(null));
        cbxMes.setCellFactory(cellFactory);
    }

    /**
     * Returns null or an empty string unchanged, so callers need no guard of their own.
     */
    private static String capitalizeFirst(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void configurarTabla() {
        // Tipo is shown as it comes; the other text columns turn null into an empty string.
        tbcTipo.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getTipo()));
        tbcConsecutivo.setCellValueFactory(cd -> new SimpleStringProperty(
                nullToEmpty(cd.getValue().getConsecutivo())));
        tbcFechaComprobante.setCellValueFactory(cd -> new SimpleStringProperty(
                formatFechaComprobante(cd.getValue())));
        tbcNombreEmisor.setCellValueFactory(cd -> new SimpleStringProperty(
                nullToEmpty(cd.getValue().getNombreEmisor())));

        // A null total becomes 0, so it displays as "0.00" rather than a blank cell.
        tbcTotalComprobante.setCellValueFactory(cd -> new SimpleDoubleProperty(
                toDouble(cd.getValue().getTotalComprobante())));
        tbcTotalComprobante.setCellFactory(tc -> new TableCell<ComprobanteRecepcionDto, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : currencyFormat.format(item.doubleValue()));
            }
        });

        // Each cell creates its two buttons once and reuses them. The handlers are rebound on
        // every updateItem because cells are recycled across rows, so a click always acts on the
        // row the cell currently shows.
        tbcAcciones.setCellFactory(param -> new TableCell<>() {
            private final Button btnAceptar = new Button("Aceptar");
            private final Button btnRechazar = new Button("Rechazar");
            private final HBox box = new HBox(8, btnAceptar, btnRechazar);

            {
                btnAceptar.setStyle("-fx-background-color: #1e7d22; -fx-text-fill: white; -fx-background-radius: 6; -fx-cursor: hand;");
                btnRechazar.setStyle("-fx-background-color: #c62828; -fx-text-fill: white; -fx-background-radius: 6; -fx-cursor: hand;");
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                    return;
                }
                ComprobanteRecepcionDto dto = getTableView().getItems().get(getIndex());
                btnAceptar.setOnAction(e -> procesarAccion(dto, true));
                btnRechazar.setOnAction(e -> procesarAccion(dto, false));
                setGraphic(box);
            }
        });
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static double toDouble(BigDecimal bd) {
        return bd == null ? 0d : bd.doubleValue();
    }

    /**
     * Uses fechaRegistro when fechaComprobante is blank; otherwise tries offset, zoned, local
     * date-time and plain date in that order. "2024-03-05T14:30:00-06:00" gives "05/03/2024 14:30"
     * in its own clock time; "2024-03-05" gives "05/03/2024". Anything else is shown as the raw
     * text.
     */
    private String formatFechaComprobante(ComprobanteRecepcionDto c) {
        String fc = c.getFechaComprobante();
        if (fc == null || fc.trim().isEmpty()) {
            if (c.getFechaRegistro() != null) {
                return c.getFechaRegistro().format(FECHA_CORTA);
            }
            return "";
        }
        try {
            return OffsetDateTime.parse(fc).format(FECHA_CORTA);
        } catch (DateTimeParseException e1) {
            try {
                return ZonedDateTime.parse(fc).format(FECHA_CORTA);
            } catch (DateTimeParseException e2) {
                try {
                    return LocalDateTime.parse(fc, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                            .format(FECHA_CORTA);
                } catch (DateTimeParseException e3) {
                    try {
                        return LocalDate.parse(fc)
                                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy", new Locale("es", "ES")));
                    } catch (DateTimeParseException e4) {
                        return fc;
                    }
                }
            }
        }
    }

    /**
     * Same parse order as formatFechaComprobante. Here an unparseable fechaComprobante falls back
     * to fechaRegistro instead of giving up. The result is null when neither field yields a month,
     * and aplicarFiltroMes never shows such rows.
     */
    static YearMonth resolveYearMonth(ComprobanteRecepcionDto c) {
        String fc = c.getFechaComprobante();
        if (fc != null && !fc.trim().isEmpty()) {
            try {
                return YearMonth.from(OffsetDateTime.parse(fc));
            } catch (DateTimeParseException e1) {
                try {
                    return YearMonth.from(ZonedDateTime.parse(fc));
                } catch (DateTimeParseException e2) {
                    try {
                        return YearMonth.from(
                                LocalDateTime.parse(fc, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                    } catch (DateTimeParseException e3) {
                        try {
                            return YearMonth.from(LocalDate.parse(fc));
                        } catch (DateTimeParseException e) {
                            // sigue a fechaRegistro
                        }
                    }
                }
            }
        }
        if (c.getFechaRegistro() != null) {
            return YearMonth.from(c.getFechaRegistro());
        }
        return null;
    }

    /**
     * The combo is filled only when the service reports success; on failure it stays empty and
     * onBtnBuscar will warn about a missing issuer.
     */
    private void cargarEmisores() {
        EmisorService emisorService = (EmisorService) AppContext.getInstance().get("EmisorService");
        Respuesta respuesta = emisorService.getEmisorIdEmpresa(GlobalApp.idEmpresa);
        if (respuesta.getEstado()) {
            List<EmisorDto> emisores = (List<EmisorDto>) respuesta.getResultado("Emisores");
            ObservableList<EmisorDto> emisoresLista = FXCollections.observableArrayList(emisores);
            cbxEmisor.setItems(emisoresLista);
            cbxEmisor.getSelectionModel().selectFirst();
        }
    }

    @FXML
    private void onBtnBuscar(ActionEvent event) {
        if (cbxEmisor.getSelectionModel().getSelectedItem() == null) {
            NotificacionHelper.dispararNotificacion(NotificacionType.WARNING, "Seleccione un emisor.");
            return;
        }
        // The id is read from the combo here, so the supplier passed to FxIo.supply needs no
        // access to UI controls; the table is passed as the last argument.
        final Integer idEmisor = cbxEmisor.getSelectionModel().getSelectedItem().getId();
        FxIo.supply("factux-no-aceptados", () -> {
            ComprobanteRecepcionService service =
                    (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
            return service.getNoAceptados(idEmisor);
        }, respuesta -> {
            if (respuesta != null && respuesta.getEstado()) {
                List<ComprobanteRecepcionDto> lista = (List<ComprobanteRecepcionDto>) respuesta.getResultado(ESTADO.OK.VALUE());
                // Copies into a new ArrayList so the later removeIf in procesarAccion acts on this
                // controller's own list; a null result counts as empty.
                listaCompleta = lista != null ? new ArrayList<>(lista) : new ArrayList<>();
                aplicarFiltroMes();
            } else {
                NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                        respuesta != null && respuesta.getMensaje() != null
                                ? respuesta.getMensaje() : "Error al consultar comprobantes.");
                // A failed search also discards the previous result, so a later month change shows
                // nothing until the next successful search.
                listaCompleta = new ArrayList<>();
                tvComprobantes.getItems().clear();
                actualizarResumen(0, 0);
            }
        }, tvComprobantes);
    }

    @FXML
    private void onCbxMesChanged(ActionEvent event) {
        // Before any search there is nothing to filter, and the empty table stays untouched.
        if (!listaCompleta.isEmpty()) {
            aplicarFiltroMes();
        }
    }

    @FXML
    private void onCbxEmisorChanged(ActionEvent event) {
    }

    /**
     * With no month selected, the table is cleared but the summary still reports the server total.
     */
    private void aplicarFiltroMes() {
        YearMonth sel = cbxMes.getSelectionModel().getSelectedItem();
        if (sel == null) {
            tvComprobantes.getItems().clear();
            actualizarResumen(0, listaCompleta.size());
            return;
        }
        ObservableList<ComprobanteRecepcionDto> filtrada = FXCollections.observableArrayList();
        for (ComprobanteRecepcionDto c : listaCompleta) {
            YearMonth ym = resolveYearMonth(c);
            if (ym != null && ym.equals(sel)) {
                filtrada.add(c);
            }
        }
        // Replaces the table's list, so the clear() above may empty a list built by an earlier
        // call.
        tvComprobantes.setItems(filtrada);
        actualizarResumen(filtrada.size(), listaCompleta.size());
    }

    /**
     * Calls the service directly rather than through FxIo.supply. On success it removes the
     * voucher by id from listaCompleta and re-filters, so the row disappears without a new search;
     * on failure the list is left as it was.
     */
    private void procesarAccion(ComprobanteRecepcionDto dto, boolean aceptar) {
        if (dto == null || dto.getId() == null) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR, "No se pudo identificar el comprobante.");
            return;
        }
        ComprobanteRecepcionService service =
                (ComprobanteRecepcionService) AppContext.getInstance().get("ComprobanteRecepcionService");
        Respuesta respuesta = aceptar
                ? service.aceptarNoAceptado(dto.getId())
                : service.rechazarNoAceptado(dto.getId());
        if (!respuesta.getEstado()) {
            NotificacionHelper.dispararNotificacion(NotificacionType.ERROR,
                    respuesta.getMensaje() != null ? respuesta.getMensaje() : "No se pudo procesar el comprobante.");
            return;
        }
        NotificacionHelper.dispararNotificacion(NotificacionType.SUCCESS,
                aceptar ? "Comprobante aceptado correctamente."
                        : "Comprobante rechazado correctamente.");
        // Matches by id rather than by reference, and skips null entries and entries without an
        // id.
        listaCompleta.removeIf(c -> c != null && c.getId() != null
                && c.getId().equals(dto.getId()));
        aplicarFiltroMes();
    }

    /**
     * With 3 rows shown out of 10 for March 2024 this prints "Mostrando 3 comprobante(s) en Marzo
     * 2024 (total recibido del servidor: 10)".
     */
    private void actualizarResumen(int mostrados, int totalServidor) {
        // Skips the update when the label is not injected.
        if (lblResumen == null) {
            return;
        }
        YearMonth sel = cbxMes.getSelectionModel().getSelectedItem();
        String mesTxt = sel == null ? "" : capitalizeFirst(sel.atDay(1).format(MES_ANIO_FMT));
        lblResumen.setText(String.format(
                Locale.getDefault(),
                "Mostrando %d comprobante(s) en %s (total recibido del servidor: %d)",
                mostrados, mesTxt, totalServidor));
    }
}
