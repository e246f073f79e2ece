package com.garnolix.androidsdk.core;

import com.garnolix.androidsdk.helpers.RouterInfoParser;
import com.garnolix.androidsdk.tasks.BaseTask;

import java.util.List;

/**
 * Handed in by the app that runs the tasks: it gives each task its listener and is told when a
 * task ends, so it can read the task's results.
 */
public interface TaskRunner {
    TaskListener getListener();

    void onTaskFinished(BaseTask task, boolean success);

    void onRouterDetails(List<RouterInfoParser.RouterInfo> routerDetails);
}
