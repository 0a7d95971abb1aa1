/*
 * Forwards fragment back-stack notifications: each completed change calls the static y6.a with the
 * stored owner, and the start and commit callbacks go to t's helpers.
 */
package app.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t;

import com.ogury.ad.internal.y6;

public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {

    /**
     * Final and set only by the constructor, without a null check, so every notification passes
     * the same instance to y6.a.
     */
    public final y6 owner;

    public BackStackListener(final y6 owner) {
        this.owner = owner;
    }

    // Delegates to the listener's default behaviour.
    @Override
    public void onBackStackChangeCommitted(final Fragment fragment, final boolean pop) {
        t.a(this, fragment, pop);
    }

    // Delegates to the listener's default behaviour.
    @Override
    public void onBackStackChangeStarted(final Fragment fragment, final boolean pop) {
        t.b(this, fragment, pop);
    }

    @Override
    public final void onBackStackChanged() {
        y6.a(owner);
    }
}
