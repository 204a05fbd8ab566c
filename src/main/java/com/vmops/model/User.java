/*
 * Represents a platform user as a JPA entity that also serves Spring Security as UserDetails.
 * setEmail keeps the e-mail address in a transient field and mirrors it into an encrypted column,
 * and getEmail reads it back lazily. The password arrives in clear through setClearPassword, which
 * checks its strength and stores only its hash, which authenticate and getAuthorization then use.
 * Authorities come from the profile. Equality compares names, e-mail and username, while hashing
 * uses the lower-cased username.
 */
package com.vmops.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.Valid;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import com.vmops.utils.CryptoUtils;

/**
 * A person who signs in to the platform, a member of one tenant. The e-mail address is stored
 * encrypted and the password as a hash.
 */
@Entity
@Table(name = "users")
public class User extends EntityBase implements UserDetails, Customizable, Cloneable, AccountHolder {

    private static final long serialVersionUID = 1L;

    /**
     * Accepts an empty name, a name of letters only, or one whose first character is not a hyphen,
     * apostrophe, dot, slash or digit, followed by letters, spaces and some punctuation.
     */
    private static final String NAME_PATTERN = "^$|^[^\\-'./\\d][\\p{L} .'-/]+$|[\\p{L}]+$";

    @Pattern(regexp = NAME_PATTERN)
    @Column(name = "first_name")
    private String firstName;

    @Pattern(regexp = NAME_PATTERN)
    @Column(name = "last_name")
    private String lastName;

    @NotEmpty
    @Size(min = 6)
    @Pattern(regexp = "^[\\w+.-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}$")
    @Transient
    private String email;

    /**
     * The only persisted copy of the address; getEmail decrypts it on the first read after
     * loading.
     */
    @Column(name = "crypted_email", length = 512)
    private String cryptedEmail;

    @Column(name = "username", nullable = false, unique = true)
    private String username;

    /**
     * Holds the hash from setClearPassword, never the clear text, and is what Spring Security
     * reads through getPassword.
     */
    @Column(name = "password")
    private String password;

    /**
     * Kept only in memory by setClearPassword; after loading it is null, and getClearPassword then
     * returns an empty string.
     */
    @Transient
    private String clearPassword;

    @Pattern(regexp = "^[0-9() -]*$")
    @Column(name = "phone")
    private String phone;

    @Column(name = "time_zone")
    private String timeZone;

    @Column(name = "title")
    private String title;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "profile_id")
    private Profile profile;

    @Valid
    @Embedded
    private Address address;

    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "locked")
    private boolean locked;

    @Column(name = "email_verified")
    private boolean emailVerified;

    /** What the user may spend in a billing period before being alerted; null for no budget. */
    @Column(name = "spend_budget", precision = 19, scale = 4)
    private BigDecimal spendBudget;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by", nullable = false)
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public User() {
    }

    public User(String firstName, String lastName, String email, String username, String clearPassword, String phone,
            String timeZone, Tenant tenant, Profile profile, User createdBy) {
        this.firstName = firstName;
        this.lastName = lastName;
        // Goes through setEmail so the encrypted column is filled at once.
        setEmail(email);
        this.username = username;
        // setClearPassword rejects null, so a user built without a password keeps a null hash, and
        // authenticate returns false for it.
        if (clearPassword != null) {
            setClearPassword(clearPassword);
        }
        this.phone = phone;
        this.timeZone = timeZone;
        this.tenant = tenant;
        this.profile = profile;
        this.createdBy = createdBy;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        // After loading, only cryptedEmail is set; the first call decrypts it and caches the
        // result, so later calls skip decryption.
        if (email == null && cryptedEmail != null) {
            email = CryptoUtils.decrypt(cryptedEmail, CryptoUtils.keyGenerationSeed);
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        // A null address clears both fields, so they never disagree.
        this.cryptedEmail = email == null ? null : CryptoUtils.encrypt(email, CryptoUtils.keyGenerationSeed);
    }

    @Override
    public String getUsername() {
        return username;
    }

    /** The value by which services look the user up: its uuid. */
    public String getParam() {
        return getUuid();
    }

    /**
     * A username is given once and never changes.
     */
    public void setUsername(String username) {
        // Throws once any username is set, even the same one, so a user built with a username
        // through the full constructor cannot call this.
        if (this.username != null) {
            throw new IllegalArgumentException("The username of a user cannot change");
        }
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getClearPassword() {
        return clearPassword == null ? "" : clearPassword;
    }

    /**
     * Sets a new password, which must hold a lower-case letter, an upper-case letter and a digit.
     */
    public void setClearPassword(String clearPassword) {
        // Each check needs one character of its kind anywhere: Secret1 passes, secret1 fails for
        // want of an upper-case letter, and null fails first.
        if (clearPassword == null || !clearPassword.matches(".*[a-z].*") || !clearPassword.matches(".*[A-Z].*")
                || !clearPassword.matches(".*\\d.*")) {
            throw new IllegalArgumentException("The password needs a lower-case letter, an upper-case letter and a digit");
        }
        this.clearPassword = clearPassword;
        // Only the hash goes to the stored column; the clear text stays in the transient field.
        this.password = CryptoUtils.hash(clearPassword);
    }

    /**
     * True when the given password is this user's password.
     */
    public boolean authenticate(String clearPassword) {
        // Hashes the candidate the same way setClearPassword does and compares the strings; the
        // result is false when either side is null.
        return password != null && clearPassword != null && password.equals(CryptoUtils.hash(clearPassword));
    }

    /**
     * A token that stands for this user at the given time.
     */
    public String getAuthorization(long time) {
        // Mixes uuid, username, stored hash and time, so the token changes when the password or
        // the time value changes, while the same inputs give the same token.
        return CryptoUtils.hash(getUuid() + ":" + username + ":" + password + ":" + time);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Tenant getTenant() {
        return tenant;
    }

    /**
     * A user always belongs to a tenant.
     */
    public void setTenant(Tenant tenant) {
        // Rejects null, so a call here always names a tenant.
        if (tenant == null) {
            throw new IllegalArgumentException("A user must belong to a tenant");
        }
        this.tenant = tenant;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public BigDecimal getSpendBudget() {
        return spendBudget;
    }

    public void setSpendBudget(BigDecimal spendBudget) {
        this.spendBudget = spendBudget;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Builds a fresh list on each call from the profile's authorities, in their order; a user
        // without a profile gets an empty list.
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        if (profile != null) {
            for (ProfileAuthority profileAuthority : profile.getProfileAuthorities()) {
                authorities.add(profileAuthority.getAuthority());
            }
        }
        return authorities;
    }

    @Override
    public boolean isAccountNonExpired() {
        // Neither accounts nor credentials expire here, so both checks always pass; only the
        // locked and enabled flags vary.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return !locked;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public User clone() {
        try {
            // Wraps the checked exception in an unchecked one, so callers need not handle it.
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof User)) {
            return false;
        }
        User other = (User) obj;
        // Uses getEmail rather than the field, so a loaded user whose address is still only
        // encrypted compares by its decrypted address.
        return same(getFirstName(), other.getFirstName()) && same(getLastName(), other.getLastName())
                && same(getEmail(), other.getEmail()) && same(getUsername(), other.getUsername());
    }

    private static boolean same(Object a, Object b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Equal users share a username and so share this hash; lower-casing also makes usernames
        // that differ only in case share a hash, which is allowed.
        return username == null ? 0 : username.toLowerCase().hashCode();
    }
}
