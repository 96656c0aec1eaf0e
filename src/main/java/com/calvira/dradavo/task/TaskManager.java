package com.calvira.dradavo.task;

import java.util.HashMap;
import java.util.Map;

/** Registry of the TaskHandlers by task name. */
public class TaskManager {

    private static TaskManager instance;
    private final Map<String, TaskHandler> handlers = new HashMap<>();

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public synchronized void registerHandler(String taskName, TaskHandler handler) {
        handlers.put(taskName, handler);
    }

    public synchronized TaskHandler getHandler(String taskName) {
        return handlers.get(taskName);
    }
}
