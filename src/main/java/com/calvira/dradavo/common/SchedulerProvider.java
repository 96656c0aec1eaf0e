package com.calvira.dradavo.common;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/** RxJava 2 schedulers of the app: mainThread() runs work on the Android main thread. */
public class SchedulerProvider {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Scheduler MAIN_THREAD = Schedulers.from(MAIN::post);

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
