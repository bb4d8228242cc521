/*
 * Drives the configuration screens end to end. Each test loads an FXML view and queues answers for
 * the modal windows that its handlers open. It then calls those handlers by name on the JavaFX
 * thread. Finally it checks the texts shown, the table rows, and what the services and the Db
 * tables hold. The @BeforeEach step signs in as the admin and empties the toast box and the
 * message list, so earlier tests leave no visible trace. GlobalApp and AppContext are shared
 * global state, so signing in as another user or changing idEmisor stays in effect for the rest of
 * that test.
 */
package solridor.configuracion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solridor.TestSupport.click;
import static solridor.TestSupport.field;
import static solridor.TestSupport.input;
import static solridor.TestSupport.invoke;
import static solridor.TestSupport.notifications;
import static solridor.TestSupport.waitFor;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import solridor.TestSupport;
import solridor.controller.ActividadesEmisorViewController;
import solridor.controller.MantEmisorViewController;
import solridor.controller.PreferenciasEmisorViewController;
import solridor.controller.PrincipalController;
import solridor.customcontrol.ActividadCCController;
import solridor.customcontrol.CicloFacturacionController;
import solridor.model.CicloFacturacionDto;
import solridor.model.ColaboradorDto;
import solridor.model.EmisorDto;
import solridor.model.EmpresaDto;
import solridor.model.GlobalApp;
import solridor.model.IdentificacionDto;
import solridor.model.SucursalEmisorDto;
import solridor.model.UsuarioDto;
import solridor.model.UsuarioMenuDto;
import solridor.model.UsuarioMenuDto.MENU;
import solridor.service.EmisorService;
import solridor.service.SucursalEmisorService;
import solridor.service.UsuarioService;
import solridor.stub.Db;
import solridor.stub.SecurityResource;
import solridor.util.AppContext;
import solridor.util.ESTADO;
import solridor.util.Respuesta;

/** The configuration screens, from their views through the services to the stand-in. */
class ConfiguracionTest {

    @BeforeEach
    void sesion() {
        // Every test starts from an admin session. Tests that sign in as someone else
        // (usuariosYPermisos, miCuenta) rely on this to be admin again next time.
        assertTrue(entrar("admin@solridor.cr", "Admin123").getEstado());
        // Empties the toast box on the FX thread, so notifications() only sees toasts raised by
        // the current test.
        TestSupport.onFx(() -> AVISOS.getChildren().setAll());
        // Without this, a modal text from an earlier test could satisfy visto here.
        TestSupport.MESSAGES.clear();
    }

    @Test
    void colaboradores() {
        Parent vista = vista("/solridor/view/ColaboradoresView.fxml");
        TableView<?> tabla = (TableView<?>) vista.lookup("#tv_colaboradores");
        // The third collaborator has an empty name and should be refused. The first two should be
        // saved with their percentages.
        for (String[] datos : new String[][]{{"Ana Brenes", "Vendedora", "7.5"}, {"Rolando Vega", "Cobrador", "3"}, {"", "Rol sin nombre", "4"}}) {
            // Each queued answer fills the collaborator modal that the following OnBtnCrear opens,
            // and presses Guardar there.
            TestSupport.ANSWERS.add(s -> {
                input(s.getScene().getRoot(), "txtNombre").setText(datos[0]);
                input(s.getScene().getRoot(), "txtRol").setText(datos[1]);
                input(s.getScene().getRoot(), "txtPorcentaje").setText(datos[2]);
                TestSupport.press(s, "Guardar");
            });
            llamar(vista, "OnBtnCrear");
        }
        assertTrue(notifications().contains("Ocurrió un problema al guardar el colaborador."), "a collaborator without a name is refused");
        waitFor(() -> filas(tabla).contains("Rolando Vega"));
        // Checks the store as well as the toast, so a refusal that still wrote a row would fail
        // here.
        assertTrue(Db.list("colaboradores", ColaboradorDto.class).stream().noneMatch(c -> "Rol sin nombre".equals(c.getRol())));

        // Selection must come before onBtnVerEditar, which edits the selected row.
        seleccionar(tabla, "Ana Brenes");
        TestSupport.ANSWERS.add(s -> {
            input(s.getScene().getRoot(), "txtPorcentaje").setText("9");
            ((ComboBox<String>) s.getScene().lookup("#cbxEstado")).getSelectionModel().select("Inactivo");
            TestSupport.press(s, "Guardar");
        });
        llamar(vista, "onBtnVerEditar");
        ColaboradorDto ana = fila("colaboradores", ColaboradorDto.class, c -> "Ana Brenes".equals(c.getNombre()));
        // compareTo ignores scale, so 9 and a stored 9.0 or 9.00 compare as 0, where
        // BigDecimal.equals would report them as different.
        assertEquals(0, new BigDecimal(9).compareTo(ana.getPorcentaje()));
        // The modal shows Inactivo, while the stored state is the code I.
        assertEquals("I", ana.getEstado());

        // filas joins a row's cells with single spaces, so this text only matches when name, role,
        // percentage and state sit in adjacent columns of the same row.
        waitFor(() -> filas(tabla).contains("Ana Brenes Vendedora 9.0 Inactivo"));
        seleccionar(tabla, "Rolando Vega");
        // Confirms the deletion prompt that onBtnEliminar shows.
        TestSupport.ANSWERS.add(s -> TestSupport.press(s, "Eliminar"));
        llamar(vista, "onBtnEliminar");
        assertTrue(notifications().contains("El colaborador se eliminó satisfactoriamente."));
        waitFor(() -> !filas(tabla).contains("Rolando Vega"));
        assertTrue(Db.list("colaboradores", ColaboradorDto.class).stream().noneMatch(c -> "Rolando Vega".equals(c.getNombre())));
    }

    @Test
    void usuariosYPermisos() {
        Parent vista = vista("/solridor/view/UsuarioView.fxml");
        TableView<?> tabla = (TableView<?>) vista.lookup("#tv_usuarios");
        // Marta's address lacks a domain ending, so it should fail validation once. Pedro's is
        // valid from the start.
        String[][] usuarios = {{"Marta", "Quesada", "marta.q@solridor", "mq-clave"}, {"Pedro", "Ulate", "pedro.u@solridor.cr", "pu-clave"}};
        for (String[] u : usuarios) {
            // The first Crear is pressed before the surname is filled, which triggers the
            // required-field message. The second Crear reaches the e-mail check. Only if the modal
            // is still open, as for Marta, is ".cr" appended and Crear pressed a third time.
            TestSupport.ANSWERS.add(s -> {
                input(s.getScene().getRoot(), "txtNombre").setText(u[0]);
                input(s.getScene().getRoot(), "txtCorreo").setText(u[2]);
                input(s.getScene().getRoot(), "txtPass").setText(u[3]);
                TestSupport.press(s, "Crear");
                input(s.getScene().getRoot(), "txtApellido").setText(u[1]);
                TestSupport.press(s, "Crear");
                if (s.isShowing()) {
                    input(s.getScene().getRoot(), "txtCorreo").setText(u[2] + ".cr");
                    TestSupport.press(s, "Crear");
                }
            });
            llamar(vista, "OnBtnCrear");
        }
        visto("El campo [apellido] es requerido.");
        visto("El correo electrónico [marta.q@solridor] no es válido.");
        visto("Usuario [pedro.u@solridor.cr] guardado correctamente.");
        // Both users end up listed, Marta under her corrected address.
        waitFor(() -> filas(tabla).contains("marta.q@solridor.cr") && filas(tabla).contains("pedro.u@solridor.cr"));

        // Rows are found by e-mail here, because the name is about to change.
        seleccionar(tabla, "pedro.u@solridor.cr");
        TestSupport.ANSWERS.add(s -> {
            input(s.getScene().getRoot(), "txtNombre").setText("Pedro José");
            TestSupport.press(s, "Actualizar");
        });
        llamar(vista, "onBtnVerEditar");
        assertEquals("Pedro José", fila("usuarios", UsuarioDto.class, u -> "pedro.u@solridor.cr".equals(u.getCorreo())).getNombre());
        // The edit modal sends no new password, yet the stored hash is still the text given when
        // the user was created.
        assertEquals("pu-clave", fila("usuarios", UsuarioDto.class, u -> "pedro.u@solridor.cr".equals(u.getCorreo())).getHash(), "an edit keeps the password");

        waitFor(() -> filas(tabla).contains("Pedro José"));
        seleccionar(tabla, "pedro.u@solridor.cr");
        // Clears the list so the visto that follows proves the permission save produced its own
        // message, not the one left from creating Pedro.
        TestSupport.MESSAGES.clear();
        TestSupport.ANSWERS.add(s -> {
            // Grants three menus; USUARIOS and EMISORES stay unchecked, and the asserts below
            // expect them closed.
            for (String ck : new String[]{"ckFacturar", "ckClientes", "ckVerDashboard"}) {
                ((CheckBox) s.getScene().lookup("#" + ck)).setSelected(true);
            }
            TestSupport.press(s, "Guardar");
        });
        llamar(vista, "onBtnPermisos");
        visto("Usuario [pedro.u@solridor.cr] guardado correctamente.");

        // The new user logs in with the menus granted to it: those open, the others stay closed.
        Respuesta login = entrar("pedro.u@solridor.cr", "pu-clave");
        // From here on the session belongs to Pedro, not the admin.
        assertTrue(login.getEstado());
        assertFalse(GlobalApp.usuarioAdmin);
        assertEquals("S", GlobalApp.usuarioLogueado.getVerDashboard());
        // Pedro was never given a sucursal, yet he lands in sucursal 1.
        assertEquals(1, GlobalApp.idSucursal, "a new user works in the company's first sucursal");
        // Puts the menu list on GlobalApp before the PrincipalController is built and asked about
        // permissions.
        Respuesta menus = ((UsuarioService) AppContext.getInstance().get("UsuarioService")).getMenusUsuario(GlobalApp.idUsuario);
        GlobalApp.menusUsuarioGlobal = (List<UsuarioMenuDto>) menus.getResultado(ESTADO.OK.VALUE());
        PrincipalController principal = new PrincipalController();
        assertTrue(permiso(principal, MENU.FACTURAR));
        assertTrue(permiso(principal, MENU.CLIENTES));
        assertFalse(permiso(principal, MENU.USUARIOS));
        assertFalse(permiso(principal, MENU.EMISORES));

        // A fresh UsuarioView under Pedro's non-admin session must refuse to create users.
        Parent otra = vista("/solridor/view/UsuarioView.fxml");
        llamar(otra, "OnBtnCrear");
        visto("Solo un administrador puede crear usuarios.");
    }

    @Test
    void miCuenta() {
        // Lucía is created through the service, not the screen, as a user of company 1.
        UsuarioDto nuevo = new UsuarioDto();
        nuevo.setNombre("Lucía");
        nuevo.setPrimerApellido("Solano");
        nuevo.setCorreo("lucia.s@solridor.cr");
        nuevo.setHash("ls-clave");
        nuevo.setEmpresa(new EmpresaDto(1));
        assertTrue(((UsuarioService) AppContext.getInstance().get("UsuarioService")).saveUsuario(nuevo).getEstado());
        // A second sucursal of emisor 1 with code 41. Its returned id is used below to pick it and
        // check it.
        SucursalEmisorDto segunda = sucursalPropia("Sucursal de la cuenta", 41);
        assertTrue(entrar("lucia.s@solridor.cr", "ls-clave").getEstado());

        Parent vista = vista("/solridor/view/CuentaView.fxml");
        // Each answer is queued before the click that opens its input modal. The first answer is
        // the new name; the second, further down, is the new password.
        escribir("Lucía María");
        click(vista, "imgEditarNombre");
        escribir("ls-nueva");
        click(vista, "imgEditarContrasena");
        TestSupport.onFx(() -> {
            ComboBox<SucursalEmisorDto> sucursales = (ComboBox<SucursalEmisorDto>) vista.lookup("#cbxSucursal");
            // Picks the item whose id equals the saved sucursal's id. get() throws if the combo
            // box does not offer it.
            sucursales.getSelectionModel().select(sucursales.getItems().stream().filter(x -> x.getId().equals(segunda.getId())).findFirst().get());
            return null;
        });
        // Saves name, password and sucursal in a single call.
        llamar(vista, "obBtnGuardarInfo");
        visto("La información de la cuenta se actualizó correctamente.");
        // The session's sucursal changes right away, without a new login.
        assertEquals(segunda.getId(), GlobalApp.idSucursal);

        // A fresh login with the new password confirms the password, the name and the default
        // sucursal were all stored.
        assertTrue(entrar("lucia.s@solridor.cr", "ls-nueva").getEstado(), "the new password signs in");
        assertEquals("Lucía María", GlobalApp.usuarioLogueado.getNombre());
        assertEquals(segunda.getId(), GlobalApp.idSucursal, "the default sucursal is kept");
        Parent otra = vista("/solridor/view/CuentaView.fxml");
        assertEquals(segunda.getId(), TestSupport.onFx(() -> ((ComboBox<SucursalEmisorDto>) otra.lookup("#cbxSucursal")).getValue().getId()),
                "the screen shows the stored sucursal (ids compared by value)");
    }

    @Test
    void empresa() {
        // Reads the company before the change, keeping its phone so it can be restored.
        EmpresaDto guardada = SecurityResource.empresa(1);
        String telefono = guardada.getTelefono();
        try {
            Parent vista = vista("/solridor/view/ParametrosGeneView.fxml");
            // The screen loads the stored company name.
            assertEquals(guardada.getNombre(), ((Labeled) vista.lookup("#txtNombreEmpresa")).getText());
            // The queued value answers the input modal that imgEditarTelefono opens.
            escribir("24445555");
            click(vista, "imgEditarTelefono");
            llamar(vista, "obBtnGuardarInfo");
            visto("La información de la empresa se actualizó correctamente.");
            assertEquals("24445555", SecurityResource.empresa(1).getTelefono());
            assertEquals("A", SecurityResource.empresa(1).getEstado(), "a save never changes the billing state");
        } finally {
            // Runs even when an assertion fails, setting the original phone back through the
            // object that empresa(1) returns.
            SecurityResource.empresa(1).setTelefono(telefono);
        }
    }

    @Test
    void emisoresCertificadoActividadesYPreferencias() throws Exception {
        Parent vista = vista("/solridor/view/EmisorView.fxml");
        TableView<?> tabla = (TableView<?>) vista.lookup("#tv_emisores");
        // Fills the emisor modal with a legal-entity type (code 02) and presses Guardar twice. The
        // first press carries an address with no domain ending and should be refused; the second
        // carries the corrected address.
        TestSupport.ANSWERS.add(s -> {
            ComboBox<IdentificacionDto> tipos = (ComboBox<IdentificacionDto>) s.getScene().lookup("#cbxTipoIdentificacion");
            // get() throws if no identification type has code 02.
            tipos.getSelectionModel().select(tipos.getItems().stream().filter(t -> t.getCodigo().equals("02")).findFirst().get());
            input(s.getScene().getRoot(), "txtIdentificacion").setText("3101654321");
            input(s.getScene().getRoot(), "txtNombre").setText("Distribuidora La Pampa S.A.");
            input(s.getScene().getRoot(), "txtNombreComercial").setText("La Pampa");
            input(s.getScene().getRoot(), "txtTelefono").setText("24601234");
            input(s.getScene().getRoot(), "txtOtrasSenas").setText("Frente al parque");
            input(s.getScene().getRoot(), "txtUsuarioHacienda").setText("cpj-3-101-654321@stag");
            input(s.getScene().getRoot(), "txtCorreo").setText("facturas@lapampa");
            TestSupport.press(s, "Guardar");
            input(s.getScene().getRoot(), "txtCorreo").setText("facturas@lapampa.cr");
            TestSupport.press(s, "Guardar");
        });
        llamar(vista, "OnBtnCrearEmisor");
        visto("El formato de la direccion de correo es incorrecto.");
        visto("Emisor guardado correctamente.");
        // The table lists the new emisor next to the existing one.
        waitFor(() -> filas(tabla).contains("La Pampa") && filas(tabla).contains("Solridor"));
        // The new emisor is found by its identification number, since its id is assigned on save.
        EmisorDto emisor = Db.list("emisores", EmisorDto.class).stream().filter(e -> "3101654321".equals(e.getNumeroIdentificacion())).findFirst().get();
        assertEquals("02", emisor.getTipoIdentificacion());
        assertEquals("Distribuidora La Pampa S.A.", emisor.getNombre(), "a legal name keeps its punctuation");

        // Certificate: the stand-in opens the PKCS#12 with the PIN and keeps its expiry on the emisor.
        File p12 = certificado("pin-1234", 90);
        // A temp file holding plain text, to be offered as a certificate.
        File otro = File.createTempFile("no-es", ".p12");
        Files.writeString(otro.toPath(), "esto no es un certificado");
        MantEmisorViewController mant = TestSupport.load("/solridor/view/MantEmisorView.fxml").getController();
        // validarCertificado is reached reflectively with a file and a PIN, and returns a Boolean.
        assertFalse((Boolean) invoke(mant, "validarCertificado", p12, "otro-pin"), "a wrong PIN is refused");
        assertFalse((Boolean) invoke(mant, "validarCertificado", otro, "pin-1234"), "a file that is not a PKCS#12 is refused");
        assertTrue((Boolean) invoke(mant, "validarCertificado", p12, "pin-1234"));
        // Uploading with the right PIN attaches the certificate to the new emisor's id.
        assertTrue((Boolean) invoke(mant, "subirCertificado", emisor.getId(), p12, "pin-1234"));
        // The emisor is read back through the service, which reports certificate name and expiry.
        List<EmisorDto> lista = emisores();
        EmisorDto conCertificado = lista.stream().filter(e -> e.getId().equals(emisor.getId())).findFirst().get();
        // The stored certificate name is built from the identification number plus .p12.
        assertEquals("3101654321.p12", conCertificado.getNombreCertificado());
        // keytool made the certificate valid for 90 days. The range 88 to 90 leaves room for how
        // the days left are counted and rounded.
        assertTrue(conCertificado.getExpiraEnCert() >= 88 && conCertificado.getExpiraEnCert() <= 90, "days left: " + conCertificado.getExpiraEnCert());
        // An ISO date's first seven characters are the yyyy-MM part, so only year and month of
        // today plus 90 days must match the stored expiry.
        assertTrue(conCertificado.getFechaExpiracionCert().startsWith(LocalDate.now().plusDays(90).toString().substring(0, 7)));

        // Activities synchronized from Hacienda's registry, exactly one principal.
        ActividadesEmisorViewController actividades = TestSupport.load("/solridor/view/ActividadesEmisorView.fxml").getController();
        // The emisor is set, synchronization runs and the activity box is read, all on the FX
        // thread.
        VBox caja = TestSupport.onFx(() -> {
            actividades.setEmisorDto(conCertificado);
            invoke(actividades, "onBtnSincronizar");
            return (VBox) field(actividades, "vboxActividades");
        });
        // Exactly one activity comes back for this identification number.
        assertEquals(1, caja.getChildren().size());
        // With the only activity unmarked as principal, saving must be refused.
        TestSupport.onFx(() -> {
            ((ActividadCCController) caja.getChildren().get(0)).setCheckPrincipal(false);
            return invoke(actividades, "onBtnGuardar");
        });
        visto("Debe de existir una sola actividad económica marcada como principal.");
        // Marked as principal again, the save goes through and stores the activity code.
        TestSupport.onFx(() -> {
            ((ActividadCCController) caja.getChildren().get(0)).setCheckPrincipal(true);
            return invoke(actividades, "onBtnGuardar");
        });
        visto("Actividades guardadas correctamente.");
        assertEquals("513101", SecurityResource.emisor(emisor.getId()).getActividadesEconomicas().get(0).getCodigo());

        // An identification number for which synchronization finds no activities.
        conCertificado.setNumeroIdentificacion("3109999999");
        TestSupport.onFx(() -> {
            actividades.setEmisorDto(conCertificado);
            return invoke(actividades, "onBtnSincronizar");
        });
        visto("No se encontraron actividades para el emisor.");

        // Preferences: the inventory flags merge into the stored emisor, keeping its activities and certificate.
        FXMLLoader preferencias = TestSupport.load("/solridor/view/PreferenciasEmisorView.fxml");
        // The controller gets a freshly read emisor, so the save starts from one that already has
        // its activity and certificate.
        TestSupport.onFx(() -> {
            PreferenciasEmisorViewController controller = preferencias.getController();
            controller.setEmisorDto(emisores().stream().filter(e -> e.getId().equals(emisor.getId())).findFirst().get());
            ((CheckBox) ((Parent) preferencias.getRoot()).lookup("#checkInventario")).setSelected(true);
            // Puts the root in a Scene inside a Stage, as it would be when the screen is open,
            // before the save handler runs.
            new Stage().setScene(new Scene(preferencias.getRoot()));
            return invoke(controller, "onBtnGuardar");
        });
        visto("Preferencias del emisor guardadas correctamente.");
        // The stored emisor keeps its single activity and its certificate name after the flag is
        // saved.
        EmisorDto guardado = SecurityResource.emisor(emisor.getId());
        assertEquals("S", guardado.getInventarioActivo());
        assertEquals(1, guardado.getActividadesEconomicas().size());
        assertEquals("3101654321.p12", guardado.getNombreCertificado());
    }

    @Test
    void sucursales() {
        Parent vista = vista("/solridor/view/SucursalView.fxml");
        TableView<?> tabla = (TableView<?>) vista.lookup("#tv_sucursales");
        // Waits for the existing sucursal before adding more, so the rows checked later are not
        // racing the first load.
        waitFor(() -> filas(tabla).contains("Casa matriz"));
        // The first entry has an empty name and is refused. Cancelar then closes its modal so the
        // next OnBtnCrearSucursal can open a new one.
        for (String[] datos : new String[][]{{"", "052"}, {"Sucursal Norte", "052"}, {"Sucursal Sur", "053"}}) {
            TestSupport.ANSWERS.add(s -> {
                input(s.getScene().getRoot(), "txtCodigo").setText(datos[1]);
                input(s.getScene().getRoot(), "txtNombre").setText(datos[0]);
                input(s.getScene().getRoot(), "txtFactura").setText("25");
                TestSupport.press(s, "Guardar");
                if (datos[0].isEmpty()) {
                    TestSupport.press(s, "Cancelar");
                }
            });
            llamar(vista, "OnBtnCrearSucursal");
        }
        visto("Es necesario llenar el nombre de la sucursal.");
        waitFor(() -> filas(tabla).contains("Sucursal Norte") && filas(tabla).contains("Sucursal Sur"));
        SucursalEmisorDto norte = fila("sucursales", SucursalEmisorDto.class, x -> "Sucursal Norte".equals(x.getNombre()));
        // The text 052 is stored as the number 52.
        assertEquals(52, norte.getCodigo());
        assertEquals(25, norte.getSecuenciaFactura());

        // Editing the ticket counter must leave the invoice counter and the rest of the sucursal
        // as they were.
        seleccionar(tabla, "Sucursal Norte");
        TestSupport.ANSWERS.add(s -> {
            input(s.getScene().getRoot(), "txtTiquete").setText("140");
            TestSupport.press(s, "Guardar");
        });
        llamar(vista, "onBtnVerEditar");
        assertEquals(140, fila("sucursales", SucursalEmisorDto.class, x -> "Sucursal Norte".equals(x.getNombre())).getSecuenciaTiquete());

        waitFor(() -> filas(tabla).contains("140"));
        seleccionar(tabla, "Sucursal Norte");
        // The first answer belongs to the preferences modal. Its press of Buscar actividad opens a
        // search modal, which the second queued answer handles before Guardar is pressed.
        TestSupport.ANSWERS.add(s -> {
            ((CheckBox) s.getScene().lookup("#checkUsaRomana")).setSelected(true);
            TestSupport.press(s, "Buscar actividad");
            TestSupport.press(s, "Guardar");
        });
        TestSupport.ANSWERS.add(s -> {
            // 4711 lacks the decimal part and is refused with the format message; 4711.0 is
            // accepted, then picked with Seleccionar.
            input(s.getScene().getRoot(), "txtCodigo").setText("4711");
            input(s.getScene().getRoot(), "txtDescripcion").setText("Venta en supermercados");
            TestSupport.press(s, "Agregar");
            input(s.getScene().getRoot(), "txtCodigo").setText("4711.0");
            TestSupport.press(s, "Agregar");
            TestSupport.press(s, "Seleccionar");
        });
        llamar(vista, "OnBtnPreferencias");
        visto("El código debe tener formato 0000.0");
        visto("Preferencias de la sucursal guardadas correctamente.");
        norte = fila("sucursales", SucursalEmisorDto.class, x -> "Sucursal Norte".equals(x.getNombre()));
        assertEquals("S", norte.getUsaRomana());
        assertEquals("4711.0", norte.getCodigoActividad());
        // Saving preferences keeps the ticket counter of 140 set earlier.
        assertEquals(140, norte.getSecuenciaTiquete(), "preferences merge into the stored counters");
    }

    @Test
    void miFacturacion() throws Exception {
        Parent vista = vista("/solridor/view/MiFacturacionView.fxml");
        // The cycles box is read from the controller stored for this view.
        List<Node> ciclos = ((VBox) field(CONTROLADORES.get(vista), "vboxCiclos")).getChildren();
        CicloFacturacionDto plan = Db.list("planes", CicloFacturacionDto.class).get(0);
        // Both dates are taken to the first of the month, so only year and month count below.
        LocalDate inicio = plan.getFechaInicio().toLocalDate().withDayOfMonth(1);
        // One cycle per month from the plan's start to now, both ends included. For example, a
        // plan starting in November with now in February of the next year gives 12 + 2 - 11 + 1 =
        // 4 cycles.
        int meses = (LocalDate.now().getYear() - inicio.getYear()) * 12 + LocalDate.now().getMonthValue() - inicio.getMonthValue() + 1;
        assertEquals(meses, ciclos.size());
        for (Node ciclo : ciclos) {
            CicloFacturacionController control = (CicloFacturacionController) ciclo;
            // The first child is the current month, the newest cycle.
            boolean actual = ciclo == ciclos.get(0);
            assertEquals(actual ? "Pagada" : "Pendiente", ((Labeled) control.lookup("#lblEstado")).getText(),
                    "the paid company's current month is paid, earlier ones are not");
            // Only the paid current month has its pay button disabled.
            assertEquals(actual, control.lookup("#btnPagar").isDisabled());
        }
        // The last child is the plan's first month, which carries the plan name.
        assertTrue(((Labeled) ciclos.get(ciclos.size() - 1).lookup("#lblTipo")).getText().startsWith("Plan Pyme"));

        // An emisor id with no plan. The screen should report that instead of listing cycles.
        GlobalApp.idEmisor = 999;
        vista("/solridor/view/MiFacturacionView.fxml");
        visto("El emisor no tiene un plan de facturación.");
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** The main window's notification area (toasts). */
    static final VBox AVISOS = TestSupport.onFx(VBox::new);
    /**
     * Keyed by identity, so each loaded root finds the controller that came with it.
     */
    static final Map<Parent, Object> CONTROLADORES = new IdentityHashMap<>();

    /** Signs in as the login screen does after a log-out (FuncionesGenerales.closeSession drops the session's token). */
    static Respuesta entrar(String correo, String clave) {
        // Removes the token the previous session left in AppContext, so the login that follows
        // begins without it.
        AppContext.getInstance().delete("Token");
        Respuesta respuesta = TestSupport.login(correo, clave);
        // Points the global toast box at AVISOS, the box that sesion empties before each test.
        GlobalApp.vBoxNotificaciones = AVISOS;
        return respuesta;
    }

    static Parent vista(String ruta) {
        FXMLLoader loader = TestSupport.load(ruta);
        // Stores the controller so llamar, and field calls on CONTROLADORES, can reach it from the
        // root alone. A root not loaded here has no entry.
        CONTROLADORES.put(loader.getRoot(), loader.getController());
        return loader.getRoot();
    }

    /** Calls a screen's @FXML handler, as its button does. */
    static void llamar(Parent vista, String handler) {
        // The handler runs by name on the FX thread, and llamar returns once onFx does.
        TestSupport.onFx(() -> invoke(CONTROLADORES.get(vista), handler));
    }

    static boolean permiso(PrincipalController principal, MENU menu) {
        // getPermisoMenu is reached reflectively with the menu, and its Boolean answer is
        // returned.
        return TestSupport.onFx(() -> (Boolean) invoke(principal, "getPermisoMenu", menu));
    }

    /** Answers the next input modal (ModalInputView) with this value. */
    static void escribir(String valor) {
        TestSupport.ANSWERS.add(s -> {
            input(s.getScene().getRoot(), "txtValor").setText(valor);
            TestSupport.press(s, "Aceptar");
        });
    }

    /** The program showed this text in a modal window. */
    static void visto(String texto) {
        // A substring match, so a message with extra text around it still counts. On failure, the
        // assertion message lists every message seen so far.
        assertTrue(TestSupport.MESSAGES.stream().anyMatch(m -> m.contains(texto)), texto + " not in " + TestSupport.MESSAGES);
    }

    static void seleccionar(TableView<?> tabla, String texto) {
        TestSupport.onFx(() -> {
            // Checks rows in order and selects the first one whose cell, in any column, reads
            // exactly as the text. String.valueOf turns a null cell into "null".
            for (int i = 0; i < tabla.getItems().size(); i++) {
                int fila = i;
                if (tabla.getColumns().stream().anyMatch(c -> texto.equals(String.valueOf(c.getCellData(fila))))) {
                    tabla.getSelectionModel().select(i);
                    return null;
                }
            }
            // No row matched, so the test fails instead of going on with the previous selection.
            throw new AssertionError(texto + " no está en la tabla");
        });
    }

    static String filas(TableView<?> tabla) {
        // Read on the FX thread. The result is one line per row, with each cell followed by a
        // space, so callers can search for a single value or for adjacent cells.
        return TestSupport.onFx(() -> {
            StringBuilder texto = new StringBuilder();
            for (int i = 0; i < tabla.getItems().size(); i++) {
                for (var columna : tabla.getColumns()) {
                    texto.append(columna.getCellData(i)).append(' ');
                }
                texto.append('\n');
            }
            return texto.toString();
        });
    }

    static List<EmisorDto> emisores() {
        // The emisores of company 1, taken from the response under the key Emisores.
        return (List<EmisorDto>) ((EmisorService) AppContext.getInstance().get("EmisorService"))
                .getEmisorIdEmpresa(1).getResultado("Emisores");
    }

    /** The stored row of a stand-in table. */
    static <T> T fila(String tabla, Class<T> tipo, java.util.function.Predicate<T> cual) {
        // get() throws NoSuchElementException when no row matches, which fails the calling test.
        return Db.list(tabla, tipo).stream().filter(cual).findFirst().get();
    }

    static SucursalEmisorDto sucursalPropia(String nombre, int codigo) {
        SucursalEmisorDto sucursal = new SucursalEmisorDto();
        sucursal.setNombre(nombre);
        sucursal.setCodigo(codigo);
        // The new sucursal belongs to emisor 1.
        sucursal.setEmisor(new EmisorDto(1));
        Respuesta respuesta = ((SucursalEmisorService) AppContext.getInstance().get("SucursalEmisorService")).saveSucursalEmisor(sucursal);
        // A refused save fails the test, with the service's message as the reason.
        assertTrue(respuesta.getEstado(), respuesta.getMensaje());
        // The returned DTO carries the id assigned on save, which callers compare against.
        return (SucursalEmisorDto) respuesta.getResultado("SucursalEmisor");
    }

    /** A PKCS#12 made now with the JDK's keytool, valid for the given days. */
    static File certificado(String pin, int dias) throws Exception {
        File archivo = File.createTempFile("emisor", ".p12");
        // The empty temp file is deleted first, because keytool then creates the keystore itself,
        // and an existing empty file is not a keystore it can open.
        archivo.delete();
        // Runs the keytool of the running JDK. The same PIN protects the store and the key, and
        // the validity is the given number of days from now.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12",
                "-keystore", archivo.getPath(), "-storepass", pin, "-keypass", pin, "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", String.valueOf(dias), "-dname", "CN=DISTRIBUIDORA LA PAMPA, SERIALNUMBER=CPJ-3-101-654321, C=CR")
                .redirectErrorStream(true).start();
        // Stderr is merged into stdout, so a nonzero exit shows keytool's full output as the
        // failure message.
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        return archivo;
    }
}
