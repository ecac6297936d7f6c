package com.galroto.ctf.server.user.jpa;

import com.galroto.ctf.common.server.user.domain.UserLogin;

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

/**
* Represents a User Login account on the Server
*/
@Entity
@Cacheable
@Table(name = "user_login")

@NamedQueries( {
		// userSurrogateId is a plain column, not a relationship. These queries join it to
		// JPAUser.surrogateId by equality, and findByUserNameLowerCase lowers both sides.
		@NamedQuery(name = "findByUserSurrogateId2", query = "SELECT o FROM JPAUserLogin o WHERE o.userSurrogateId = :userSurrogateId"),
		@NamedQuery(name = "findByUserName", query = "SELECT o FROM JPAUserLogin o, JPAUser u WHERE o.userSurrogateId = u.surrogateId and u.username = :username"),
		@NamedQuery(name = "findByUserNameLowerCase", query = "SELECT o FROM JPAUserLogin o, JPAUser u WHERE o.userSurrogateId = u.surrogateId and LOWER(u.username) = LOWER(:username)"),
		@NamedQuery(name = "findUserLoginsByUserSurrogateIds", query = "Select o from JPAUserLogin o where o.userSurrogateId IN :userSurrogateIds"),
})
public class JPAUserLogin extends JPAObject implements UserLogin, Serializable
{
  private static final long serialVersionUID = 3514449961982244821L;

  private int mId;

  // Holds a JPAUser surrogate id. Nothing in this class enforces that the user exists.
  private int mUserSurrogateId;

  private Date mLastLogin;

  private Date mPreviousLastLogin;

  // Starts at 0 on a new instance. It is stored only when set, with no reset or increment here.
  private int mFailedLoginCount;

  /**
   * Return the User Login Id
   * 
   * @return User Login Id
   */
  @Column(name = "id")
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "userLogin_seq_gen")
  @SequenceGenerator(name = "userLogin_seq_gen", sequenceName = "user_login_key_seq", allocationSize = 77)
  public int getId()
  {
    return mId;
  }


  /**
   * Set the User Login Id
   * 
   * @param id 
   *          New User id
   */
  public void setId(int id)
  {
    this.mId = id;
  }


  /**
   * Return Surrogate User Id for the User Login
   * 
   * @return Surrogate User Id
   */
  @Column(name = "user_surrogate_id")
  @Basic
  public int getUserSurrogateId()
  {
    return mUserSurrogateId;
  }


  /**
   * Set Surrogate User Id for the User Login
   * 
   * @param userSurrogateId
   *          Surrogate User Id
   */
  public void setUserSurrogateId(int userSurrogateId)
  {
    this.mUserSurrogateId = userSurrogateId;
  }


  /**
   * Return the current or last (when logged out) login time for the given user
   * 
   * @return Current or last (when logged out) login time for the given user
   */
  @Column(name = "last_login")
  @Basic
  @Temporal(TemporalType.TIMESTAMP)
  public java.util.Date getLastLogin()
  {
    return mLastLogin;
  }


  /**
   * Set the current or last (when logged out) login time for the given user
   * 
   * @param lastLogin
   *          Login time for the given user
   */
  public void setLastLogin(java.util.Date lastLogin)
  {
    mLastLogin = lastLogin;
  }


  /**
   * Return the previous last login for the given user
   * 
   * @return The previous last login for the given user
   */
  @Column(name = "previous_last_login")
  @Basic
  @Temporal(TemporalType.TIMESTAMP)
  public java.util.Date getPreviousLastLogin()
  {
    return mPreviousLastLogin;
  }


  /**
   * Set the previous last login for the given user
   * 
   * @param previousLastLogin
   *          Previous last login for the given user
   */
  public void setPreviousLastLogin(java.util.Date previousLastLogin)
  {
    mPreviousLastLogin = previousLastLogin;
  }


  /**
   * Return the number of consecutive login failures for the given user
   * 
   * @return Number of consecutive login failures for the given user
   */
  @Column(name = "failed_login_count")
  @Basic
  public int getFailedLoginCount()
  {
    return mFailedLoginCount;
  }


  /**
   * Set the number of consecutive login failures for the given user
   * 
   * @param failedLoginCount
   *          Number of consecutive login failures for the given user
   */
  public void setFailedLoginCount(int failedLoginCount)
  {
    this.mFailedLoginCount = failedLoginCount;
  }


  // Numeric key as text, which is "0" before the first persist.
  @Override
  @Transient
  public String getJPAId()
  {
    return String.valueOf(mId);
  }

}
