package com.vmops.model;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of every persistent entity: a database id and a uuid given at construction.
 */
@MappedSuperclass
public abstract class EntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the id on insert, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Each new instance gets a random uuid. A loaded entity has it replaced by the stored one.
     */
    @Column(name = "uuid", length = 64)
    private String uuid = UUID.randomUUID().toString();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Uuid equality for the entities that use it: true when obj is of the given kind (a lazy proxy
     * included) and carries the same uuid. Ids cannot serve, as unsaved entities have none yet.
     */
    protected boolean hasSameUuid(Object obj, Class<? extends EntityBase> kind) {
        if (this == obj) {
            return true;
        }
        // isInstance also accepts subclasses, so a lazy proxy of the kind matches.
        if (!kind.isInstance(obj)) {
            return false;
        }
        String otherUuid = ((EntityBase) obj).getUuid();
        // A null uuid equals nothing but the same object.
        return getUuid() != null && getUuid().equals(otherUuid);
    }

    /** The hash code that goes with {@link #hasSameUuid(Object, Class)}. */
    protected int uuidHashCode() {
        // Changing the uuid of an entity held in a hash set strands it there.
        return getUuid() == null ? 0 : getUuid().hashCode();
    }
}
