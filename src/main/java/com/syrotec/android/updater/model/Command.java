package com.syrotec.android.updater.model;

/**
 * Interface describing objects which should be executed by executor.
 */
public interface Command {

    /**
     * Run by the executor.
     */
    void execute();

    /**
     * Second entry point, used instead of execute.
     */
    void resume();
}
