/*
 * Fetches the list of tax rates from the server through CatalogCache under the key
 * "tarifas-impuesto". getTarifasImpuesto passes the key, the name ESTADO.OK.VALUE() that the
 * loader also uses for the list in its Respuesta, and a method reference. loadTarifasImpuesto does
 * the actual GET and wraps the result.
 */
package solridor.service;

import solridor.model.TarifaImpuestoDto;
import solridor.util.CatalogCache;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class TarifaImpuestoService {

	public Respuesta getTarifasImpuesto() {
		return CatalogCache.getOrLoad("tarifas-impuesto", ESTADO.OK.VALUE(), this::loadTarifasImpuesto);
	}

	private Respuesta loadTarifasImpuesto() {
		try {
			Request request = new Request("TarifaImpuesto/tarifas");
			request.get();

			// A 404 becomes a connection message. Other error statuses return the server body as
			// text with an empty detail, and nothing further is read.
			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<TarifaImpuestoDto> lista = (List<TarifaImpuestoDto>) request.readEntity(new GenericType<List<TarifaImpuestoDto>>() {
			});

			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
		} catch (Exception ex) {
			Logger.getLogger(TarifaImpuestoService.class.getName()).log(Level.SEVERE, "Error obteniendo las tarifas del impuesto.", ex);
			return new Respuesta(false, "Error obteniendo la información de las tarifas del impuesto.", "getTarifasImpuesto " + ex.getMessage());
		}
	}
}
