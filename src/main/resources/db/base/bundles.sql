--liquibase formatted sql

--changeset base:bundles-configuration
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (340, 'a0000006-6d48-11e0-830c-000000000340',
        'Server', 'Portal', 'com.citrix.cpbm.channel.enable.caching', 'Cache the channels'' price books',
        'false', FALSE, FALSE, FALSE, FALSE),
    (341, 'a0000006-6d48-11e0-830c-000000000341', 'Server', 'Portal', 'com.citrix.cpbm.public.catalog.display',
        'Show the catalog to visitors who have not signed in', 'true', FALSE, FALSE, FALSE, FALSE);
