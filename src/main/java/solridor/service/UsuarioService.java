/*
 * Client calls for users and their menus: read one user by id, save a user, list the users of a
 * company, list a user's menu entries, and post a user's menu list. Each method builds its own
 * Request, filling path placeholders from a map where needed, sends it, and maps an error status
 * to a failed Respuesta, with a 404 shown as a connection failure. On success the body is read
 * into the expected DTO or list and wrapped under ESTADO.OK.VALUE(). Nothing is shared between
 * calls, and exceptions are logged and returned rather than thrown.
 */
package solridor.service;

import solridor.model.UsuarioDto;
import solridor.model.UsuarioMenuDto;
import solridor.util.ESTADO;
import solridor.util.Request;
import solridor.util.Respuesta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.GenericType;

public class UsuarioService {

	/**
	 * Fills the {id} placeholder with the given id and reads the body as a single UsuarioDto.
	 */
	public Respuesta getUsuario(final Integer id) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("id", id);
			Request request = new Request("Usuario/usuarioId", "/{id}", parametros);
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			UsuarioDto usuario = (UsuarioDto) request.readEntity(UsuarioDto.class);

			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), usuario);
		} catch (Exception ex) {
			// The log message embeds the id, so a failure for id 7 is logged with "[7]".
			Logger.getLogger(EmpresaService.class.getName()).log(Level.SEVERE, "Error obteniendo el usuario con el id [" + id + "]", ex);
			return new Respuesta(false, "Error obteniendo la información del usuario.", "getUsuario " + ex.getMessage());
		}
	}

	/**
	 * Returns the UsuarioDto read back from the response body, not the argument that was posted.
	 */
	public Respuesta saveUsuario(UsuarioDto usuarioDto) {
		try {
			Request request = new Request("Usuario/usuario");
			request.post(usuarioDto);

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");

			}

			UsuarioDto sed = (UsuarioDto) request.readEntity(UsuarioDto.class);

			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), sed);
		} catch (Exception ex) {
			Logger.getLogger(SucursalEmisorService.class.getName()).log(Level.SEVERE, "Error guardando la información del usuario.", ex);
			return new Respuesta(false, "Error guardando la información del usuario.", "saveUsuario " + ex.getMessage());
		}
	}

	/**
	 * The map key "idEmpresa" must match the {idEmpresa} placeholder exactly, including case, or
	 * the id is not substituted.
	 */
	public Respuesta getUsauriosEmpresa(final Integer idEmpresa) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("idEmpresa", idEmpresa);
			Request request = new Request("Usuario/empresa", "/{idEmpresa}", parametros);
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<UsuarioDto> lista = (List<UsuarioDto>) request.readEntity(new GenericType<List<UsuarioDto>>() {
			});

			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo los usuarios.", ex);
			return new Respuesta(false, "Error obteniendo la información de los usuarios.", "getUsauriosEmpresa " + ex.getMessage());
		}
	}

	/**
	 * Reads the menu entries of one user as a list of UsuarioMenuDto, using the same {id}
	 * placeholder scheme as getUsuario.
	 */
	public Respuesta getMenusUsuario(final Integer id) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("id", id);
			Request request = new Request("menu/usuario", "/{id}", parametros);
			request.get();

			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");
			}

			List<UsuarioMenuDto> lista = (List<UsuarioMenuDto>) request.readEntity(new GenericType<List<UsuarioMenuDto>>() {
			});

			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), lista);
		} catch (Exception ex) {
			Logger.getLogger(EmisorService.class.getName()).log(Level.SEVERE, "Error obteniendo los usuarios.", ex);
			return new Respuesta(false, "Error obteniendo la información de los usuarios.", "getUsauriosEmpresa " + ex.getMessage());
		}
	}

	/**
	 * Posts the whole menus list in a single request to the path for idUsuario. On success no body
	 * is read, and the Respuesta carries null as its result object.
	 */
	public Respuesta saveMenuUsuario(int idUsuario, List<UsuarioMenuDto> menus) {
		try {
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("id", idUsuario);
			Request request = new Request("menu/usuarios", "/{id}", parametros);
			request.post(menus);

			// Only this error branch reads the response body. It returns the server text, or the
			// connection message for a 404.
			if (request.isError()) {
				return new Respuesta(false, request.getStatus() == 404
						? "No se pudo establecer conexión con el servidor." : (String) request.readEntity(String.class), "");

			}

			return new Respuesta(true, "", "", ESTADO.OK.VALUE(), null);
		} catch (Exception ex) {
			Logger.getLogger(SucursalEmisorService.class.getName()).log(Level.SEVERE, "Error guardandoel menú del usuario.", ex);
			return new Respuesta(false, "Error guardandoel menú del usuario.", "saveUsuario " + ex.getMessage());
		}
	}

}
