/*
 * Maps one license row in user_license to an entity that belongs to one JPAUser, with its own
 * sequence-generated key. Its equality depends only on the license type, so a user's license set
 * keeps at most one entry per type. A named query counts licenses per type across active, ordinary
 * users.
 */
package com.galroto.ctf.server.user.jpa;

import com.galroto.ctf.common.server.user.domain.UserLicense;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Cacheable
@Table(name = "user_license")
@NamedQueries(value = { @NamedQuery(name = "findUserLicenseCount", query = "SELECT o.licenseType, count(o.surrogateId)" 
	+ " FROM JPAUserLicense o, JPAUser o1"
	+ " WHERE o.user = o1 and o1.status != 'Removed'"
	+ "and o1.username not in ('scmadmin', 'scmviewer', 'nobody', 'guest', 'system')" 
	+ "group by o.licenseType")} )
public class JPAUserLicense extends JPAObject implements UserLicense, Serializable {

	
	private static final long serialVersionUID = 1L;
	private int surrogateId;
	private String licenseType;
	private JPAUser user;

	public JPAUserLicense() {
		super();
	}
	
	// Sets only the type. setUser must still be called before saving, or the row gets no user
	// link.
	public JPAUserLicense(String license) {
		this.licenseType = license;
	}
	
	@ManyToOne
	@JoinColumn(name="user_surrogate_id", referencedColumnName="surrogate_id")
	public JPAUser getUser() {
	        return user;
	    }

	public void setUser(JPAUser jpaUser) {
	        this.user = jpaUser;
	    }

	@Column(name = "surrogate_id")
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "user_license_seq")
	@SequenceGenerator(name = "user_license_seq", sequenceName = "user_license_seq", allocationSize = 77)
	public int getSurrogateId() {
		return surrogateId;
	}

	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
	}
	
	// Returns "0" until the sequence has assigned a key.
	@Override
	@Transient
	public String getJPAId() {
	    return String.valueOf(surrogateId);
	  }
	
	@Column(name = "license_type")
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	// Compares only licenseType, and two null types count as equal. Key and owning user are
	// ignored, so equal types from different users are equal objects. hashCode below hashes the
	// same value to keep the two consistent.
	@Override
	public boolean equals(Object obj) {
		if (obj==this)
			return true;
		if (obj == null || obj.getClass()!=this.getClass())
			return false;
		else {
			if (obj instanceof JPAUserLicense) {
				JPAUserLicense other = (JPAUserLicense) obj;
				return Objects.equals(this.getLicenseType(), other.getLicenseType());
			}
				
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.getLicenseType());
	}
	

}
