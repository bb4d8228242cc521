package solridor.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Aplica el tema Factux (paleta hojas + modo claro/oscuro) a las vistas.
 *
 * Dos capas:
 * - Claro: hoja pages.css en la escena o en la raíz.
 * - Oscuro: además agrega dark.css, conmuta la clase "dark" y reescribe en
 * runtime los colores en línea (-fx-background-color / -fx-text-fill), porque
 * el estilo en línea gana a la hoja de estilos.
 *
 * La preferencia persiste en {@link Preferences}.
 *
 * <p>
 * Importante: muta estado por escena (stylesheets, clases). Usar SOLO desde el
 * hilo de FX.
 */
public final class FactuxTheme {

    /**
     * Paths are resolved against the classpath. If a file is absent, its URL stays null and that
     * stylesheet layer is skipped without error.
     */
    private static final String PAGES = "/solridor/resources/factux/pages.css";
    private static final String DARK = "/solridor/resources/factux/dark.css";

    private static final String PREF_NODE = "solridor/controller";
    private static final String PREF_KEY = "loginDarkTheme";
    /* Marca el tema con el que se pintó cada nodo (claro/oscuro). */
    private static final String KEY = "factux-theme";

    /* Logo de Factux usado también como ícono de la ventana. */
    private static final String WINDOW_ICON = "/solridor/resources/factux/logo-mark.png";
    /**
     * Loaded lazily by windowIcon() with no synchronization, which relies on the FX-thread-only
     * rule stated above.
     */
    private static javafx.scene.image.Image windowIcon;

    /**
     * Cached external URL forms. A null cache means unresolved, so a resource that is not found is
     * looked up again on each call.
     */
    private static String pagesUrl;
    private static String darkUrl;

    /*
     * Paleta acromática equivalente: factux [hex claro] → dark.css [hex oscuro].
     * Cada hex oscuro tiene un único claro, así que el par es reversible.
     */
    private static final String[][] PAIRS = {
            { "#0f172a", "#f4f4f5" },
            { "#334155", "#d4d4d8" },
            { "#5b6577", "#a1a1aa" },
            { "#8b95a7", "#71717a" },
            { "#e8eaef", "#27272a" },
            { "#e1e4ea", "#3f3f46" },
            { "#f8fafc", "#1c1c1f" },
            { "#f5f7fa", "#232326" },
            { "#fcfcfd", "#18181b" },
            { "#ffffff", "#161618" },
    };
    /**
     * Both maps are built from PAIRS. Every dark hex appears once and no dark hex is also a light
     * hex, so the swap is reversible and replacements never chain, whatever the HashMap order.
     */
    private static final Map<String, String> TO_DARK = new HashMap<>();
    private static final Map<String, String> TO_LIGHT = new HashMap<>();
    static {
        for (int i = 0; i < PAIRS.length; i++) {
            TO_DARK.put(PAIRS[i][0], PAIRS[i][1]);
            TO_LIGHT.put(PAIRS[i][1], PAIRS[i][0]);
        }
    }

    private FactuxTheme() {
    }

    /**
     * Read on every call. It is false until setDark has stored a value.
     */
    public static boolean isDark() {
        return Preferences.userRoot().node(PREF_NODE).getBoolean(PREF_KEY, false);
    }

    /**
     * Only stores the choice. Live scenes change when apply or applyCurrent runs again.
     */
    public static void setDark(boolean dark) {
        Preferences.userRoot().node(PREF_NODE).putBoolean(PREF_KEY, dark);
    }

    /** Aplica el tema a un contenedor suelto. */
    public static void apply(Parent root) {
        if (root == null)
            return;
        final boolean dark = isDark();
        addStylesheet(root);
        // The fx-page class is added only when the root has none of the known shell classes, so
        // those roots keep their own rules.
        if (!root.getStyleClass().contains("fx-page") && !root.getStyleClass().contains("dash-shell")
                && !root.getStyleClass().contains("fx-auth") && !root.getStyleClass().contains("mensaje-modal")) {
            root.getStyleClass().add("fx-page");
        }
        // A root painted dark before must be walked even in light mode to reverse its inline
        // colors. A root never painted dark is only marked light, and its tree is not visited.
        boolean wasDark = "dark".equals(root.getProperties().get(KEY)) || root.getStyleClass().contains("dark");
        if (dark || wasDark)
            paint(root, dark);
        else
            root.getProperties().put(KEY, "light");
    }

    /**
     * Ícono Factux (logo-mark) con el que se identifica la ventana. Se carga una
     * sola vez y se comparte. Usado por {@link #applyWindowIcon}.
     */
    public static javafx.scene.image.Image windowIcon() {
        if (windowIcon == null) {
            windowIcon = new javafx.scene.image.Image(WINDOW_ICON);
        }
        return windowIcon;
    }

    /**
     * Pone el logo Factux como ícono de la ventana. Es independiente del tema e
     * idempotente: si ya tiene el mismo ícono no rehace nada.
     * Tolerante a fallos (recurso ausente o imagen errónea ⇒ no toca el stage).
     */
    public static void applyWindowIcon(Stage stage) {
        if (stage == null)
            return;
        final javafx.scene.image.Image icon = windowIcon();
        if (icon == null || icon.isError())
            return; // recurso ausente/corrupto: no rompe el mostrado
        /* idempotente: evita re-registrar el mismo ícono */
        if (stage.getIcons().size() == 1 && stage.getIcons().get(0) == icon)
            return;
        stage.getIcons().clear();
        stage.getIcons().add(icon);
    }

    /** Aplica el tema a toda la escena. Llamar al mostrar la vista (hilo FX). */
    public static void apply(Scene scene) {
        if (scene == null)
            return;
        addStylesheet(scene);
        /* fondo de escena: también debe seguir el tema */
        if (scene.getFill() == null || !Color.TRANSPARENT.equals(scene.getFill())) {
            if (isDark())
                scene.setFill(Color.web("#161618"));
            else
                scene.setFill(Color.WHITE);
        }
        // The root runs after the scene's stylesheets are set, so hasPages finds pages.css on the
        // scene and does not add a second copy to the root.
        apply(scene.getRoot());

        /* el ícono de la ventana se aplica junto con el tema */
        if (scene.getWindow() instanceof Stage) {
            applyWindowIcon((Stage) scene.getWindow());
        }
    }

    /** Conforma la escena viva al tema actual. Idempotente: re-conmutar = aplicar. */
    public static void applyCurrent(Scene scene) {
        apply(scene);
    }

    /*
     * Carga pages.css (claro) una vez y, si el tema es oscuro, agrega dark.css
     * AL FINAL (mayor prioridad) para que gane a las reglas claras de pages.
     * En modo claro retira dark.css. El orden lo da el momento en que se agrega.
     */
    private static void addStylesheet(Parent root) {
        if (!hasPages(root)) {
            String url = pagesUrl();
            if (url != null)
                root.getStylesheets().add(url);
        }
        // getScene() is null for a detached root. ensureDark then puts dark.css on the root's own
        // list.
        if (isDark())
            ensureDark(root.getScene(), root);
        else
            removeDark(root.getScene(), root);
    }

    private static boolean hasPages(Parent root) {
        String url = pagesUrl();
        if (url == null)
            return false;
        if (root.getStylesheets().contains(url))
            return true;
        Scene scene = root.getScene();
        return scene != null && scene.getStylesheets().contains(url);
    }

    private static boolean sceneHasPages(Scene scene) {
        String url = pagesUrl();
        if (url == null)
            return false;
        if (scene.getStylesheets().contains(url))
            return true;
        Parent root = scene.getRoot();
        return root != null && root.getStylesheets().contains(url);
    }

    private static void addStylesheet(Scene scene) {
        String url = pagesUrl();
        if (url != null && !sceneHasPages(scene))
            scene.getStylesheets().add(url);
        if (isDark())
            ensureDark(scene, scene.getRoot());
        else
            removeDark(scene, scene.getRoot());
    }

    /**
     * Only one level gets dark.css. It goes on the scene when there is one, and on the root only
     * when the scene already has it or there is no scene.
     */
    private static void ensureDark(Scene scene, Parent root) {
        String url = darkUrl();
        if (url == null)
            return;
        if (scene != null && !scene.getStylesheets().contains(url)) {
            scene.getStylesheets().add(url); // siempre al final
        } else if (root != null && !root.getStylesheets().contains(url)) {
            root.getStylesheets().add(url);
        }
    }

    /**
     * Both levels are cleared because ensureDark may have put dark.css on either one.
     */
    private static void removeDark(Scene scene, Parent root) {
        String url = darkUrl();
        if (url == null)
            return;
        if (scene != null)
            scene.getStylesheets().remove(url);
        if (root != null)
            root.getStylesheets().remove(url);
    }

    /**
     * The dark class goes only on the given node, but light mode strips it from the whole tree.
     */
    private static void paint(Node node, boolean dark) {
        /*
         * Capa CSS: la clase de tema toma la raíz y la herencia la baja. En modo
         * claro se quita de todo el árbol para no dejar residuos de una
         * conmutación anterior.
         */
        if (dark) {
            if (!node.getStyleClass().contains("dark")) {
                node.getStyleClass().add("dark");
            }
        } else {
            stripDarkClass(node);
        }

        /* Capa inline: reescribe colores en línea de los nodos aún no pintados con este tema */
        rewriteTree(node, dark);
    }

    /**
     * Walks the same containers as rewriteTree, so a dark class on ScrollPane, TitledPane or Tab
     * content is cleared too.
     */
    private static void stripDarkClass(Node node) {
        if (node == null)
            return;
        node.getStyleClass().remove("dark");
        if (node instanceof ScrollPane) {
            stripDarkClass(((ScrollPane) node).getContent());
        }
        if (node instanceof TitledPane) {
            stripDarkClass(((TitledPane) node).getContent());
        }
        if (node instanceof TabPane) {
            for (Tab tab : ((TabPane) node).getTabs()) {
                stripDarkClass(tab.getContent());
            }
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                stripDarkClass(child);
            }
        }
    }

    private static void rewriteTree(Node node, boolean toDark) {
        String want = toDark ? "dark" : "light";
        // The marker makes repainting idempotent: a node already painted with the wanted theme
        // keeps its inline colors, so they are never swapped twice. Its children are still
        // visited, since nodes added later have no marker.
        Object current = node.getProperties().get(KEY);
        if (!want.equals(current)) {
            rewriteNode(node, toDark);
            node.getProperties().put(KEY, want);
        }
        /*
         * El contenido de un ScrollPane no está entre sus hijos, así que sin
         * esto nunca se repinta. Se baja manualmente por el contenido.
         */
        if (node instanceof ScrollPane) {
            Node content = ((ScrollPane) node).getContent();
            if (content != null)
                rewriteTree(content, toDark);
        }
        /* TitledPane guarda su contenido fuera de getChildrenUnmodifiable */
        if (node instanceof TitledPane) {
            Node content = ((TitledPane) node).getContent();
            if (content != null)
                rewriteTree(content, toDark);
        }
        // Every tab is walked, not only the selected one. If content is also reached through
        // children, the marker prevents a second rewrite.
        if (node instanceof TabPane) {
            for (Tab tab : ((TabPane) node).getTabs()) {
                if (tab.getContent() != null)
                    rewriteTree(tab.getContent(), toDark);
            }
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                rewriteTree(child, toDark);
            }
        }
    }

    /* Reescribe fondos y colores de texto en inline-style de este nodo */
    private static void rewriteNode(Node node, boolean toDark) {
        String style = node.getStyle();
        if (style != null && !style.isEmpty()) {
            node.setStyle(mapStyle(style, toDark));
        }
        // Only plain Color fills are mapped. Gradients and other Paint types are left as they are.
        if (node instanceof Labeled) {
            Labeled labeled = (Labeled) node;
            Paint tf = labeled.getTextFill();
            if (tf instanceof Color) {
                Color mapped = mapColor((Color) tf, toDark);
                if (mapped != null)
                    labeled.setTextFill(mapped);
            }
        }
        if (node instanceof Text) {
            Text text = (Text) node;
            if (text.getFill() instanceof Color) {
                Color mapped = mapColor((Color) text.getFill(), toDark);
                if (mapped != null)
                    text.setFill(mapped);
            }
        }
    }

    /**
     * A los HEX acromáticos se les aplica la conmutación de la paleta
     * (factux→dark / dark→factux). El text-fill blanco se preserva.
     */
    private static String mapStyle(String style, boolean toDark) {
        /* text-fill blanco se protege con un marcador para que el swap no lo toque */
        String result = style.replaceAll("(?i)-fx-text-fill:\\s*(#ffffff|white)", "-fx-text-fill: __W__");
        Map<String, String> map = toDark ? TO_DARK : TO_LIGHT;
        // This is a plain substring swap, so longer hex values change too. For example,
        // "#ffffff80" becomes "#16161880" toward dark.
        for (Map.Entry<String, String> e : map.entrySet()) {
            result = replaceIgnoreCase(result, e.getKey(), e.getValue());
        }
        /* blancos nombrados "white" → hex del tema */
        if (toDark) {
            // A named white background is matched only as a whole word. Going back to light yields
            // "#ffffff", not "white".
            result = result.replaceAll("(?i)-fx-background-color:\\s*white\\b", "-fx-background-color: #161618");
        } else {
            result = result.replaceAll("(?i)-fx-background-color:\\s*#161618\\b", "-fx-background-color: #ffffff");
        }
        return result.replace("__W__", "#ffffff");
    }

    private static Color mapColor(Color color, boolean toDark) {
        // Fully transparent colors are never remapped.
        if (color == null || color.getOpacity() == 0)
            return null;
        String hex = hex(color);
        /* blanco puro y colores semánticos (acentos, éxito, peligro, aviso) no se reescriben */
        if ("#ffffff".equals(hex) || "#0268fb".equals(hex) || "#047857".equals(hex) || "#e11d48".equals(hex)
                || "#b45309".equals(hex) || "#3d8bff".equals(hex) || "#6ba4ff".equals(hex))
            return null;
        Map<String, String> map = toDark ? TO_DARK : TO_LIGHT;
        String target = map.get(hex);
        return target == null ? null : Color.web(target);
    }

    /**
     * Alpha is dropped and each channel is rounded to 0–255 in lower case to match the PAIRS keys.
     * For example, gray 0.5 gives round(127.5)=128, which is "#808080".
     */
    private static String hex(Color color) {
        int r = (int) Math.round(color.getRed() * 255);
        int gg = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);
        return String.format("#%02x%02x%02x", r, gg, b);
    }

    private static String replaceIgnoreCase(String source, String from, String to) {
        // Quoting keeps '#' and any '$' literal in both the pattern and the replacement.
        return source.replaceAll("(?i)" + Pattern.quote(from), Matcher.quoteReplacement(to));
    }

    private static String pagesUrl() {
        if (pagesUrl == null)
            pagesUrl = url(PAGES);
        return pagesUrl;
    }

    private static String darkUrl() {
        if (darkUrl == null)
            darkUrl = url(DARK);
        return darkUrl;
    }

    private static String url(String resource) {
        java.net.URL u = FactuxTheme.class.getResource(resource);
        return u == null ? null : u.toExternalForm();
    }
}
