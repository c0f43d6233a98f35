// Stand-in for Huawei's task library (com.huawei.hmf:tasks, not served on Maven Central): a task's completion callback.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
