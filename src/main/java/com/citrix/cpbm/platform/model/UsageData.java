package com.citrix.cpbm.platform.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One raw usage record that a service instance reports: so much usage of one usage type by a
 * user of a tenant over a period, for a resource of the instance, with the attributes
 * (discriminators such as the zone) that the instance gives. Two records with the same content,
 * the reference id included, are equal.
 */
public class UsageData {

    private Long tenantId;

    private Long userId;

    private String type;

    private String resourceType;

    private String resourceHandle;

    private Date startDate;

    private Date endDate;

    private Double rawNumber;

    private String serviceInstanceUuid;

    /** The instance's own id of the record, which tells apart records that are otherwise the same. */
    private String referenceId;

    private final Map<String, String> attributes = new HashMap<String, String>();

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** The usage type's name. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /** The instance's name for the resource used, or null when the usage is of no one resource. */
    public String getResourceHandle() {
        return resourceHandle;
    }

    public void setResourceHandle(String resourceHandle) {
        this.resourceHandle = resourceHandle;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /** The end of the period; the usage counts for the day it falls on. */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Double getRawNumber() {
        return rawNumber;
    }

    public void setRawNumber(Double rawNumber) {
        this.rawNumber = rawNumber;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /** The attributes by name. */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsageData)) {
            return false;
        }
        UsageData other = (UsageData) obj;
        return new EqualsBuilder().append(tenantId, other.tenantId).append(userId, other.userId)
                .append(type, other.type).append(resourceType, other.resourceType)
                .append(resourceHandle, other.resourceHandle).append(startDate, other.startDate)
                .append(endDate, other.endDate).append(rawNumber, other.rawNumber)
                .append(serviceInstanceUuid, other.serviceInstanceUuid).append(referenceId, other.referenceId)
                .append(attributes, other.attributes).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(tenantId).append(userId).append(type).append(resourceType)
                .append(resourceHandle).append(startDate).append(endDate).append(rawNumber)
                .append(serviceInstanceUuid).append(referenceId).append(attributes).toHashCode();
    }
}
