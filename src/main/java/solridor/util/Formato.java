package solridor.util;

import javafx.scene.control.TextFormatter;

/**
 * Formatos de entrada para los campos de texto: limitan lo que se puede escribir y su largo.
 */
public class Formato {

    private static final Formato INSTANCE = new Formato();

    private Formato() {
    }

    public static Formato getInstance() {
        return INSTANCE;
    }

    /** Solo dígitos, hasta {@code largo} caracteres. */
    public TextFormatter<String> integerFormat(int largo) {
        return formato("\\d*", largo);
    }

    /** Letras, espacios y la puntuación de los nombres (. , & - '), sin dígitos, hasta {@code largo} caracteres. */
    public TextFormatter<String> letrasFormat(int largo) {
        return formato("[\\p{L} .,&'-]*", largo);
    }

    /** Cualquier texto, hasta {@code largo} caracteres. */
    public TextFormatter<String> maxLengthFormat(int largo) {
        return formato("(?s).*", largo);
    }

    private TextFormatter<String> formato(String patron, int largo) {
        return new TextFormatter<>(cambio -> {
            String texto = cambio.getControlNewText();
            return texto.length() <= largo && texto.matches(patron) ? cambio : null;
        });
    }
}
