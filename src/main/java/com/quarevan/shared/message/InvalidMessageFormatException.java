/*
 * Checked exception with only the default constructor and no added state.
 */
package com.quarevan.shared.message;

public class InvalidMessageFormatException extends Exception {
}
