// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex;

/**
 * Names of classes.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * The package name of {@code c}, e.g. {@code "com.example"}; empty for the unnamed package.
     */
    public static String getPackageName(Class<?> c) {
        return c.getPackageName();
    }

    /**
     * The class name without its package. Unlike {@link Class#getSimpleName()}, nested and
     * anonymous classes keep their binary form (e.g. {@code "Outer$Inner"}), so the result is never
     * empty.
     */
    public static String getSimpleName(Class<?> c) {
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
