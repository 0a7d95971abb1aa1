package app.overlay;

import com.hyprmx.android.sdk.overlay.l0;

/**
 * Every method ignores its argument, so calls have no effect, even with null.
 */
public final class OverlayHandler {

    // Intentionally a no-op.
    public static void showOverlay(final l0 overlay) {
    }

    // Intentionally a no-op.
    public static void hideOverlay(final l0 overlay) {
    }

    // Intentionally a no-op.
    public static void dismissOverlay(final l0 overlay) {
    }
}
