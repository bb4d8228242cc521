/*
 * Fetches the units of measure for a given tipo through CatalogCache. The key is built from the
 * tipo, so each tipo has its own entry. The loader fills the {tipo} placeholder, does the GET, and
 * wraps the list of UnidadMedidaDto under "Unidades", or returns a failed Respuesta on an error
 * status or exception.
 */
package solridor.service;

import solridor.model.UnidadMedidaDto;
import solridor.util.CatalogCache;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class UnidadMedidaService {

	public Respuesta getUnidadesMedida(String tipo) {
		// The lambda captures tipo so the loader uses the same value as the key. For example, tipo
		// "KG" gives key "unidades:KG", and a null tipo gives "unidades:null".
		return CatalogCache.getOrLoad("unidades:" + tipo, "Unidades", () -> loadUnidadesMedida(tipo));
	}

	private Respuesta loadUnidadesMedida(String tipo) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			// The map key "tipo" must match the {tipo} placeholder, so tipo "KG" turns the
			// template "/{tipo}" into "/KG".
			parametros.put("tipo", tipo);
			Request request = new Request("UnidadMedida/tipos", "/{tipo}", parametros);
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<UnidadMedidaDto> lista = (List<UnidadMedidaDto>) request.readEntity(new GenericType<List<UnidadMedidaDto>>() {
			});

			return new Respuesta(true, "", "", "Unidades", lista);
		} catch (Exception ex) {
			Logger.getLogger(UnidadMedidaService.class.getName()).log(Level.SEVERE, "Error obteniendo las unidades de medida", ex);
			return new Respuesta(false, "Error obteniendo la información de las unidades de medida.", "getUnidadesMedida " + ex.getMessage());
		}
	}
}
