/*
 * Declares an empty final class with no members or behavior.
 */
package com.valdaza.file.manager;

public final class PlaceholderMarker {
}
