/*
 * Holds one property's name and string value through plain getters and setters, with no checks on
 * either.
 */
package com.citrix.cpbm.platform.admin.service.utils;

/**
 * One configured property of a service instance.
 */
public class ServiceInstanceProperty {

    private String name;

    private String value;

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
}
