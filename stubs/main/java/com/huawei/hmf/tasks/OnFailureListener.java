// Stand-in for Huawei's task library (com.huawei.hmf:tasks, not served on Maven Central): a task's failure callback.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
