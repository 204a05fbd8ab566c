package com.vmops.persistence;

import com.vmops.model.PromotionSignup;
import com.vmops.model.PromotionToken;

/**
 * A signup can be looked up by its token or by its e-mail address.
 */
public interface PromotionSignupDAO extends GenericDAO<PromotionSignup> {

    /** The signup made with the token, or null. */
    PromotionSignup findByToken(PromotionToken promotionToken);

    /** The signup made with this e-mail address, or null. */
    PromotionSignup findByEmail(String email);
}
