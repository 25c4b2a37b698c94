package de.belsara.common_libs.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class ReflectionUtils {
    private static final String TAG = "ReflectionUtils";

    private ReflectionUtils() {
    }

    /**
     * Reads a property by name: a map entry, a bean getter (getX/isX) or a field (also private,
     * also declared in a superclass). A null target or an unknown name gives null.
     */
    public static Object readFieldValue(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isEmpty()) {
            return null;
        }
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(fieldName);
        }
        String suffix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        for (String name : new String[]{"get" + suffix, "is" + suffix}) {
            try {
                Method method = target.getClass().getMethod(name);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                // try the next form
            } catch (Exception e) {
                Log.w(TAG, "getter " + name + " failed", e);
                return null;
            }
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                Log.w(TAG, "field " + fieldName + " not readable", e);
                return null;
            }
        }
        return null;
    }
}
