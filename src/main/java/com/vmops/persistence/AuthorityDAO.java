/*
 * Storage of authorities, with lookups by authority text, by security scope and by service on top
 * of GenericDAO.
 */
package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Authority;
import com.vmops.model.SecurityContextScope;
import com.vmops.model.Service;

public interface AuthorityDAO extends GenericDAO<Authority> {

    Authority findByAuthority(String authority);

    List<Authority> findByScope(SecurityContextScope.Scope scope);

    List<Authority> findByService(Service service);
}
