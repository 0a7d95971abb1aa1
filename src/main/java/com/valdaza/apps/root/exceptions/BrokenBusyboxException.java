/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.valdaza.apps.root.exceptions;

/**
 * Thrown when a busybox binary cannot be listed or run.
 */
public class BrokenBusyboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public BrokenBusyboxException(String message) {
		super(message);
	}
}
