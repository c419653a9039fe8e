/*
 * Declares an empty class with no fields or methods.
 */
package com.cynoren.cordova.clipboard;

public class Share {
}
