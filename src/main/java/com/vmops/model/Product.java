package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A product of the catalog.
 */
@Entity
@Table(name = "products")
public class Product extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, Product.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
