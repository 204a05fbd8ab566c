--liquibase formatted sql

--changeset base:products-configuration
INSERT INTO configurations (id, uuid, module, component, name, label, config_value, is_currently_encrypted,
        is_encryption_required, is_read_only, is_restart_required) VALUES
    (320, 'a0000006-6d48-11e0-830c-000000000320',
        'Server', 'Portal', 'com.citrix.cpbm.portal.settings.images.uploadPath', 'Folder of uploaded images',
        '/var/lib/portal/images', FALSE, FALSE, FALSE, FALSE);
