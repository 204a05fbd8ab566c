/*
 * Storage of sent email records, with only the inherited generic operations.
 */
package com.vmops.persistence;

import com.vmops.model.SentEmail;

public interface SentEmailDAO extends GenericDAO<SentEmail> {
}
