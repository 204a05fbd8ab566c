/*
 * Persists a product category that has a name and an integer display position.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A group of products, shown in its display order.
 */
@Entity
@Table(name = "categories")
public class Category extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "name")
    private String name;

    /**
     * The field is named order but is mapped to the column display_order. Because it is a
     * primitive int, a position that was never set reads as 0.
     */
    @Column(name = "display_order")
    private int order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
