/*
 * Dialog to choose a discount type and amount for a detail line. setDetalleComprobanteTv loads the
 * types from TipoDescuentoService, selects the line's current code or else the first type, and
 * fills in the amount. Aceptar checks the selection and the amount against the line total, builds
 * the resulting CodigoDescuentoDto and hides the window. Callers check isCancelled before they
 * read getDescuento.
 */
package solridor.controller;

import com.jfoenix.controls.JFXButton;

import solridor.model.CodigoDescuentoDto;
import solridor.model.DetalleComprobanteTv;
import solridor.service.TipoDescuentoService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class ModalTipoDescuentoViewController implements Initializable {

	@FXML
	private ComboBox<CodigoDescuentoDto> cbxTipoDescuento;

	@FXML
	private TextField txtMonto;

	@FXML
	private JFXButton btnCancelar;

	private DetalleComprobanteTv detalle;
	private CodigoDescuentoDto descuento;
	/**
	 * Starts true, so a window closed without Aceptar counts as cancelled.
	 */
	private boolean cancelled = true;
	FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		cbxTipoDescuento.setConverter(new StringConverter<CodigoDescuentoDto>() {
			@Override
			public String toString(CodigoDescuentoDto tipo) {
				// Shows the code and description joined by " - ", and a null item shows empty
				// text.
				return tipo == null ? "" : tipo.getCodigo() + " - " + tipo.getDescripcion();
			}

			@Override
			public CodigoDescuentoDto fromString(String texto) {
				// There is no reverse conversion, so typed text never maps back to an item.
				return null;
			}
		});
	}

	/**
	 * Must be called after the view loads and before Aceptar, because onBtnAceptar reads detalle.
	 */
	public void setDetalleComprobanteTv(DetalleComprobanteTv detalle) {
		this.detalle = detalle;
		TipoDescuentoService service = (TipoDescuentoService) AppContext.getInstance().get("TipoDescuentoService");
		Respuesta respuesta = service.getTiposDescuento();
		if (respuesta.getEstado()) {
			cbxTipoDescuento.setItems(FXCollections.observableArrayList(
					(List<CodigoDescuentoDto>) respuesta.getResultado(ESTADO.OK.VALUE())));
			// The first type is the fallback, and the stream below replaces it when a type's code
			// matches the line's code.
			cbxTipoDescuento.getSelectionModel().selectFirst();
			// Selects the first type whose code equals the line's code; with no match, the first
			// item stays selected.
			cbxTipoDescuento.getItems().stream()
					.filter(tipo -> tipo.getCodigo().equals(detalle.getCodigoDescuento()))
					.findFirst()
					.ifPresent(tipo -> cbxTipoDescuento.getSelectionModel().select(tipo));
		} else {
			funcionesGenerales.MostrarModalInfo(respuesta.getMensaje());
		}
		// A null amount shows 0; any other amount shows its toString text.
		txtMonto.setText(detalle.getMontoDescuento() == null ? "0" : detalle.getMontoDescuento().toString());
	}

	@FXML
	private void onBtnAceptar() {
		CodigoDescuentoDto tipo = cbxTipoDescuento.getSelectionModel().getSelectedItem();
		if (tipo == null) {
			funcionesGenerales.MostrarModalInfo("Debe de seleccionar el tipo de descuento.");
			return;
		}
		double monto;
		try {
			// The text is trimmed before parsing, so " 10.5 " parses, while "" or "abc" show a
			// notice and keep the dialog open.
			monto = Double.parseDouble(txtMonto.getText().trim());
		} catch (NumberFormatException e) {
			funcionesGenerales.MostrarModalInfo("El monto del descuento no es válido.");
			return;
		}
		// Both bounds are inclusive: with a line total of 100, the amounts 0 and 100 pass, while
		// -1 and 100.01 are rejected.
		if (monto < 0 || monto > detalle.getMontoTotal()) {
			funcionesGenerales.MostrarModalInfo("El descuento no puede ser negativo ni mayor al monto total de la línea.");
			return;
		}
		// Only the code and amount are carried, so the description stays null.
		descuento = new CodigoDescuentoDto(tipo.getCodigo(), monto);
		cancelled = false;
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		stage.hide();
	}

	@FXML
	private void onBtnCancelar() {
		cancelled = true;
		Stage stage = (Stage) btnCancelar.getScene().getWindow();
		stage.hide();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public CodigoDescuentoDto getDescuento() {
		return descuento;
	}
}
