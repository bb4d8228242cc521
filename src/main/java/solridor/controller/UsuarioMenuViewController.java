/*
 * Edits one user's menu permissions and a few per-user flags through a grid of checkboxes, one per
 * MENU value. The opener calls setUsuario after the view is loaded. That call shows the user's
 * name, sets the administrator, dashboard and price-edit boxes from the user record, and then
 * checks the box for each menu the service returns for that user. On save, getMenus rebuilds the
 * menus list from the boxes and the service stores it. The user record is then fetched again, the
 * flags are applied and it is saved. When the edited user is the logged-in one, the GlobalApp
 * session state is updated before the window hides.
 */
package solridor.controller;

import com.jfoenix.controls.JFXCheckBox;

import solridor.model.GlobalApp;
import solridor.model.UsuarioDto;
import solridor.model.UsuarioMenuDto;
import solridor.model.UsuarioMenuDto.MENU;
import solridor.service.UsuarioService;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.FuncionesGenerales;
import solridor.util.Respuesta;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class UsuarioMenuViewController implements Initializable {

    /**
     * Each menu box stands for one MENU value. check maps enum names to boxes when loading, and
     * getMenus maps boxes back to enum values when saving. Adding a menu therefore means touching
     * both methods as well as the view.
     */
    @FXML
    private JFXCheckBox ckCuenta;
    @FXML
    private JFXCheckBox ckEmpresa;
    @FXML
    private JFXCheckBox ckEmisores;
    @FXML
    private JFXCheckBox ckSucursal;
    @FXML
    private JFXCheckBox ckUsuarios;
    @FXML
    private JFXCheckBox ckClientes;
    @FXML
    private JFXCheckBox ckProductos;
    @FXML
    private JFXCheckBox ckServicios;
    @FXML
    private JFXCheckBox ckEntradas;
    @FXML
    private JFXCheckBox ckSalidas;
    @FXML
    private JFXCheckBox ckReportesInv;
    @FXML
    private JFXCheckBox ckFacturar;
    @FXML
    private JFXCheckBox ckPos;
    @FXML
    private JFXCheckBox ckFacturaCompra;
    @FXML
    private JFXCheckBox ckCrearProforma;
    @FXML
    private JFXCheckBox ckVerFacturas;
    @FXML
    private JFXCheckBox ckVerGastos;
    @FXML
    private JFXCheckBox ckVerProformas;
    @FXML
    private JFXCheckBox ckMhFacturas;
    @FXML
    private JFXCheckBox ckMhTiquetes;
    @FXML
    private JFXCheckBox ckMhCredito;
    @FXML
    private JFXCheckBox ckMhDebito;
    @FXML
    private JFXCheckBox ckMhRecibidos;
    @FXML
    private JFXCheckBox ckMhRecepcion;
    /**
     * Not a menu entry. On save it becomes role "A" (checked) or "P" (unchecked), but only when
     * the edited user is the logged-in one. In that case it also sets GlobalApp.usuarioAdmin.
     */
    @FXML
    private JFXCheckBox ckAdministrador;
    @FXML
    private JFXCheckBox ckColaboradores;
    @FXML
    private JFXCheckBox ckReporteSalarios;
    @FXML
    private JFXCheckBox ckCreditos;
    @FXML
    private JFXCheckBox ckCajas;
    @FXML
    private JFXCheckBox ckAbrirCaja;
    @FXML
    private JFXCheckBox ckCerrarCaja;
    @FXML
    private JFXCheckBox ckRetiroEfectivo;
    @FXML
    private JFXCheckBox ckOtrosEgresos;
    @FXML
    private JFXCheckBox ckOtrosIngresos;
    @FXML
    private JFXCheckBox ckVerCierreMes;
    @FXML
    private JFXCheckBox ckCrearCierreMes;
    /**
     * This box and ckPermiteEditarPrecios are stored as user flags, "S" when checked and "N" when
     * not, rather than as menu entries.
     */
    @FXML
    private JFXCheckBox ckVerDashboard;

    @FXML
    private JFXCheckBox ckPermiteEditarPrecios;

    /**
     * Besides showing the name, this label is the handle both button handlers use to reach the
     * window they hide.
     */
    @FXML
    private Label txtNombre;

    FuncionesGenerales funcionesGenerales = new FuncionesGenerales();

    /**
     * A placeholder until setUsuario replaces it with the caller's object. Saving uses its id, so
     * setUsuario must run first. After a successful save, the flag fields of this same object are
     * updated.
     */
    UsuarioDto usuario = new UsuarioDto();

    /**
     * Rebuilt from the checkboxes on every save. When the edited user is the logged-in one,
     * GlobalApp.menusUsuarioGlobal is pointed at this list instance itself.
     */
    List<UsuarioMenuDto> menus = new ArrayList();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void onBtnCancelar() {
        // Closes without saving, so nothing already stored changes.
        Stage stage = (Stage) txtNombre.getScene().getWindow();
        stage.hide();
    }

    @FXML
    private void onBtnGuardar() {
        // Replaces the list's contents with one entry per checked menu box.
        getMenus();

        // With no menu box checked, nothing is saved, no message is shown and the window stays
        // open.
        if (!menus.isEmpty()) {

            UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");
            // Menus are written first. The flags then go through a separate saveUsuario on a
            // freshly fetched record, so the record saved is the one the service returns rather
            // than the object handed to setUsuario.
            Respuesta respuesta = service.saveMenuUsuario(usuario.getId(), menus);

            if (respuesta.getEstado()) {
                Respuesta respuestaUsuario = service.getUsuario(usuario.getId());
                // On this path the menus are already stored but the flags are not, and the window
                // stays open.
                if (!respuestaUsuario.getEstado()) {
                    funcionesGenerales.MostrarModalInfo("Ocurrió un error obteniendo el usuario para actualizar permisos específicos.");
                    return;
                }

                UsuarioDto usuarioCompleto = (UsuarioDto) respuestaUsuario.getResultado(ESTADO.OK.VALUE());
                // For example, a checked dashboard box stores "S" and an unchecked price box
                // stores "N".
                usuarioCompleto.setVerDashboard(ckVerDashboard.isSelected() ? "S" : "N");
                usuarioCompleto.setUsuPermiteEditarPrecios(ckPermiteEditarPrecios.isSelected() ? "S" : "N");

                // The role is rewritten only when editing oneself; for any other user the fetched
                // role is saved unchanged. For example, unchecking the admin box while editing
                // oneself stores "P".
                if (GlobalApp.idUsuario.equals(usuario.getId())) {
                    usuarioCompleto.setRolDescripcion(ckAdministrador.isSelected() ? "A" : "P");
                }

                respuesta = service.saveUsuario(usuarioCompleto);
                if (!respuesta.getEstado()) {
                    funcionesGenerales.MostrarModalInfo("Ocurrió un error guardando permisos específicos del usuario, intente más tarde.");
                    return;
                }

                // Copies the stored flags back into the caller's object so it matches what was
                // saved.
                usuario.setVerDashboard(usuarioCompleto.getVerDashboard());
                usuario.setUsuPermiteEditarPrecios(usuarioCompleto.getUsuPermiteEditarPrecios());

                funcionesGenerales.MostrarModalInfo("Usuario [" + usuario.getCorreo() + "] guardado correctamente.");

                // Updates the in-memory session so the logged-in user's menus, flags and admin
                // status reflect the new permissions.
                if (GlobalApp.idUsuario.equals(usuario.getId())) {
                    GlobalApp.menusUsuarioGlobal = menus;
                    GlobalApp.usuarioLogueado.setVerDashboard(usuario.getVerDashboard());
                    GlobalApp.usuarioLogueado.setUsuPermiteEditarPrecios(usuario.getUsuPermiteEditarPrecios());
                    GlobalApp.usuarioAdmin = ckAdministrador.isSelected();
                }

                // The window hides only after the menus and the user record have both saved.
                Stage stage = (Stage) txtNombre.getScene().getWindow();
                stage.hide();
            } else {
                // The menu save failed, so the flags were not written either.
                funcionesGenerales.MostrarModalInfo("Ocurrió un error guardando el usuario, intente más tarde.");
            }
        }
    }

    /**
     * Loads the stored menus for the given id and checks their boxes. On failure a modal is shown
     * and the boxes stay as they are.
     */
    private void setMenus(int id) {
        UsuarioService service = (UsuarioService) AppContext.getInstance().get("UsuarioService");

        Respuesta respuesta = service.getMenusUsuario(id);
        if (respuesta.getEstado()) {
            checkMenus((List<UsuarioMenuDto>) respuesta.getResultado(ESTADO.OK.VALUE()));
        } else {
            funcionesGenerales.MostrarModalInfo("Ocurrió un error obteniendo los permisos para el usuario, intente más tarde.");
        }
    }

    /**
     * Must be called after FXML loading, because it writes into injected controls, and before the
     * window is shown. A null role throws here, while null flags count as unchecked; because the
     * match ignores case, a verDashboard of "s" also checks the box.
     */
    public void setUsuario(UsuarioDto usuario) {
        this.usuario = usuario;
        this.txtNombre.setText(usuario.getNombre() + " " + usuario.getPrimerApellido());

        if (usuario.getRolDescripcion().equalsIgnoreCase("A")) {
            ckAdministrador.setSelected(true);
        }
        ckVerDashboard.setSelected(usuario.getVerDashboard() != null && usuario.getVerDashboard().equalsIgnoreCase("S"));
        ckPermiteEditarPrecios.setSelected(usuario.getUsuPermiteEditarPrecios() != null && usuario.getUsuPermiteEditarPrecios().equalsIgnoreCase("S"));
        setMenus(usuario.getId());
    }

    /**
     * Only ever checks boxes and never clears them, so the result is every box already checked
     * plus those named in the list.
     */
    private void checkMenus(List<UsuarioMenuDto> list) {
        list.forEach(e -> {
            check(e.getMenu());
        });
    }

    /**
     * Matches on the enum's string form. Any value without a case is ignored and leaves every box
     * unchanged.
     */
    private void check(MENU menu) {
        switch (menu.toString()) {
            case "MICUENTA": ckCuenta.setSelected(true); break;
            case "EMPRESA": ckEmpresa.setSelected(true); break;
            case "EMISORES": ckEmisores.setSelected(true); break;
            case "SUCURSALES": ckSucursal.setSelected(true); break;
            case "USUARIOS": ckUsuarios.setSelected(true); break;
            case "COLABORADORES": ckColaboradores.setSelected(true); break;
            case "REPORTE_SALARIOS": ckReporteSalarios.setSelected(true); break;
            case "CLIENTES": ckClientes.setSelected(true); break;
            case "CREDITOS": ckCreditos.setSelected(true); break;
            case "PRODUCTOS": ckProductos.setSelected(true); break;
            case "SERVICIOS": ckServicios.setSelected(true); break;
            case "ENTRADAS": ckEntradas.setSelected(true); break;
            case "SALIDAS": ckSalidas.setSelected(true); break;
            case "REPORTESINV": ckReportesInv.setSelected(true); break;
            case "FACTURAR": ckFacturar.setSelected(true); break;
            case "POS": ckPos.setSelected(true); break;
            case "FACTURACOMPRA": ckFacturaCompra.setSelected(true); break;
            case "CREARPROFORMA": ckCrearProforma.setSelected(true); break;
            case "VERFACTURAS": ckVerFacturas.setSelected(true); break;
            case "VERGASTOS": ckVerGastos.setSelected(true); break;
            case "VERPROFORMAS": ckVerProformas.setSelected(true); break;
            case "CAJAS": ckCajas.setSelected(true); break;
            case "ABRIR_CAJA": ckAbrirCaja.setSelected(true); break;
            case "CERRAR_CAJA": ckCerrarCaja.setSelected(true); break;
            case "RETIROS_EFECTIVO": ckRetiroEfectivo.setSelected(true); break;
            case "OTROS_EGRESOS": ckOtrosEgresos.setSelected(true); break;
            case "OTROS_INGRESOS": ckOtrosIngresos.setSelected(true); break;
            case "VER_CIERRES_MES": ckVerCierreMes.setSelected(true); break;
            case "CREAR_CIERRES_MES": ckCrearCierreMes.setSelected(true); break;
            case "MH_FACTURAS": ckMhFacturas.setSelected(true); break;
            case "MH_TIQUETES": ckMhTiquetes.setSelected(true); break;
            case "MH_CREDITO": ckMhCredito.setSelected(true); break;
            case "MH_DEBITO": ckMhDebito.setSelected(true); break;
            case "MH_RECIBIDOS": ckMhRecibidos.setSelected(true); break;
            case "MH_RECEPCION": ckMhRecepcion.setSelected(true); break;
            default:
                break;
        }
    }

    /**
     * Clears first so repeated saves don't pile up entries. Entries follow the order of these
     * tests, not the layout of the view. For example, with only ckPos and ckCuenta checked the
     * list is [MICUENTA, POS], each entry tied to the current usuario.
     */
    private void getMenus() {
        menus.clear();

        if (ckCuenta.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.MICUENTA, usuario));
        }
        if (ckEmpresa.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.EMPRESA, usuario));
        }
        if (ckEmisores.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.EMISORES, usuario));
        }
        if (ckSucursal.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.SUCURSALES, usuario));
        }
        if (ckUsuarios.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.USUARIOS, usuario));
        }
        if (ckColaboradores.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.COLABORADORES, usuario));
        }
        if (ckReporteSalarios.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.REPORTE_SALARIOS, usuario));
        }
        if (ckClientes.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.CLIENTES, usuario));
        }
        if (ckCreditos.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.CREDITOS, usuario));
        }
        if (ckProductos.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.PRODUCTOS, usuario));
        }
        if (ckServicios.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.SERVICIOS, usuario));
        }
        if (ckEntradas.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.ENTRADAS, usuario));
        }
        if (ckSalidas.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.SALIDAS, usuario));
        }
        if (ckReportesInv.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.REPORTESINV, usuario));
        }
        if (ckFacturar.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.FACTURAR, usuario));
        }
        if (ckPos.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.POS, usuario));
        }
        if (ckFacturaCompra.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.FACTURACOMPRA, usuario));
        }
        if (ckCrearProforma.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.CREARPROFORMA, usuario));
        }
        if (ckVerFacturas.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.VERFACTURAS, usuario));
        }
        if (ckVerGastos.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.VERGASTOS, usuario));
        }
        if (ckVerProformas.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.VERPROFORMAS, usuario));
        }
        if (ckCajas.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.CAJAS, usuario));
        }
        if (ckAbrirCaja.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.ABRIR_CAJA, usuario));
        }
        if (ckCerrarCaja.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.CERRAR_CAJA, usuario));
        }
        if (ckRetiroEfectivo.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.RETIROS_EFECTIVO, usuario));
        }
        if (ckOtrosEgresos.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.OTROS_EGRESOS, usuario));
        }
        if (ckOtrosIngresos.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.OTROS_INGRESOS, usuario));
        }
        if (ckVerCierreMes.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.VER_CIERRES_MES, usuario));
        }
        if (ckCrearCierreMes.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.CREAR_CIERRES_MES, usuario));
        }
        if (ckMhFacturas.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.MH_FACTURAS, usuario));
        }
        if (ckMhTiquetes.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.MH_TIQUETES, usuario));
        }
        if (ckMhCredito.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.MH_CREDITO, usuario));
        }
        if (ckMhDebito.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.MH_DEBITO, usuario));
        }
        if (ckMhRecibidos.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.MH_RECIBIDOS, usuario));
        }
        if (ckMhRecepcion.isSelected()) {
            menus.add(new UsuarioMenuDto(MENU.MH_RECEPCION, usuario));
        }
    }
    
}
