--liquibase formatted sql

--changeset base:authorities-profiles
INSERT INTO authorities (id, uuid, authority, scope, authority_required) VALUES
    (1, 'a0000001-6d48-11e0-830c-000000000001', 'ROLE_USER', 'TENANT', TRUE),
    (2, 'a0000001-6d48-11e0-830c-000000000002', 'ROLE_ACCOUNT_CRUD', 'GLOBAL', TRUE),
    (3, 'a0000001-6d48-11e0-830c-000000000003', 'ROLE_ACCOUNT_ADMIN', 'TENANT', TRUE),
    (4, 'a0000001-6d48-11e0-830c-000000000004', 'ROLE_ACCOUNT_MGMT', 'GLOBAL', TRUE),
    (5, 'a0000001-6d48-11e0-830c-000000000005', 'ROLE_ACCOUNT_BILLING_ADMIN', 'TENANT', TRUE),
    (6, 'a0000001-6d48-11e0-830c-000000000006', 'ROLE_USER_CRUD', 'TENANT', TRUE),
    (7, 'a0000001-6d48-11e0-830c-000000000007', 'ROLE_PROFILE_CRUD', 'GLOBAL', TRUE),
    (8, 'a0000001-6d48-11e0-830c-000000000008', 'ROLE_PRODUCT_CRUD', 'GLOBAL', TRUE),
    (9, 'a0000001-6d48-11e0-830c-000000000009', 'ROLE_FINANCE_CRUD', 'GLOBAL', TRUE),
    (10, 'a0000001-6d48-11e0-830c-000000000010', 'ROLE_OPS_CRUD', 'GLOBAL', TRUE),
    (11, 'a0000001-6d48-11e0-830c-000000000011', 'ROLE_CONFIGURATION_CRUD', 'GLOBAL', TRUE),
    (12, 'a0000001-6d48-11e0-830c-000000000012', 'ROLE_TICKET_MANAGEMENT', 'GLOBAL', TRUE),
    (13, 'a0000001-6d48-11e0-830c-000000000013', 'ROLE_PROJECT_ADMIN', 'TENANT', TRUE);
INSERT INTO profiles (id, uuid, name, scope) VALUES
    (1, 'a0000002-6d48-11e0-830c-000000000001', 'Root', 'GLOBAL'),
    (2, 'a0000002-6d48-11e0-830c-000000000002', 'System', 'GLOBAL'),
    (3, 'a0000002-6d48-11e0-830c-000000000003', 'Ops Admin', 'GLOBAL'),
    (4, 'a0000002-6d48-11e0-830c-000000000004', 'Finance Admin', 'GLOBAL'),
    (5, 'a0000002-6d48-11e0-830c-000000000005', 'Product Manager', 'GLOBAL'),
    (6, 'a0000002-6d48-11e0-830c-000000000006', 'Helpdesk', 'GLOBAL_ADMIN'),
    (7, 'a0000002-6d48-11e0-830c-000000000007', 'Sales Support', 'GLOBAL_ADMIN'),
    (8, 'a0000002-6d48-11e0-830c-000000000008', 'Master User', 'TENANT'),
    (9, 'a0000002-6d48-11e0-830c-000000000009', 'User', 'TENANT'),
    (10, 'a0000002-6d48-11e0-830c-000000000010', 'Project Admin', 'TENANT'),
    (11, 'a0000002-6d48-11e0-830c-000000000011', 'Billing Admin', 'TENANT_ADMIN');
INSERT INTO profile_authorities (id, uuid, profile_id, authority_id) VALUES
    (1, 'a0000003-6d48-11e0-830c-000000000001', 1, 1), (2, 'a0000003-6d48-11e0-830c-000000000002', 1, 2),
    (3, 'a0000003-6d48-11e0-830c-000000000003', 1, 3), (4, 'a0000003-6d48-11e0-830c-000000000004', 1, 5),
    (5, 'a0000003-6d48-11e0-830c-000000000005', 1, 6), (6, 'a0000003-6d48-11e0-830c-000000000006', 1, 7),
    (7, 'a0000003-6d48-11e0-830c-000000000007', 1, 8), (8, 'a0000003-6d48-11e0-830c-000000000008', 1, 9),
    (9, 'a0000003-6d48-11e0-830c-000000000009', 1, 10), (10, 'a0000003-6d48-11e0-830c-000000000010', 1, 11),
    (11, 'a0000003-6d48-11e0-830c-000000000011', 1, 12),
    (12, 'a0000003-6d48-11e0-830c-000000000012', 2, 1), (13, 'a0000003-6d48-11e0-830c-000000000013', 2, 2),
    (14, 'a0000003-6d48-11e0-830c-000000000014', 2, 3), (15, 'a0000003-6d48-11e0-830c-000000000015', 2, 6),
    (16, 'a0000003-6d48-11e0-830c-000000000016', 3, 1), (17, 'a0000003-6d48-11e0-830c-000000000017', 3, 2),
    (18, 'a0000003-6d48-11e0-830c-000000000018', 3, 10), (19, 'a0000003-6d48-11e0-830c-000000000019', 3, 12),
    (20, 'a0000003-6d48-11e0-830c-000000000020', 4, 1), (21, 'a0000003-6d48-11e0-830c-000000000021', 4, 2),
    (22, 'a0000003-6d48-11e0-830c-000000000022', 4, 9),
    (23, 'a0000003-6d48-11e0-830c-000000000023', 5, 1), (24, 'a0000003-6d48-11e0-830c-000000000024', 5, 8),
    (25, 'a0000003-6d48-11e0-830c-000000000025', 6, 1), (26, 'a0000003-6d48-11e0-830c-000000000026', 6, 12),
    (27, 'a0000003-6d48-11e0-830c-000000000027', 7, 1), (28, 'a0000003-6d48-11e0-830c-000000000028', 7, 2),
    (29, 'a0000003-6d48-11e0-830c-000000000029', 8, 1), (30, 'a0000003-6d48-11e0-830c-000000000030', 8, 3),
    (31, 'a0000003-6d48-11e0-830c-000000000031', 8, 5), (32, 'a0000003-6d48-11e0-830c-000000000032', 8, 6),
    (33, 'a0000003-6d48-11e0-830c-000000000033', 9, 1),
    (34, 'a0000003-6d48-11e0-830c-000000000034', 10, 1), (35, 'a0000003-6d48-11e0-830c-000000000035', 10, 13),
    (36, 'a0000003-6d48-11e0-830c-000000000036', 11, 1), (37, 'a0000003-6d48-11e0-830c-000000000037', 11, 5);

--changeset base:account-types
INSERT INTO account_types (id, uuid, name, max_users, auto_pay_required, deposit_required, notional_billing, trial,
        account_restriction_grace_period, credit_exposure_breach) VALUES
    (1, 'a0000004-6d48-11e0-830c-000000000001', 'System', 1000, FALSE, FALSE, FALSE, FALSE, 0, 'NO_ACTION'),
    (2, 'a0000004-6d48-11e0-830c-000000000002', 'Retail', 1, TRUE, FALSE, FALSE, FALSE, 0, 'NO_ACTION'),
    (3, 'a0000004-6d48-11e0-830c-000000000003', 'Corporate', 100, FALSE, FALSE, FALSE, FALSE, 0, 'NO_ACTION'),
    (4, 'a0000004-6d48-11e0-830c-000000000004', 'Trial', 1, FALSE, FALSE, FALSE, TRUE, 0, 'NO_ACTION');

--changeset base:currencies
INSERT INTO currency_values (id, uuid, currency_code, currency_name, long_currency_name, sign, alt_sign, flag,
        fractional_unit, fractional_unit_active, number_to_basic, conversion_factor, active, rank) VALUES
    (45, 'a0000005-6d48-11e0-830c-000000000045',
        'EUR', 'Euro', 'Euro', '€', 'EUR', 'eu', 'Cent', TRUE, '100', 0.7500, TRUE, 2),
    (50, 'a0000005-6d48-11e0-830c-000000000050',
        'GBP', 'Pound', 'Pound Sterling', '£', 'GBP', 'gb', 'Penny', TRUE, '100', 0.6500, FALSE, 4),
    (62, 'a0000005-6d48-11e0-830c-000000000062',
        'INR', 'Rupee', 'Indian Rupee', '₹', 'INR', 'in', 'Paisa', TRUE, '100', 55.0000, TRUE, 3),
    (68, 'a0000005-6d48-11e0-830c-000000000068',
        'JPY', 'Yen', 'Japanese Yen', '¥', 'JPY', 'jp', 'Sen', FALSE, '100', 80.0000, FALSE, 5),
    (122, 'a0000005-6d48-11e0-830c-000000000122',
        'SGD', 'Dollar', 'Singapore Dollar', '$', 'SGD', 'sg', 'Cent', TRUE, '100', 1.2500, FALSE, 6),
    (149, 'a0000005-6d48-11e0-830c-000000000149',
        'USD', 'Dollar', 'US Dollar', '$', 'USD', 'us', 'Cent', TRUE, '100', 1.0000, TRUE, 1);

--changeset base:configuration
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (1, 'a0000006-6d48-11e0-830c-000000000001',
        'Server', 'Portal', 'com.citrix.cpbm.portal.settings.default.currency', 'Default currency', 'USD',
        FALSE, FALSE, FALSE, FALSE);

--changeset base:system-users
SET REFERENTIAL_INTEGRITY FALSE;
INSERT INTO users (id, uuid, username, first_name, last_name, crypted_email, password, phone, time_zone, tenant_id,
        profile_id, enabled, locked, email_verified, created_by, updated_by, created_at, updated_at) VALUES
    (1, '62153c00-6d48-11e0-830c-8bca523c3555', 'root', 'ROOT', 'USER', '250162e392ef56a5d509fdb2f7615f5c',
        '8161839b7fece155dbf6884816c60845ad4beca92ebecd98d173294999ea6213', NULL, 'GMT', 1, 1, TRUE, FALSE, TRUE,
        1, 1, '2011-01-01 00:00:00', '2011-01-01 00:00:00'),
    (2, '7c6b1f3a-6d48-11e0-830c-8bca523c3555', 'portal', 'PORTAL', 'USER',
        'd7119c19869248556c3dbb5cab39bfcce9cdd163f6913ee82f7ff706fb88925a', NULL, NULL, 'GMT', 1, 2, TRUE, FALSE,
        TRUE, 1, 1, '2011-01-01 00:00:00', '2011-01-01 00:00:00');
INSERT INTO tenants (id, uuid, name, account_id, account_type_id, owner_id, currency_id, state, max_users,
        sync_billing_address, payment_alerts_counter, street1, city, state_code, postal_code, country, created_by,
        updated_by, created_at, updated_at) VALUES
    (1, '8a9cfa8e-6d48-11e0-830c-8bca523c3555', 'System', '00000000', 1, 1, 149, 'ACTIVE', 1000, TRUE, 0,
        '1 Platform Way', 'Santa Clara', 'CA', '95054', 'US', 1, 1, '2011-01-01 00:00:00', '2011-01-01 00:00:00');
SET REFERENTIAL_INTEGRITY TRUE;

--changeset base:identities
ALTER TABLE authorities ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE profiles ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE profile_authorities ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE account_types ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE currency_values ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE configurations ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE users ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE tenants ALTER COLUMN id RESTART WITH 1000;
ALTER TABLE country ALTER COLUMN id RESTART WITH 1000;
