/*
 * Maps a resource type of a service: its name, an optional description and a ResourceConstraint
 * limit. It holds two child lists ordered by id: the usage types it generates and the components a
 * resource is built from. Each list is owned by the child's serviceResourceType field, and every
 * operation on the resource type cascades to both.
 */
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A kind of resource that a service provisions, such as a virtual machine, and the usage types
 * it generates.
 */
@Entity
@Table(name = "service_resource_types")
public class ServiceResourceType extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** How many resources of a kind a tenant or user may hold. */
    public enum ResourceConstraint {
        /**
         * Stored by name (EnumType.STRING below), so renaming a constant breaks rows already
         * saved, while reordering the constants does not.
         */
        NONE, SINGLETON, ACCOUNT, PER_USER
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    private Service service;

    @Column(name = "resource_type_name")
    private String resourceTypeName;

    /**
     * Defaults to NONE, but the constructors overwrite it with whatever they are given, including
     * null.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "resource_constraint")
    private ResourceConstraint constraint = ResourceConstraint.NONE;

    @Column(name = "description")
    private String description;

    /**
     * The ServiceResourceTypeGeneratedUsage constructor appends itself to this list, which keeps
     * the in-memory side in step with the link it creates.
     */
    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate =
            new ArrayList<ServiceResourceTypeGeneratedUsage>();

    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceResourceComponent> components = new ArrayList<ServiceResourceComponent>();

    public ServiceResourceType() {
    }

    public ServiceResourceType(Service service, String resourceTypeName, ResourceConstraint constraint) {
        this.service = service;
        this.resourceTypeName = resourceTypeName;
        this.constraint = constraint;
    }

    /**
     * Sets the three common fields through the shorter constructor, then adds the description.
     */
    public ServiceResourceType(Service service, String resourceTypeName, ResourceConstraint constraint,
            String description) {
        this(service, resourceTypeName, constraint);
        this.description = description;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public void setResourceTypeName(String resourceTypeName) {
        this.resourceTypeName = resourceTypeName;
    }

    public ResourceConstraint getConstraint() {
        return constraint;
    }

    public void setConstraint(ResourceConstraint constraint) {
        this.constraint = constraint;
    }

    public List<ServiceResourceTypeGeneratedUsage> getServiceResourceGenerate() {
        return serviceResourceGenerate;
    }

    /**
     * Returns the live list; for a link to be saved, a ServiceResourceComponent must also name
     * this type in its own field.
     */
    public List<ServiceResourceComponent> getComponents() {
        return components;
    }
}
