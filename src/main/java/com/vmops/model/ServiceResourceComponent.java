package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One part that a resource of a type is built from, such as the template of a virtual machine,
 * optionally in a named group of parts chosen together.
 */
@Entity
@Table(name = "service_resource_components")
public class ServiceResourceComponent extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_type_id")
    private ServiceResourceType serviceResourceType;

    /**
     * Fixed after construction, since there is no setter.
     */
    @Column(name = "name")
    private String name;

    /** The group the component belongs to, or null. */
    @Column(name = "group_name")
    private String groupName;

    public ServiceResourceComponent() {
    }

    /**
     * Does not add itself to the type's components list. Add it there as well, so the in-memory
     * list matches and the type's cascade saves it.
     */
    public ServiceResourceComponent(ServiceResourceType serviceResourceType, String name, String groupName) {
        this.serviceResourceType = serviceResourceType;
        this.name = name;
        this.groupName = groupName;
    }

    public ServiceResourceType getServiceResourceType() {
        return serviceResourceType;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
