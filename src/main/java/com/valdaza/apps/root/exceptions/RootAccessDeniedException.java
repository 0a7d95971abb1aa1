/*
 * An IOException subclass carrying only a message; OpenShell.startRootShell throws it, and
 * OpenShell.canSu catches it as a plain IOException.
 */
package com.valdaza.apps.root.exceptions;

import java.io.IOException;

/**
 * Thrown when a root shell cannot be opened: su is missing, refused, or does not give uid 0. It is
 * an IOException, so callers that only catch the failure to start a shell also catch this one.
 */
public class RootAccessDeniedException extends IOException {

	private static final long serialVersionUID = 1L;

	public RootAccessDeniedException(String message) {
		super(message);
	}
}
