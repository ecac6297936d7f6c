/*
 * Maps rows of "field_default_user", each linking one field to one user id, and defines queries
 * that list those users for a field. findByFieldAndUser finds a single link, and
 * findDefaultUserIds returns user ids for a field sorted by the user's full name. Both skip
 * soft-deleted fields.
 */
package com.galroto.ctf.field.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The persistent class for the field_default_user database table.
 * 
 */
@Entity
@Table(name = "field_default_user")
@NamedQueries({
        // The :field parameter is compared with the field's id, so callers pass an id string
        // rather than a Field. findDefaultUserIds inner-joins JPAUser for sorting, so a user id
        // with no JPAUser row is not returned.
        @NamedQuery(name = "FieldDefaultUser.findByFieldAndUser", query = "SELECT du FROM FieldDefaultUser du WHERE du.field.id =  :field AND du.field.deleted = false AND du.user =  :user"),
        @NamedQuery(name = "FieldDefaultUser.findDefaultUserIds", query = " select fieldDefaultUser.user"
                + "  from   Field field,"
                + "         JPAUser user,"
                + "         FieldDefaultUser fieldDefaultUser"
                + "  where  fieldDefaultUser.user = user.id and"
                + "         fieldDefaultUser.field.id = field.id and"
                + "         fieldDefaultUser.field.id = :fieldId and"
                + "         field.deleted = false"
                + "         order by user.fullName ASC"),})
public class FieldDefaultUser implements Serializable {
    private static final long serialVersionUID = 1L;

    // A fixed four-letter prefix exposed as a constant; nothing in this class reads it.
    public static final String PREFIX = "fldu";

    // No generator is declared, so each new row needs its id set before it is persisted.
    @Id
    private String id;

    @ManyToOne
    @JoinColumn(name="field_id", referencedColumnName="id")
    private Field field;

    // A plain user id string, not an association, matched against JPAUser.id in
    // findDefaultUserIds.
    @Column(name="user_id")
    private String user;

    public FieldDefaultUser() {
        super();
    }

    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public Field getField() {
        return field;
    }
    
    public void setField(Field field) {
        this.field = field;
    }

    public String getUser() {
        return user;
    }
    
    public void setUser(String user) {
        this.user = user;
    }

}
