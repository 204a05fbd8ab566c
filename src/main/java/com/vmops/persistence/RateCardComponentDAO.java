/*
 * Storage of rate card components, with only the inherited generic operations.
 */
package com.vmops.persistence;

import com.vmops.model.RateCardComponent;

public interface RateCardComponentDAO extends GenericDAO<RateCardComponent> {
}
