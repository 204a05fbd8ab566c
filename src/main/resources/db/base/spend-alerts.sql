--liquibase formatted sql

--changeset base:spend-alerts-configuration
-- Spend alerts: the budget levels alerted besides 100 percent, the percentage of the spend limit
-- at which the accounts team is told, and the addresses of the sales and accounts teams.
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (370, 'a0000006-6d48-11e0-830c-000000000370',
        'Billing', 'SpendAlerts', 'com.citrix.cpbm.portal.billing.spendBudget.firstAlert',
        'Percentage of the spend budget of the first alert', '60', FALSE, FALSE, FALSE, FALSE),
    (371, 'a0000006-6d48-11e0-830c-000000000371',
        'Billing', 'SpendAlerts', 'com.citrix.cpbm.portal.billing.spendBudget.secondAlert',
        'Percentage of the spend budget of the second alert', '80', FALSE, FALSE, FALSE, FALSE),
    (372, 'a0000006-6d48-11e0-830c-000000000372',
        'Billing', 'SpendAlerts', 'com.citrix.cpbm.portal.billing.spendLimit.creditAlert',
        'Percentage of the spend limit at which the accounts team is told', '120', FALSE, FALSE, FALSE, FALSE),
    (373, 'a0000006-6d48-11e0-830c-000000000373',
        'Server', 'Crm', 'com.citrix.cpbm.crm.notifications.salesEmail', 'Sales team address',
        'sales@portal.example', FALSE, FALSE, FALSE, FALSE),
    (374, 'a0000006-6d48-11e0-830c-000000000374',
        'Server', 'Crm', 'com.citrix.cpbm.crm.notifications.accountsOutboundEmail', 'Accounts team address',
        'accounts@portal.example', FALSE, FALSE, FALSE, FALSE);

--changeset base:spend-alerts-mail
INSERT INTO email_templates (id, uuid, template_name, template_name_locale, locale, category, last_updated_at,
        template_text) VALUES
    (370, '3f6c2a30-6d48-11e0-830c-8bca523c3555', 'SPEND_BUDGET_WARNING', 'SPEND_BUDGET_WARNING_EN', 'en_US',
        'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>Dear $!user.firstName,</p>
<p>The spending of account $!tenant.accountId reached $percentage% of the budget of $!budget.</p>
<p>See <a href="${baseUrl}">${baseUrl}</a> for the details.</p></body></html>'),
    (371, '3f6c2a31-6d48-11e0-830c-8bca523c3555', 'CREDIT_LIMIT_WARNING', 'CREDIT_LIMIT_WARNING_EN', 'en_US',
        'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>Dear $!user.firstName,</p>
<p>The spending of account $!tenant.accountId, $spend, reached its spend limit of $!limit.</p></body></html>'),
    (372, '3f6c2a32-6d48-11e0-830c-8bca523c3555', 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED',
        'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_EN', 'en_US', 'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>Dear $!user.firstName,</p>
<p>The spending of account $!tenant.accountId, $spend, reached its spend limit of $!limit, and the account
is suspended.</p></body></html>'),
    (373, '3f6c2a33-6d48-11e0-830c-8bca523c3555', 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION',
        'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION_EN', 'en_US', 'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>Account $!tenant.accountId ($!tenant.name) was suspended: its spending, $spend, reached
its spend limit of $!limit.</p></body></html>'),
    (374, '3f6c2a34-6d48-11e0-830c-8bca523c3555', 'CREDIT_LIMIT_CROSSED_SERVICE_RESTRICTED',
        'CREDIT_LIMIT_CROSSED_SERVICE_RESTRICTED_EN', 'en_US', 'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>Dear $!user.firstName,</p>
<p>The spending of account $!tenant.accountId, $spend, reached its spend limit of $!limit, and the account
is restricted.</p></body></html>'),
    (375, '3f6c2a35-6d48-11e0-830c-8bca523c3555', 'CREDIT_LIMIT_AUTO_PAY', 'CREDIT_LIMIT_AUTO_PAY_EN', 'en_US',
        'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>Dear $!user.firstName,</p>
<p>The spending of account $!tenant.accountId, $spend, reached its spend limit of $!limit; $!amount was
charged to the account''s card.</p></body></html>'),
    (376, '3f6c2a36-6d48-11e0-830c-8bca523c3555', 'CREDIT_LIMIT_BREACH_ALERT', 'CREDIT_LIMIT_BREACH_ALERT_EN',
        'en_US', 'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>The spending of account $!tenant.accountId ($!tenant.name), $spend, reached its spend
limit of $!limit.</p></body></html>'),
    (377, '3f6c2a37-6d48-11e0-830c-8bca523c3555', 'CREDIT_LIMIT_CREDIT_NOTIFY', 'CREDIT_LIMIT_CREDIT_NOTIFY_EN',
        'en_US', 'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>The spending of account $!tenant.accountId ($!tenant.name), $spend, reached $percentage%
of its spend limit of $!limit.</p></body></html>'),
    (378, '3f6c2a38-6d48-11e0-830c-8bca523c3555', 'CREDIT_EXPOSURE_MARKER_LEVEL',
        'CREDIT_EXPOSURE_MARKER_LEVEL_EN', 'en_US', 'NOTIFICATIONS', '2011-01-01 00:00:00',
        '<html><body><p>The spending of account $!tenant.accountId ($!tenant.name), $spend, reached the credit
exposure of $exposure of its account type.</p></body></html>');
