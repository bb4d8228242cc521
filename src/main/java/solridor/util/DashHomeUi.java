package solridor.util;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import solridor.model.DashboardDataDto;
import solridor.model.GlobalApp;
import solridor.model.UsuarioDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javax.ws.rs.core.GenericType;

/**
 * Piezas del inicio (dashboard) que comparten PrincipalView y DashboardView: saludo, KPIs del mes,
 * resumen de clientes / productos / stock bajo y el gráfico de ventas por rango de fechas.
 *
 * <p>Llamadas al backend: {@code GET stats/resumen/{idEmisor}/{idEmpresa}/{idSucursal}} → arreglo JSON
 * {@code [clientes, productos, stockBajo]}; {@code GET stats/ventas/{idEmisor}/{idSucursal}/{desde}/{hasta}}
 * (fechas yyyy-MM-dd, ambas incluidas) → lista de DashboardDataDto, un punto por período en orden
 * ({@code fecha} = etiqueta del punto, {@code totalVentas}, {@code cantidadComprobantes}).</p>
 */
public final class DashHomeUi {

    private static final DecimalFormat MONEDA = new DecimalFormat("#,##0.00");
    private static final Locale ES_CR = new Locale("es", "CR");
    private static final String RANGO_ACTIVO = "dash-range-on";

    private DashHomeUi() {
    }

    /** Saludo según la hora con el nombre del usuario, la fecha de hoy y la sucursal de la sesión. */
    public static void bindGreeting(Label lblSaludo, Label lblSaludoSub, JFXButton btnSucursal) {
        int hora = LocalTime.now().getHour();
        String saludo = hora < 12 ? "Buenos días" : hora < 19 ? "Buenas tardes" : "Buenas noches";
        UsuarioDto usuario = GlobalApp.usuarioLogueado;
        lblSaludo.setText(saludo + ", " + usuario.getNombre());
        lblSaludoSub.setText(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM 'de' yyyy", ES_CR)));
        btnSucursal.setText(usuario.getSucursal() != null ? usuario.getSucursal().getNombre() : "Sin sucursal");
    }

    /**
     * Botones de rango del gráfico de ventas: Hoy, últimos 7 días, este mes, este año o un rango
     * elegido; cada uno pide al backend la serie de ese rango. {@code datos} son los datos del
     * dashboard ya cargados (los KPIs del mes); la serie no viene en ellos.
     */
    public static void wireRanges(LineChart<String, Number> chart, JFXButton btnHoy, JFXButton btnSemana,
            JFXButton btnMes, JFXButton btnAno, JFXButton btnRango, Supplier<DashboardDataDto> datos) {
        JFXButton[] botones = {btnHoy, btnSemana, btnMes, btnAno, btnRango};
        btnHoy.setOnAction(e -> rango(chart, botones, btnHoy, LocalDate.now(), LocalDate.now()));
        btnSemana.setOnAction(e -> rango(chart, botones, btnSemana, LocalDate.now().minusDays(6), LocalDate.now()));
        btnMes.setOnAction(e -> rango(chart, botones, btnMes, LocalDate.now().withDayOfMonth(1), LocalDate.now()));
        btnAno.setOnAction(e -> rango(chart, botones, btnAno, LocalDate.now().withDayOfYear(1), LocalDate.now()));
        btnRango.setOnAction(e -> {
            DatePicker desde = new DatePicker(LocalDate.now().withDayOfMonth(1));
            DatePicker hasta = new DatePicker(LocalDate.now());
            Dialog<ButtonType> dialogo = new Dialog<>();
            dialogo.setTitle("Rango de fechas");
            dialogo.initOwner(chart.getScene().getWindow());
            dialogo.getDialogPane().setContent(new HBox(8, new Label("Desde"), desde, new Label("Hasta"), hasta));
            dialogo.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            if (dialogo.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK
                    && !desde.getValue().isAfter(hasta.getValue())) {
                rango(chart, botones, btnRango, desde.getValue(), hasta.getValue());
            }
        });
    }

    private static void rango(LineChart<String, Number> chart, JFXButton[] botones, JFXButton activo,
            LocalDate desde, LocalDate hasta) {
        for (JFXButton boton : botones) {
            boton.getStyleClass().remove(RANGO_ACTIVO);
        }
        activo.getStyleClass().add(RANGO_ACTIVO);
        cargarVentas(chart, desde, hasta);
    }

    private static void cargarVentas(LineChart<String, Number> chart, LocalDate desde, LocalDate hasta) {
        Integer idEmisor = GlobalApp.idEmisor;
        Integer idSucursal = GlobalApp.idSucursal;
        FxIo.supply("factux-dash-ventas", () -> fetchVentas(idEmisor, idSucursal, desde, hasta), puntos -> {
            XYChart.Series<String, Number> serie = new XYChart.Series<>();
            serie.setName("Ventas");
            if (puntos != null) {
                for (DashboardDataDto punto : puntos) {
                    serie.getData().add(new XYChart.Data<>(punto.getFecha(), punto.getTotalVentas()));
                }
            }
            chart.getData().setAll(List.of(serie));
        });
    }

    private static List<DashboardDataDto> fetchVentas(Integer idEmisor, Integer idSucursal, LocalDate desde, LocalDate hasta) {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("idEmisor", idEmisor);
        parametros.put("idSucursal", idSucursal);
        parametros.put("desde", desde.toString());
        parametros.put("hasta", hasta.toString());
        Request request = new Request("stats/ventas", "/{idEmisor}/{idSucursal}/{desde}/{hasta}", parametros);
        request.get();
        if (request.isError()) {
            Logger.getLogger(DashHomeUi.class.getName()).log(Level.WARNING, "stats/ventas: " + request.getError());
            return null;
        }
        return request.readEntity(new GenericType<List<DashboardDataDto>>() {
        });
    }

    /**
     * KPIs del mes: total de ventas, comprobantes, ticket promedio, la fecha, el anillo con los
     * comprobantes y el gráfico con las ventas del mes. La respuesta de stats/dashboard no trae
     * el período anterior, así que las diferencias quedan ocultas.
     */
    public static void applyKpis(DashboardDataDto datos, Label lblTotalVentas, Label lblDiferenciaVentas,
            Label lblTotalComprobantes, Label lblDiferenciaComprobantes, Label lblComprobantesHint,
            Label lblTicketPromedio, Label lblFecha, StackPane paneDonut, LineChart<String, Number> chart) {
        BigDecimal total = datos.getTotalVentas() != null ? datos.getTotalVentas() : BigDecimal.ZERO;
        int cantidad = datos.getCantidadComprobantes() != null ? datos.getCantidadComprobantes() : 0;
        BigDecimal promedio = cantidad == 0 ? BigDecimal.ZERO
                : total.divide(BigDecimal.valueOf(cantidad), 2, RoundingMode.HALF_UP);

        lblTotalVentas.setText("₡" + MONEDA.format(total));
        lblTotalComprobantes.setText(String.valueOf(cantidad));
        lblTicketPromedio.setText("₡" + MONEDA.format(promedio));
        lblComprobantesHint.setText("emitidos este mes");
        lblFecha.setText(datos.getFecha());
        lblDiferenciaVentas.setVisible(false);
        lblDiferenciaComprobantes.setVisible(false);

        Circle anillo = new Circle(44);
        anillo.getStyleClass().add("dash-donut");
        anillo.setFill(Color.TRANSPARENT);
        anillo.setStroke(Color.web("#2563eb"));
        anillo.setStrokeWidth(12);
        Label centro = new Label(cantidad + "\ncomprobantes");
        centro.getStyleClass().add("dash-donut-label");
        paneDonut.getChildren().setAll(anillo, centro);

        cargarVentas(chart, LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    /**
     * Cantidad de clientes, de productos y de productos con stock bajo del emisor, o null si el
     * backend no responde bien.
     */
    public static long[] fetchResumen(Integer idEmisor, Integer idEmpresa, Integer idSucursal) {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("idEmisor", idEmisor);
        parametros.put("idEmpresa", idEmpresa);
        parametros.put("idSucursal", idSucursal);
        Request request = new Request("stats/resumen", "/{idEmisor}/{idEmpresa}/{idSucursal}", parametros);
        request.get();
        if (request.isError()) {
            Logger.getLogger(DashHomeUi.class.getName()).log(Level.WARNING, "stats/resumen: " + request.getError());
            return null;
        }
        return new Gson().fromJson(request.readEntity(String.class), long[].class);
    }

    public static void applyResumen(Label lblClientes, Label lblProductos, Label lblStockBajo, long[] valores) {
        lblClientes.setText(valores != null ? String.valueOf(valores[0]) : "—");
        lblProductos.setText(valores != null ? String.valueOf(valores[1]) : "—");
        lblStockBajo.setText(valores != null ? String.valueOf(valores[2]) : "—");
    }
}
