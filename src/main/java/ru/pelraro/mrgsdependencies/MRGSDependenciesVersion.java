/*
 * Exposes fixed framework version, build and protocol identifiers as public string constants.
 */
package ru.pelraro.mrgsdependencies;

public class MRGSDependenciesVersion {
    public static final String FRAMEWORK_VERSION = "3.8.117";
    public static final String FRAMEWORK_BUILD = "10921";
    public static final String PROTOCOL_VERSION = "1.0";
}
