package ru.pelraro.mrgservice;

/**
 * The SDK's constants.
 */
public class MRGSDefine {
    /**
     * Key of the encoded files under the pastboard path.
     */
    public static final String PASTEBOARD_ENCRYPT_USERS = "MRGSPastboardUsers";

    /**
     * Hands the string back as given: no hidden string is decoded here.
     */
    public static String show_encript_string(String string) {
        return string;
    }
}
