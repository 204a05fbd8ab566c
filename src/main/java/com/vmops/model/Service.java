package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A kind of outside service the platform connects to: a cloud ("CLOUD") or a supporting system
 * ("OSS") of some category.
 */
@Entity
@Table(name = "services")
public class Service extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "service_name")
    private String serviceName;

    @Column(name = "type")
    private String type;

    @Column(name = "category")
    private String category;

    @Column(name = "vendor_version")
    private String vendorVersion;

    @Column(name = "adapter_ref")
    private String adapterRef;

    @Column(name = "enabled")
    private boolean enabled;

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getVendorVersion() {
        return vendorVersion;
    }

    public void setVendorVersion(String vendorVersion) {
        this.vendorVersion = vendorVersion;
    }

    public String getAdapterRef() {
        return adapterRef;
    }

    public void setAdapterRef(String adapterRef) {
        this.adapterRef = adapterRef;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<ServiceInstance> getServiceInstances() {
        return serviceInstances;
    }

    public void setServiceInstances(List<ServiceInstance> serviceInstances) {
        this.serviceInstances = serviceInstances;
    }
}
