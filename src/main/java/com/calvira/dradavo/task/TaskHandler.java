package com.calvira.dradavo.task;

import android.content.Context;

/** A named step another module runs before a task (e.g. before the data upload). */
public interface TaskHandler {
    /** @return false when the step failed and the task must stop */
    boolean execute(Context context, String taskName, Object param) throws Exception;
}
