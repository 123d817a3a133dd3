package com.velneria.accountbook;

import com.velneria.accountbook.util.Logger;

import io.reactivex.functions.Consumer;

/**
 * The update check failed (no network, server down, bad answer): it is only logged, the app goes on.
 */
final class UpdateErrorHandler implements Consumer<Throwable> {
    /**
     * Holds no state, so one instance is shared. Nothing is shown to the user on failure.
     */
    static final UpdateErrorHandler INSTANCE = new UpdateErrorHandler();

    private UpdateErrorHandler() {
    }

    @Override
    public void accept(Throwable throwable) {
        Logger.error("update check failed", throwable);
    }
}
