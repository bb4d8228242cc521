package solridor.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Fechas de los DTO en JSON/XML: ISO {@code yyyy-MM-dd'T'HH:mm:ss}; al leer se aceptan fracciones de segundo.
 */
public class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {

    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public LocalDateTime unmarshal(String value) {
        return value == null || value.isEmpty() ? null : LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    @Override
    public String marshal(LocalDateTime value) {
        return value == null ? null : value.format(FORMATO);
    }
}
