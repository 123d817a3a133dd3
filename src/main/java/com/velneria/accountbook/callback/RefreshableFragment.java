package com.velneria.accountbook.callback;

/**
 * A page that can be brought back to its top, e.g. when its tab or toolbar is tapped again.
 */
public interface RefreshableFragment {
    /**
     * Called when the page should jump back to its start, for example on a second tap.
     */
    void scrollToTop();
}
