/*
 * Hands out account numbers of two capital letters and six digits, drawn at random and redrawn
 * while a tenant already holds the drawn number.
 */
package com.vmops.internal.service.impl;

import java.security.SecureRandom;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.AccountNumberService;
import com.vmops.persistence.TenantDAO;

@Transactional(readOnly = true)
public class AccountNumberServiceImpl implements AccountNumberService {

    private final Random random = new SecureRandom();

    @Autowired
    private TenantDAO tenantDAO;

    @Override
    public String next() {
        String number;
        do {
            // %06d pads with zeros, so a draw of 'A'+3, 'A'+25 and 42 gives "DZ000042" and every
            // number has eight characters out of 676,000,000 possible ones.
            number = String.format("%c%c%06d", (char) ('A' + random.nextInt(26)), (char) ('A' + random.nextInt(26)),
                    random.nextInt(1000000));
        } while (tenantDAO.findByAccountId(number) != null);
        return number;
    }
}
