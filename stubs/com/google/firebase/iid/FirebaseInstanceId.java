// Stand-in for the Firebase Instance ID library, written for this project: one random id and token per process.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final InstanceIdResult result;

    /**
     * Id and token are new each process; the library keeps its instance id across app restarts.
     */
    private FirebaseInstanceId() {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        result = new InstanceIdResult(id, id + ":" + UUID.randomUUID() + UUID.randomUUID());
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseInstanceId();
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> task = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(result));
        return task.getTask();
    }
}
