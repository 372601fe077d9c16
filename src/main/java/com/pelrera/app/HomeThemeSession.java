package com.pelrera.app;

/** Theme gate: a recreation with unchanged appearance may restore the
    already-correct view tree without rebuilding it. */
final class HomeThemeSession {
    /**
     * Set once and never cleared, so only the first begin renders regardless of the argument.
     */
    private boolean entered;

    /** Returns true on the first call, or when {@code appearanceUnchanged} is false. */
    boolean begin(boolean appearanceUnchanged) {
        boolean render = !entered || !appearanceUnchanged;
        entered = true;
        return render;
    }
}
