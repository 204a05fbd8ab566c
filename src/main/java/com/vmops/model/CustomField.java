/*
 * Maps a named, optionally prefixed string value to the custom_fields table and ties it to its
 * owner through a polymorphic Hibernate @Any link. A type column holds "User" or "Tenant" and an
 * id column holds that owner's id, so one table serves both kinds of owner. Prefix and owner are
 * set only by the constructor, while name, value and the two audit users can be changed later.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * A named value attached to a user or a tenant.
 */
@Entity
@Table(name = "custom_fields")
public class CustomField extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "prefix")
    private String prefix;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "field_value", length = 4096)
    private String value;

    /**
     * Hibernate picks the owner's class from customizable_type, which must be one of the two
     * listed values. It then loads the owner eagerly by the long id in customizable_id whenever a
     * field is loaded.
     */
    @Any(metaColumn = @Column(name = "customizable_type"), fetch = FetchType.EAGER)
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
            @MetaValue(value = "User", targetEntity = User.class),
            @MetaValue(value = "Tenant", targetEntity = Tenant.class) })
    @JoinColumn(name = "customizable_id")
    private Customizable customizable;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    /**
     * JPA needs this to build loaded rows; it leaves every field null.
     */
    public CustomField() {
    }

    /**
     * This is the only place prefix and owner are set, since neither has a setter; moving a field
     * to another owner means creating a new field.
     */
    public CustomField(String prefix, String name, String value, Customizable customizable) {
        this.prefix = prefix;
        this.name = name;
        this.value = value;
        this.customizable = customizable;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Customizable getCustomizable() {
        return customizable;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }
}
