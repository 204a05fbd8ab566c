package com.vmops.portal.config;

/**
 * The platform's own mail addresses, each kept in a configuration setting.
 */
public enum EmailAlias {
    /** The sender of the mails that the platform sends to its users. */
    OUTBOUND(Configuration.Names.com_citrix_cpbm_portal_addressbook_outboundEmail),
    /** The help desk, the sender of mails sent on request. */
    HELP_DESK(Configuration.Names.com_citrix_cpbm_portal_addressbook_helpDeskEmail),
    /** The sales team, told of accounts whose spending needs their attention. */
    SALES(Configuration.Names.com_citrix_cpbm_crm_notifications_salesEmail);

    private final Configuration.Names setting;

    private EmailAlias(Configuration.Names setting) {
        this.setting = setting;
    }

    /**
     * The setting that holds this alias's address. The address itself is read through the setting,
     * so changing it takes no change to this enum.
     */
    public Configuration.Names getSetting() {
        return setting;
    }
}
