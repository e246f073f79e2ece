package com.garnolix.androidsdk.tasks;

import android.content.Context;

import com.garnolix.androidsdk.core.TaskListener;
import com.garnolix.androidsdk.core.TaskRunner;
import com.garnolix.androidsdk.helpers.Logger;

/**
 * One job of the SDK. start() runs execute(); the task ends with finish(), once, and the runner
 * is told then. cancel() only marks the task: each task checks isCancelled() at its next step.
 */
public abstract class BaseTask {
    private final Context context;
    private final TaskRunner host;
    private final String name;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    protected BaseTask(Context context, TaskRunner host, String name) {
        this.context = context;
        this.host = host;
        this.name = name;
    }

    protected abstract void execute();

    public void start() {
        Logger.debug(name, "start");
        execute();
    }

    public void cancel() {
        cancelled = true;
    }

    public void finish(boolean success) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        Logger.debug(name, "finished, success:", success);
        host.onTaskFinished(this, success);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Context getContext() {
        return context;
    }

    public TaskListener getListener() {
        return host.getListener();
    }
}
