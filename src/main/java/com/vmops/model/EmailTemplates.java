package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The Velocity text of one mail or content template in one language. A template is found by its
 * name joined to the upper-case language code, as in WELCOME_EMAIL_EN.
 */
@Entity
@Table(name = "email_templates")
public class EmailTemplates extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** What a template is used for, each with the number by which lists are filtered. */
    public enum Category {
        /**
         * Rows store the constant name, as with EMAILS, not the code. The codes are only for
         * filtering, and renaming a constant breaks stored rows.
         */
        EMAILS("1"), NOTIFICATIONS("2"), CONTENTS("4");

        private final String code;

        private Category(String code) {
            this.code = code;
        }

        /** The category with this number, or null when there is none. */
        public static Category fromCode(String code) {
            for (Category category : values()) {
                // Only a single code matches, so "3" or "5" gives null. A null code also gives
                // null, without an exception.
                if (category.code.equals(code)) {
                    return category;
                }
            }
            return null;
        }
    }

    @Column(name = "template_name", nullable = false)
    private String templateName;

    /**
     * The stored value is not derived here. Keep it equal to templateNameLocale(templateName,
     * locale), or lookups by that name miss the template.
     */
    @Column(name = "template_name_locale", nullable = false)
    private String templateNameLocale;

    @Column(name = "locale")
    private String locale;

    @Lob
    @Column(name = "template_text")
    private String templateText;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_updated_at")
    private Date lastUpdatedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "category")
    private Category category;

    /**
     * The name under which a template is stored in the language of the locale: "en_US", "en" and
     * "EN" all give NAME_EN.
     */
    public static String templateNameLocale(String templateName, String locale) {
        // A locale without '_' is used whole, and a null locale throws NullPointerException.
        // Upper-casing follows the JVM's default locale.
        return templateName + "_" + locale.split("_")[0].toUpperCase();
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateNameLocale() {
        return templateNameLocale;
    }

    public void setTemplateNameLocale(String templateNameLocale) {
        this.templateNameLocale = templateNameLocale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

    public void setLastUpdatedAt(Date lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(EmailTemplates.Category category) {
        this.category = category;
    }
}
