/*
 * Builds objects by reflection from a class name checked against an expected type, or from a
 * class, logging any cause before returning null.
 */
package cn.m4399.operate;

import java.lang.reflect.Constructor;

/**
 * Creates objects by their no-argument constructor, accessible or not; null on any failure.
 */
public class Instantiator {
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            // asSubclass throws when the named class is not the expected type, which the catch
            // below turns into null.
            return newInstance(Class.forName(className).asSubclass(type));
        } catch (Exception e) {
            Logger.error("Cannot load %s: %s", className, e);
            return null;
        }
    }

    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.error("Cannot create %s: %s", clazz, e);
            return null;
        }
    }
}
