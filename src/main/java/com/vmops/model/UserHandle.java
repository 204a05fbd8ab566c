/*
 * A JPA entity linking a user to a handle within one service instance, named by a UUID string,
 * with a stored data string of up to 4096 characters. It also carries a map of properties that is
 * never persisted. Copies made by clone get their own property map but share the user, the data
 * and the property values.
 */
package com.vmops.model;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The name a user has in one service instance, with the data that instance keeps for it.
 */
@Entity
@Table(name = "user_handles")
public class UserHandle extends EntityBase implements Cloneable {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @Column(name = "handle")
    private String handle;

    @Column(name = "service_instance_uuid")
    private String serviceInstanceUuid;

    @Column(name = "data", length = 4096)
    private String data;

    /**
     * Not persisted, so an entity loaded from the database starts with an empty map.
     */
    @Transient
    private Map<String, Object> properties = new HashMap<String, Object>();

    public UserHandle() {
    }

    /**
     * Keeps the caller's map itself, not a copy, and leaves the handle null until setHandle is
     * called.
     */
    public UserHandle(User user, String serviceInstanceUuid, Map<String, Object> properties, String data) {
        this.user = user;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.properties = properties;
        this.data = data;
    }

    public User getUser() {
        return user;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Returns the live map, so changes made by the caller show in this handle.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public UserHandle clone() {
        // Copies the entries into a new HashMap, so adding or removing properties on the copy
        // leaves the original untouched; the values themselves are shared.
        UserHandle copy = new UserHandle(user, serviceInstanceUuid, new HashMap<String, Object>(properties), data);
        // Set directly because the constructor takes no handle.
        copy.handle = handle;
        return copy;
    }
}
