--liquibase formatted sql

--changeset base:invoice-handles
-- Invoice handles come from the sequence that this setting names: INV00000001, INV00000002, ...
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (332, 'a0000006-6d48-11e0-830c-000000000332',
        'Billing', 'Portal', 'com.citrix.cpbm.portal.billing.invoiceHandle.sequence',
        'Sequence of invoice handles', 'invoice_handle_sequence', FALSE, FALSE, FALSE, FALSE);
INSERT INTO sequences (id, uuid, name, current_value, min_value, max_value, rotate, step, pattern) VALUES
    (900, 'a0000008-6d48-11e0-830c-000000000900', 'invoice_handle_sequence', 0, 1, 99999999, FALSE, 1, 'INV%08d');
ALTER TABLE sequences ALTER COLUMN id RESTART WITH 1000;
