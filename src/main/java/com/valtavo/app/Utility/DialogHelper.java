/*
 * Declares an empty utility class with no fields or methods.
 */
package com.valtavo.app.Utility;

public class DialogHelper {

}
