// Stand-in for Huawei's task library (com.huawei.hmf:tasks, not served on Maven Central): a task's success callback.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
