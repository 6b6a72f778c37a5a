package com.meltario.freeway.android;

/**
 * Delivers the login result to the callback and the login listener.
 *
 */
class PostResultRunnable implements Runnable {
    final LoginTask task;

    PostResultRunnable(LoginTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Both targets are optional. The callback is dispatched before the login listener is told.
        if (task.callback != null) task.owner.callbackDispatcher.dispatch(task.callback);
        if (task.owner.loginListener != null) task.owner.loginListener.onLogin(task.token);
    }
}
