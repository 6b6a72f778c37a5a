package com.meltario.freeway.android;

/**
 * Delivers the login result to the callback and the login listener.
 *
 */
class PostResultRunnable implements Runnable {
    final LoginTask owner;

    PostResultRunnable(LoginTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Both targets are optional. The callback is dispatched before the login listener is told.
        if (owner.callback != null) owner.owner.callbackDispatcher.dispatch(owner.callback);
        if (owner.owner.loginListener != null) owner.owner.loginListener.onLogin(owner.token);
    }
}
