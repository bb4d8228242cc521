/*
 * Part of the backend STAND-IN: how the real backend's saves update a stored row. An update copies only the
 * fields the client sent (non-null) onto the stored record, so a form that sends part of a record never erases the rest.
 */
package solridor.stub;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import solridor.model.EmpresaDto;

final class Merge {

    private Merge() {
    }

    static <T> T into(T stored, T sent) {
        for (Class<?> type = stored.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(sent);
                        if (value != null) {
                            field.set(stored, value);
                        }
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
        return stored;
    }

    static Integer idEmpresa(Object row) {
        return ((EmpresaDto) Comprobantes.campo(row, "empresa")).getId();
    }
}
