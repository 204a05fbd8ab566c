package com.vmops.portal.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.persistence.ConfigurationDAO;

/**
 * The application's settings, read from the configuration table and cached by name.
 */
public class Configuration {

    /**
     * The settings that the platform reads by name. The stored name is the constant's name with
     * each underscore turned into a dot.
     */
    public enum Names {
        com_citrix_cpbm_portal_settings_record_outgoing_email,
        com_citrix_cpbm_portal_settings_default_currency,
        com_citrix_cpbm_portal_addressbook_adminEmail,
        com_citrix_cpbm_portal_addressbook_outboundEmail,
        com_citrix_cpbm_portal_addressbook_helpDeskEmail,
        com_citrix_cpbm_portal_settings_baseUrl,
        com_citrix_cpbm_portal_settings_imageUrl,
        com_citrix_cpbm_portal_settings_images_uploadPath,
        com_citrix_cpbm_portal_settings_connector_resources_path,
        com_citrix_cpbm_portal_billing_billingPeriod_type,
        com_citrix_cpbm_portal_billing_billingPeriod_config,
        com_citrix_cpbm_portal_billing_invoiceHandle_sequence,
        com_citrix_cpbm_accountManagement_thresholds_maxPaymentAttempts,
        com_citrix_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold,
        com_citrix_cpbm_accountManagement_thresholds_paymentFailure_terminationThreshold,
        com_citrix_cpbm_portal_billing_spendBudget_firstAlert,
        com_citrix_cpbm_portal_billing_spendBudget_secondAlert,
        com_citrix_cpbm_portal_billing_spendLimit_creditAlert,
        com_citrix_cpbm_crm_notifications_salesEmail,
        com_citrix_cpbm_crm_notifications_accountsOutboundEmail;

        /** The name under which the setting is stored. */
        public String getName() {
            // For example, a constant a_b_cD is stored as a.b.cD, so no constant can name a stored
            // setting that contains an underscore.
            return name().replace('_', '.');
        }
    }

    /**
     * The cache holds only found values, so an unset setting is read from the table on every call.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    @Autowired
    private ConfigurationDAO configurationDAO;

    /**
     * The value of the named setting, or null when it is not set.
     */
    @Transactional(readOnly = true)
    public String getValue(String name) {
        String value = cache.get(name);
        if (value == null) {
            com.vmops.model.Configuration configuration = configurationDAO.findByName(name);
            if (configuration == null || configuration.getValue() == null) {
                return null;
            }
            value = configuration.getValue();
            // The value is kept until clearCache, and later changes in the table are not seen
            // before that.
            cache.put(name, value);
        }
        return value;
    }

    /**
     * The value of the setting, or null when it is not set.
     */
    @Transactional(readOnly = true)
    public String getValue(Names name) {
        return getValue(name.getName());
    }

    /**
     * The value of the setting as a whole number.
     *
     * @throws NumberFormatException when the setting is not set or not a whole number
     */
    @Transactional(readOnly = true)
    public int getIntValue(Names name) {
        String value = getValue(name);
        // parseInt(null) also throws NumberFormatException, so an unset value and a malformed one
        // fail alike. Surrounding spaces are allowed.
        return Integer.parseInt(value == null ? null : value.trim());
    }

    /**
     * The address of one of the platform's own mail aliases.
     */
    @Transactional(readOnly = true)
    public String getEmailAlias(EmailAlias alias) {
        return getValue(alias.getSetting());
    }

    /**
     * Forgets the cached value of one setting, or of all when the name is null.
     */
    public void clearCache(String name) {
        if (name == null) {
            cache.clear();
        } else {
            cache.remove(name);
        }
    }
}
