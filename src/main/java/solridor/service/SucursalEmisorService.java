/*
 * Client-side calls for emisor branches: one posts a SucursalEmisorDto to save it, and two fetch
 * lists of branches for an emisor id, each on a Request of its own. Every method takes the same
 * path: build the Request, send it, turn an error status into a failed Respuesta, and otherwise
 * read the body into the expected type and wrap it as a success under the name "SucursalEmisor".
 * No state is kept between calls. Any exception is logged and returned as a failed Respuesta
 * instead of being thrown.
 */
package solridor.service;

import solridor.model.SucursalEmisorDto;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class SucursalEmisorService {

	/**
	 * Returns the DTO read back from the response body, not the argument that was posted.
	 */
	public Respuesta saveSucursalEmisor(SucursalEmisorDto sucursalEmisorDto) {
		try {
			Request request = new Request("Sucursal/sucursal");
			request.post(sucursalEmisorDto);

			// A 404 is reported as a connection failure. Any other error status hands back the
			// response body, read as text, as the message, with an empty detail.
			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			SucursalEmisorDto sed = (SucursalEmisorDto) request.readEntity(SucursalEmisorDto.class);

			return new Respuesta(true, "", "", "SucursalEmisor", sed);
		} catch (Exception ex) {
			Logger.getLogger(SucursalEmisorService.class.getName()).log(Level.SEVERE, "Error guardando la sucursal.", ex);
			return new Respuesta(false, "Error guardando la sucursal.", "saveSucursalEmisor " + ex.getMessage());
		}
	}

	public Respuesta getSucursalesEmi(final Integer idEmisor) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("idemisor", idEmisor);
			// The map key "idemisor" must match the {idemisor} placeholder in the path template
			// for the id to be filled in.
			Request request = new Request("Sucursal/sucursales", "/{idemisor}", parametros);
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			// GenericType keeps the List element type at runtime so the body can be read as a list
			// of DTOs, and the cast is unchecked.
			List<SucursalEmisorDto> lista = (List<SucursalEmisorDto>) request.readEntity(new GenericType<List<SucursalEmisorDto>>() {
			});

			return new Respuesta(true, "", "", "SucursalEmisor", lista);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo las sucursales.", ex);
			return new Respuesta(false, "Error obteniendo la información de las sucursales.", "getSucursalesEmi " + ex.getMessage());
		}
	}

	/**
	 * Follows the same flow as getSucursalesEmi but against the sucursaleslte path, and gives the
	 * same result shape.
	 */
	public Respuesta getSucursalesLte(final Integer idEmisor) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("idemisor", idEmisor);
			Request request = new Request("Sucursal/sucursaleslte", "/{idemisor}", parametros);
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<SucursalEmisorDto> lista = (List<SucursalEmisorDto>) request.readEntity(new GenericType<List<SucursalEmisorDto>>() {
			});

			return new Respuesta(true, "", "", "SucursalEmisor", lista);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo las sucursales.", ex);
			return new Respuesta(false, "Error obteniendo la información de las sucursales.", "getSucursalesLte " + ex.getMessage());
		}
	}
}
