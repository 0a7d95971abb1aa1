/*
 * A checked exception carrying only a message, so code that parses modes must catch or declare it.
 */
package com.valdaza.apps.root.exceptions;

/**
 * Thrown when a permission string is not a 9 or 10 character mode such as "rwxr-xr-x".
 */
public class InvalidPermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPermissionException(String message) {
		super(message);
	}
}
