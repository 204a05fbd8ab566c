/*
 * Loads and finishes workflow tasks through the Hibernate session bound to the surrounding
 * transaction. Reads run in read-only transactions. Completing a task stamps it with the date from
 * the date-time service, carries its outcome onto its business transaction, and then saves the
 * task.
 */
package com.citrix.cpbm.core.workflow.service.impl;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.service.TaskService;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.DateTimeService;

@Transactional
public class TaskServiceImpl implements TaskService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    @Transactional(readOnly = true)
    public Task get(String uuid) {
        // uniqueResult gives null when no task has the uuid, and throws when more than one row
        // matches.
        return (Task) sessionFactory.getCurrentSession().createQuery("from Task where uuid = ?")
                .setParameter(0, uuid).uniqueResult();
    }

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<Task> getPendingTasks(Tenant tenant, String businessTransactionType) {
        // The path businessTransaction.type is an implicit inner join, so a pending task with no
        // business transaction is never listed. Results come in ascending id order.
        return sessionFactory.getCurrentSession()
                .createQuery("from Task where tenant = ? and state = ? and businessTransaction.type = ? order by id")
                .setParameter(0, tenant).setParameter(1, Task.State.PENDING).setParameter(2, businessTransactionType)
                .list();
    }

    @Override
    public void completeTask(Task task, Task.State state, User actor) {
        task.complete(state, actor, dateTimeService.getCurrentDate());
        BusinessTransaction transaction = task.getBusinessTransaction();
        if (transaction != null) {
            // Only SUCCESS maps to a successful transaction; every other task state marks it
            // FAILURE.
            transaction.setState(state == Task.State.SUCCESS ? BusinessTransaction.State.SUCCESS
                    : BusinessTransaction.State.FAILURE);
        }
        // saveOrUpdate also reattaches a task that was loaded in another session.
        sessionFactory.getCurrentSession().saveOrUpdate(task);
    }
}
