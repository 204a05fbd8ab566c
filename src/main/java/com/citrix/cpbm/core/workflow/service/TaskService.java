package com.citrix.cpbm.core.workflow.service;

import java.util.List;

import com.citrix.cpbm.core.workflow.model.Task;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * The tasks of business transactions.
 */
public interface TaskService {

    /** The task with this uuid, or null. */
    Task get(String uuid);

    /** The tenant's pending tasks of business transactions of the type, oldest first. */
    List<Task> getPendingTasks(Tenant tenant, String businessTransactionType);

    /**
     * Ends the task in the state, done by the actor now; its business transaction ends in the
     * same state.
     */
    void completeTask(Task task, Task.State state, User actor);
}
