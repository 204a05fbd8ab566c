package com.vmops.internal.service;

import com.vmops.model.User;

/**
 * Who is acting: the user of the current request or job.
 */
public interface ActorService {

    /** The signed-in user, as an entity of the current session, or null when nobody is signed in. */
    User getActor();
}
