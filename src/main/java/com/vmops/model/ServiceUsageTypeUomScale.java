/*
 * Maps one named scale of a unit of measure and the factor that converts it to the base unit.
 * There are no setters, so values come from the constructor or from loading.
 */
package com.vmops.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named multiple of a unit, such as "MB" of "Bytes": one of it is conversionFactor units.
 */
@Entity
@Table(name = "service_usage_type_uom_scales")
public class ServiceUsageTypeUomScale extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "uom_id")
    private ServiceUsageTypeUom serviceUsageTypeUom;

    @Column(name = "name")
    private String name;

    /**
     * The column holds up to 30 digits, 10 of them after the point. With a factor of 1000, a
     * quantity of 2.5 in this scale is 2.5 × 1000 = 2500 base units.
     */
    @Column(name = "conversion_factor", precision = 30, scale = 10)
    private BigDecimal conversionFactor;

    public ServiceUsageTypeUomScale() {
    }

    public ServiceUsageTypeUomScale(ServiceUsageTypeUom serviceUsageTypeUom, String name,
            BigDecimal conversionFactor) {
        this.serviceUsageTypeUom = serviceUsageTypeUom;
        this.name = name;
        this.conversionFactor = conversionFactor;
    }

    public ServiceUsageTypeUom getServiceUsageTypeUom() {
        return serviceUsageTypeUom;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }
}
