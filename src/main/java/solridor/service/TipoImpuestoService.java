/*
 * Fetches the tax types through CatalogCache under the key "tipos-impuesto" with the name "Tipos".
 * The private loader GETs "TipoImpuesto/impuestos" and returns either a failed Respuesta for an
 * error status or the body as a list of TipoImpuestoDto under "Tipos".
 */
package solridor.service;

import solridor.model.TipoImpuestoDto;
import solridor.util.CatalogCache;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TipoImpuestoService {

	public Respuesta getTiposImpuesto() {
		return CatalogCache.getOrLoad("tipos-impuesto", "Tipos", this::loadTiposImpuesto);
	}

	private Respuesta loadTiposImpuesto() {
		try {
			Request request = new Request("TipoImpuesto/impuestos");
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			// The element type is carried by GenericType so each entry is read as a
			// TipoImpuestoDto, and the cast is unchecked.
			List<TipoImpuestoDto> lista = (List<TipoImpuestoDto>) request.readEntity(new GenericType<List<TipoImpuestoDto>>() {
			});

			return new Respuesta(true, "", "", "Tipos", lista);
		} catch (Exception ex) {
			Logger.getLogger(TipoImpuestoService.class.getName()).log(Level.SEVERE, "Error obteniendo los tipos de impuesto.", ex);
			return new Respuesta(false, "Error obteniendo la información de los tipos de impuesto.", "getTiposImpuesto " + ex.getMessage());
		}
	}
}
