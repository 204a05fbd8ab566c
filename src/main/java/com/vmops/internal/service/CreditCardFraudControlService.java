package com.vmops.internal.service;

import com.citrix.cpbm.platform.spi.BaseConnector;
import com.vmops.model.CreditCard;
import com.vmops.model.Tenant;
import com.vmops.service.exceptions.CreditCardFraudCheckException;

/**
 * Scores the risk that a card payment is fraudulent.
 */
public interface CreditCardFraudControlService extends BaseConnector {

    /**
     * A check that fails is thrown as the checked exception, not given a score.
     */
    float getRiskScore(Tenant tenant, String ipAddress, CreditCard creditCard) throws CreditCardFraudCheckException;
}
