--liquibase formatted sql

--changeset base:account-management-configuration
-- What happens to an account whose payments keep failing: after the allowed payment attempts it
-- is locked once the account type's grace period from the end of its last posted statement is
-- over, and suspended once the suspension threshold (days from the same date) is reached.
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (360, 'a0000006-6d48-11e0-830c-000000000360',
        'Billing', 'AccountManagement', 'com.citrix.cpbm.accountManagement.thresholds.maxPaymentAttempts',
        'Payment attempts before an account is restricted', '3', FALSE, FALSE, FALSE, FALSE),
    (361, 'a0000006-6d48-11e0-830c-000000000361', 'Billing', 'AccountManagement',
        'com.citrix.cpbm.accountManagement.thresholds.paymentFailure.suspensionThreshold',
        'Days after the statement end at which an unpaid account is suspended', '7', FALSE, FALSE, FALSE, FALSE),
    (362, 'a0000006-6d48-11e0-830c-000000000362', 'Billing', 'AccountManagement',
        'com.citrix.cpbm.accountManagement.thresholds.paymentFailure.terminationThreshold',
        'Days after the statement end at which a suspended account is terminated', '30', FALSE, FALSE, FALSE,
        FALSE);

--changeset base:account-management-mail
INSERT INTO email_templates (id, uuid, template_name, template_name_locale, locale, category, last_updated_at,
        template_text) VALUES
    (360, '3f6c2a20-6d48-11e0-830c-8bca523c3555', 'ACCOUNT_RESTRICTED', 'ACCOUNT_RESTRICTED_EN', 'en_US', 'EMAILS',
        '2011-01-01 00:00:00',
        '<html><body><p>Dear $!tenant.owner.firstName,</p>
<p>The payments for account $!tenant.accountId have failed, and the account is now $state.</p>
<p>Sign in at <a href="${baseUrl}">${baseUrl}</a> to update your payment information.</p></body></html>');
