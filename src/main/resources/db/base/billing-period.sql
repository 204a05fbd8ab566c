--liquibase formatted sql

--changeset base:billing-period-configuration
-- Billing periods of a fixed number of days (type 1), 30 days long.
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (330, 'a0000006-6d48-11e0-830c-000000000330',
        'Billing', 'Portal', 'com.citrix.cpbm.portal.billing.billingPeriod.type',
        'Billing period model (1 fixed length, 2 fixed date, 3 anniversary date)', '1', FALSE, FALSE, FALSE, FALSE),
    (331, 'a0000006-6d48-11e0-830c-000000000331',
        'Billing', 'Portal', 'com.citrix.cpbm.portal.billing.billingPeriod.config',
        'Billing period length in days (fixed length model)', '30', FALSE, FALSE, FALSE, FALSE);
