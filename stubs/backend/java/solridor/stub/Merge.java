/*
 * Part of the backend STAND-IN (issue 5's resources): how the real backend's saves update a stored row. An update copies only the
 * fields the client sent (non-null) onto the stored record, so a form that sends part of a record never erases the rest.
 * get/set reach the model fields the client itself never reads or writes (the models have accessors only for the client's uses).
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

    @SuppressWarnings("unchecked")
    static <V> V get(Object row, String name) {
        try {
            return (V) field(row, name).get(row);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void set(Object row, String name, Object value) {
        try {
            field(row, name).set(row, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Field field(Object row, String name) {
        for (Class<?> type = row.getClass(); type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // sigue con la superclase
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Integer idEmpresa(Object row) {
        return ((EmpresaDto) get(row, "empresa")).getId();
    }
}
