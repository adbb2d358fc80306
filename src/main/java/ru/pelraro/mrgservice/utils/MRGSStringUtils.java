/*
 * Counts both null and "" as empty, but a string of spaces is not empty.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
