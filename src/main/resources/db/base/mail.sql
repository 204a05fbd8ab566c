--liquibase formatted sql

--changeset base:mail-configuration
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (301, 'a0000006-6d48-11e0-830c-000000000301',
        'Server', 'Mail', 'com.citrix.cpbm.portal.settings.record.outgoing.email', 'Record outgoing mail',
        'false', FALSE, FALSE, FALSE, FALSE),
    (302, 'a0000006-6d48-11e0-830c-000000000302',
        'Server', 'Mail', 'com.citrix.cpbm.portal.addressbook.adminEmail', 'Administrator address',
        'admin@portal.example', FALSE, FALSE, FALSE, FALSE),
    (303, 'a0000006-6d48-11e0-830c-000000000303',
        'Server', 'Mail', 'com.citrix.cpbm.portal.addressbook.outboundEmail', 'Sender of platform mail',
        'no-reply@portal.example', FALSE, FALSE, FALSE, FALSE),
    (304, 'a0000006-6d48-11e0-830c-000000000304',
        'Server', 'Mail', 'com.citrix.cpbm.portal.addressbook.helpDeskEmail', 'Help desk address',
        'helpdesk@portal.example', FALSE, FALSE, FALSE, FALSE),
    (305, 'a0000006-6d48-11e0-830c-000000000305',
        'Server', 'Portal', 'com.citrix.cpbm.portal.settings.baseUrl', 'Portal address',
        'http://localhost:8080/portal', FALSE, FALSE, FALSE, FALSE),
    (306, 'a0000006-6d48-11e0-830c-000000000306',
        'Server', 'Portal', 'com.citrix.cpbm.portal.settings.imageUrl', 'Address of portal images',
        'http://localhost:8080/portal/images', FALSE, FALSE, FALSE, FALSE);

--changeset base:mail-templates
INSERT INTO email_templates (id, uuid, template_name, template_name_locale, locale, category, last_updated_at,
        template_text) VALUES
    (1, '3f6c2a10-6d48-11e0-830c-8bca523c3555', 'WELCOME_EMAIL', 'WELCOME_EMAIL_EN', 'en_US', 'EMAILS',
        '2011-01-01 00:00:00',
        '<html><body><p><img src="${imageURL}/logo.png" alt="Cloud Portal"/></p>
<p>Dear $!user.firstName,</p>
<p>Welcome to the Cloud Portal. Sign in at <a href="${baseUrl}">${baseUrl}</a> to start.</p></body></html>'),
    (2, '3f6c2a11-6d48-11e0-830c-8bca523c3555', 'RESET_PASSWORD', 'RESET_PASSWORD_EN', 'en_US', 'EMAILS',
        '2011-01-01 00:00:00',
        '<html><body><p>Dear $!user.firstName,</p>
<p>To choose a new password, follow this link: <a href="$resetPasswordLink">$resetPasswordLink</a></p>
<p>If you did not ask for this, ignore this mail.</p></body></html>'),
    (3, '3f6c2a12-6d48-11e0-830c-8bca523c3555', 'VERIFY_EMAIL', 'VERIFY_EMAIL_EN', 'en_US', 'EMAILS',
        '2011-01-01 00:00:00',
        '<html><body><p><img src="${imageURL}/logo.png" alt="Cloud Portal"/></p>
<p>Dear $!user.firstName,</p>
<p>Please confirm your e-mail address: <a href="$verifyEmailLink">$verifyEmailLink</a></p>
<p>The Cloud Portal at ${baseUrl}</p></body></html>'),
    (4, '3f6c2a13-6d48-11e0-830c-8bca523c3555', 'ACCOUNT_ACTIVATE', 'ACCOUNT_ACTIVATE_EN', 'en_US', 'EMAILS',
        '2011-01-01 00:00:00',
        '<html><body><p>Your account is now active. Sign in at <a href="${baseUrl}">${baseUrl}</a>.</p>
<p>$!text</p></body></html>'),
    (5, '3f6c2a14-6d48-11e0-830c-8bca523c3555', 'JOB_FAILED', 'JOB_FAILED_EN', 'en_US', 'NOTIFICATIONS',
        '2011-01-01 00:00:00',
        '<html><body><p>The job $!jobName failed. See the server log for the cause.</p></body></html>');

--changeset base:mail-identities
ALTER TABLE email_templates ALTER COLUMN id RESTART WITH 1000;
