package net.melsafen.jhub.jstore.service;

/**
 * Asynchronous task that a download service can cancel.
 */
public abstract class ServiceTask implements Runnable {
    /**
     * Cancels the task.
     */
    public abstract void cancel();
}
