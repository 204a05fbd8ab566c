package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.springframework.security.core.GrantedAuthority;

@Entity
@Table(name = "authorities")
public class Authority extends EntityBase implements GrantedAuthority {

    private static final long serialVersionUID = 1L;

    @Column(name = "authority", nullable = false, unique = true)
    private String authority;

    public Authority() {
    }

    public Authority(String authority) {
        this.authority = authority;
    }

    @Override
    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Authority && authority != null && authority.equals(((Authority) obj).getAuthority());
    }

    @Override
    public int hashCode() {
        return authority == null ? 0 : authority.hashCode();
    }
}
