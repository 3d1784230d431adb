/*
 * Declares a public class with no fields or methods.
 */
package com.valtavo.app.AllowedApps;

public class ApkInfoExtractor {
}
