/*
 * Creates instances through reflection, even from private constructors.
 */
package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

/**
 * Reflection helpers.
 */
public final class Reflect {
    private Reflect() {
    }

    /**
     * Makes an instance through the no-arg constructor, private ones included (nested holder
     * classes are often private). Null for a null class or when it cannot be made.
     */
    public static <T> T newInstance(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Without this, a private constructor would throw IllegalAccessException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // Failures are only printed, so callers must handle a null result.
            e.printStackTrace();
            return null;
        }
    }
}
