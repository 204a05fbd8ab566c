package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Profile;
import com.vmops.model.SecurityContextScope;

public interface ProfileDAO extends GenericDAO<Profile> {

    Profile findByName(String name);

    List<Profile> listProfiles(SecurityContextScope.Scope scope);
}
