/*
 * Maps one row of the password_history table: a user's surrogate id, a stored password value and
 * the time it was changed, keyed by an id drawn from a database sequence. The two named queries
 * list one user's entries newest first and count them. getJPAId turns the id into the string that
 * the equals and hashCode inherited from JPAObject compare.
 */
package com.galroto.ctf.server.user.jpa;

import com.galroto.ctf.common.server.user.domain.PasswordHistory;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Cacheable
@Table(name = "password_history")
@NamedQueries({
        // Sorted on dateChanged descending, so the first result is the most recent change; entries
        // with the same timestamp come back in no defined order.
        @NamedQuery(name = "findByUserSurrogateId", query = "Select o from JPAPasswordHistory o where o.userSurrogateId = :userSurrogateId order by o.dateChanged DESC"),
        @NamedQuery(name = "countByUserSurrogateId", query = "Select COUNT(o.id) from JPAPasswordHistory o where o.userSurrogateId = :userSurrogateId"), })
public class JPAPasswordHistory extends JPAObject implements PasswordHistory, Serializable {
    private static final long serialVersionUID = 653842400713300066L;

    // Holds 0 until the provider assigns a generated id on persist.
    private int mId;

    private int mUserSurrogateId;

    private Date mDateChanged;

    private String mPassword;

    // The generator takes ids from password_history_key_seq in blocks of 77, so ids a running
    // instance reserves but never uses are skipped, and gaps in the id column are expected.
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pwdhist_seq_gen")
    @SequenceGenerator(name = "pwdhist_seq_gen", sequenceName = "password_history_key_seq", allocationSize = 77)
    public int getId() {
        return mId;
    }

    public void setId(final int pId) {
        mId = pId;
    }

    @Column(name = "user_surrogate_id")
    @Basic
    public int getUserSurrogateId() {
        return mUserSurrogateId;
    }

    public void setUserSurrogateId(final int pUserSurrogateId) {
        mUserSurrogateId = pUserSurrogateId;
    }

    @Column(name = "date_changed")
    @Basic
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateChanged() {
        return mDateChanged;
    }

    public void setDateChanged(final Date pDateChanged) {
        mDateChanged = pDateChanged;
    }

    @Column(name = "password")
    @Basic
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(final String pPassword) {
        mPassword = pPassword;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galroto.ctf.server.user.jpa.JPAObject#getJPAId()
     */
    @Override
    @Transient
    public String getJPAId() {
        // Returns "0" until an id has been assigned, and the id as text afterwards; the inherited
        // equals and hashCode are based on this value.
        return String.valueOf(mId);
    }
}
