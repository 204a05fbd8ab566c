package com.vmops.utils;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The parts of a portal address: host, port, web context, path and whether it is secure. Two
 * addresses are equal when all their parts are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class URL implements Serializable {

    private static final long serialVersionUID = 1L;

    private String host;

    private int port;

    private String context;

    private String path;

    private boolean secure;

    /**
     * JAXB needs a constructor without arguments. It fills the fields directly.
     */
    URL() {
    }

    public URL(String host, int port, String context, String path, boolean secure) {
        this.host = host;
        this.port = port;
        this.context = context;
        this.path = path;
        this.secure = secure;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares every non-static, non-transient field, so a new field joins equality and the
        // hash automatically, and the two stay consistent.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
