/*
 * Maps a row of the team table to a JPA entity and carries the JPQL and native SQL queries that
 * list teams, walk the parent-child tree and build chart and summary counts from artifacts
 * assigned to teams. Teams are soft-deleted through isDeleted; many queries filter on that flag
 * and some skip the filter to include deleted teams. The string id is derived from the generated
 * surrogate id, and equality and hashing use both ids. Membership and profile-file fields are
 * transient, so callers fill them; they are never loaded from columns.
 */
package com.galroto.ctf.server.team.jpa;

import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.team.domain.TeamMembership;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Cacheable puts team rows in the shared cache when the persistence unit's cache mode allows it.
 * The folder query returns Object[] rows of id, title and parentTeamId for every team, deleted or
 * not, in the project that owns the given folder. It orders them by parentTeamId so the children
 * of one parent arrive together.
 */
@Entity
@Cacheable
@Table(name = "team")
@NamedQueries({
    // Several queries come in filtered and unfiltered forms: findTeamsForProject, findTeams and
    // findTeamById skip rows whose isDeleted is true, while findAllTeamsForProject, findAllTeams
    // and findTeamByIdIncludeDeletedTeams return those rows too. hasChild counts only live
    // children, so a team whose children are all deleted gets 0. isChildTeamByNameExists compares
    // LOWER(title) with :title as bound, so callers must pass the title already in lower case; for
    // example, "Alpha" must be bound as "alpha".
    @NamedQuery(name = "findTeamsForProject", query = "SELECT o FROM JPATeam o" +
            " WHERE o.projectId = :projectId AND o.isDeleted = false order by o.surrogateId"),
    
    
    @NamedQuery(name = "findChildTeams", query = "SELECT o FROM JPATeam o" +
            " WHERE o.projectId = :projectId AND " +
            " o.parentTeamId = :parentTeamId AND o.isDeleted = false order by o.surrogateId"),

    @NamedQuery(name = "findTeamById", query = "SELECT o FROM JPATeam o" +
            " WHERE o.isDeleted = false AND o.id = :teamId"),
    
    @NamedQuery(name = "findTeams", query = "select o FROM" +
    		" JPATeam o WHERE o.isDeleted = false order by o.surrogateId"),
    
    @NamedQuery(name = "hasChild", query = "select COUNT(o.surrogateId) FROM JPATeam o" +
    		  " WHERE o.isDeleted = false AND o.parentTeamId = :teamId"),
		
    @NamedQuery(name = "findAllTeamsForProject", query = "SELECT o FROM JPATeam o" +
            " WHERE o.projectId = :projectId order by o.surrogateId"),
    
    @NamedQuery(name = "findAllTeams", query = "select o FROM" +
    		" JPATeam o order by o.surrogateId"),
    
    @NamedQuery(name = "findTeamByIdIncludeDeletedTeams", query = "SELECT o FROM JPATeam o" +
            " WHERE o.id = :teamId"),
    
    @NamedQuery(name = "isChildTeamByNameExists", query = "SELECT COUNT(o.title) FROM JPATeam o" +
    		  " WHERE o.projectId = :projectId AND o.isDeleted = false AND o.parentTeamId = :parentTeamId" +
    		  " AND LOWER(o.title) = :title"),
    
    @NamedQuery(name = "findActiveTeamsById", query = "SELECT o FROM JPATeam o" +
    		  " WHERE o.projectId = :projectId AND o.isDeleted = false AND o.id in :teamIds"),
   
    @NamedQuery(name = "findTeamsForProjects", query = "SELECT o FROM JPATeam o" +
            " WHERE o.projectId in :projectIds AND o.isDeleted = false order by o.surrogateId"),
    
    @NamedQuery(name = "Team.findAllParentChildMappingsByFolderId",
    query = " select t.id," +
    		"         t.title," +
    		"         t.parentTeamId " +
			" from   JPATeam t," +
			"         Folder f " +
			" where  f.project.id = t.projectId " +
			"        and f.id = :folderId " +
		    " order by t.parentTeamId "
    ),
})

@NamedNativeQueries({
	
    // These native queries bind :teamSurrogateId to the numeric surrogate_id and join items
    // through the string id. They skip items whose is_deleted equals the literal '1'. The first
    // query counts artifacts per priority whose status is in the 'Open' class, in ascending
    // priority order. The second counts artifacts per status class across all classes, sorted by
    // class name in descending order. The three child-team summaries use inner joins on live
    // children of :parentTeamId, so a child team with no matching artifacts produces no row. SUM
    // skips null efforts and gives null when every value in a group is null.
    @NamedNativeQuery(
    	name = "getTeamOpenByPrioChartData",
    	query = " select count(1) as count, a.priority as priority " +
			" from artifact a inner join item i on i.id = a.id and i.is_deleted <> '1' " +
			" inner join field_value fv on fv.id = a.status_fv and fv.value_class = 'Open' " +
			" inner join team t on t.id = i.team_id and t.surrogate_id = :teamSurrogateId" +
			" group by a.priority " +
			" order by a.priority asc ",
		resultSetMapping = "openByPrioChartDataResultSet"
    ),
    
    @NamedNativeQuery(
        	name = "getTeamOpenVsCloseChartData",
        	query = " select count(1) as count, fv.value_class as statusClass " +
    			" from artifact a inner join item i on i.id = a.id and i.is_deleted <> '1' " +
    			" inner join field_value fv on fv.id = a.status_fv " +
    			" inner join team t on t.id = i.team_id and t.surrogate_id = :teamSurrogateId" +
    			" group by fv.value_class " +
    			" order by fv.value_class desc ",
    		resultSetMapping = "openVsCloseChartDataResultSet"
    ),
    
    @NamedNativeQuery(
        	name = "getChildTeamsPriorityCountSummaryData",
        	query = " select count(*) as count ," +
        			"         a.priority as priority," +
        			"         t.id as teamId " +
        			" from   artifact a inner join item i on a.id = i.id and i.is_deleted <> '1' " +
        			"                   inner join team t on t.id = i.team_id  and t.is_deleted <> '1' " +
        			"                   inner join field_value fv on fv.id = a.status_fv and " + 
        			"                                                 fv.value_class = 'Open' " +
        			" where  t.project_id = :projectId and" +
        			"         t.parent_team_id = :parentTeamId " +
        			" group by t.id, a.priority " +
        			" order by t.id ",
        		resultSetMapping = "childTeamsPriorityCountSummaryDataResultSet"	
    ),
    
    @NamedNativeQuery(
        	name = "getChildTeamsStatusClassCountSummaryData",
        	query = " select count(*) as count," +
        			"         fv.value_class as statusClass," +
        			"         t.id as teamId " +
        			" from   artifact a inner join item i on a.id = i.id and i.is_deleted <> '1' " +
        			"                   inner join team t on t.id = i.team_id and t.is_deleted <> '1' " +
        			"                   inner join field_value fv on fv.id = a.status_fv " + 
        			" where t.project_id = :projectId and" +
        			"        t.parent_team_id = :parentTeamId " +
        			" group by t.id, fv.value_class " +
        			" order by t.id ",
        	resultSetMapping = "childTeamsStatusClassCountSummaryDataResultSet"		
    ),
    
    @NamedNativeQuery(
        	name = "getChildTeamsEffortSummaryData",
        	query = " select sum(a.remaining_effort) as sumRemEffort, " +
        			"         sum(a.estimated_effort) as sumEstEffort," +
        			"         sum(a.actual_effort) as sumActEffort," +
        			"         sum(a.points) as sumPoints," +
        			"         t.id as teamId " + 
        			" from   artifact a inner join item i on a.id = i.id and i.is_deleted <> '1' " +
        			"                   inner join team t on t.id = i.team_id  and t.is_deleted <> '1' " +
        			"                   inner join field_value fv on fv.id = a.status_fv and " +
        			"                                                fv.value_class = 'Open' " +
        			" where  t.project_id = :projectId and" +
        			"         t.parent_team_id = :parentTeamId " +
        			" group by t.id " +
        			" order by t.id ",
        	resultSetMapping = "childTeamsEffortSummaryDataResultSet"
        		
    )
})
@SqlResultSetMappings( {
    // Each mapping turns a native row into an Object[] whose entries follow the listed column
    // order, for example {count, priority}. The names must match the aliases in the queries above,
    // and the JDBC driver decides the Java type of each entry.
    @SqlResultSetMapping(
    	name = "openByPrioChartDataResultSet",
    	columns = {
    		@ColumnResult(name = "count"),
    		@ColumnResult(name = "priority")
    	}
    ),
    
    @SqlResultSetMapping(
        	name = "openVsCloseChartDataResultSet",
        	columns = {
        		@ColumnResult(name = "count"),
        		@ColumnResult(name = "statusClass")
        	}
    ),
    
    @SqlResultSetMapping(
        	name = "childTeamsPriorityCountSummaryDataResultSet",
        	columns = {
        		@ColumnResult(name = "count"),
        		@ColumnResult(name = "priority"),
        		@ColumnResult(name = "teamId")
        	}
    ),
    
    @SqlResultSetMapping(
        	name = "childTeamsStatusClassCountSummaryDataResultSet",
        	columns = {
        		@ColumnResult(name = "count"),
        		@ColumnResult(name = "statusClass"),
        		@ColumnResult(name = "teamId")
        	}
    ),
    
    @SqlResultSetMapping(
        	name = "childTeamsEffortSummaryDataResultSet",
        	columns = {
        		@ColumnResult(name = "sumRemEffort" ),
        		@ColumnResult(name = "sumEstEffort"),
        		@ColumnResult(name = "sumActEffort"),
        		@ColumnResult(name = "sumPoints"),
        		@ColumnResult(name = "teamId")
        	}
    )
})

public class JPATeam extends JPAObject implements Team, Serializable {

    private static final long serialVersionUID = -2372756407559109085L;

    private int surrogateId;
    private String id;
    private String title;
    private String description;
    private String parentTeamId;
    private String projectId;
    private String profileFileId;
    // Held as an int, so an owner that was never set is 0 in memory.
    private int teamOwnerSurrogateId;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    
    // Soft-delete flag: the row stays in the table, and the filtered queries above hide it.
    private boolean isDeleted;

    // Starts as an empty list, so getTeamMembers returns an empty Iterable rather than null for a
    // team whose members were never set.
    private Iterable<JPATeamMembership>  teamMembers =  new ArrayList<JPATeamMembership>();
    
    // Profile picture details are not mapped to columns, because their getters are @Transient.
    // They hold only what a caller sets on this instance and are gone after a reload.
    String profilePictureLink;
    String profileRawFileKey;
    long profileFileSize;
    String profileMimeType;
    
    // Because access is through properties, the provider assigns the key from team_key_seq, in
    // blocks of 77 per sequence call, by calling setSurrogateId below.
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "team_seq_gen")
    @SequenceGenerator(name = "team_seq_gen", sequenceName = "team_key_seq", allocationSize = 77)
    public int getSurrogateId() {
        return this.surrogateId;
    }

    // Also derives the string id: for example, 42 gives "team42". The provider calls this setter
    // both when it assigns the generated key and when it loads a row, so the stored id column is
    // replaced by the derived value unless setId runs afterwards. The order of those two calls is
    // up to the provider.
    public void setSurrogateId(final int surrogateId) {
        this.surrogateId = surrogateId;
        this.setId("team"+Integer.toString(surrogateId));
    }

    @Basic
    @Column(name = "id")
    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Column(name = "name")
    @Basic
    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    @Column(name = "description")
    @Basic
    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    // Holds the parent's string id, which the child-team queries match against :parentTeamId and
    // hasChild matches against :teamId.
    @Column(name = "parent_team_id")
    @Basic
    public String getParentTeamId() {
        return this.parentTeamId;
    }

    public void setParentTeamId(final String parentTeamId) {
        this.parentTeamId = parentTeamId;
    }

    @Column(name = "project_id")
    @Basic
    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    @Column(name = "profile_file_id")
    @Basic
    public String getProfileFileId() {
        return this.profileFileId;
    }

    public void setProfileFileId(final String profileFileId) {
        this.profileFileId = profileFileId;
    }
    
    @Column(name = "team_owner_surrogate_id")
    @Basic
    public int getTeamOwnerSurrogateId() {
        return this.teamOwnerSurrogateId;
    }

    public void setTeamOwnerSurrogateId(final int teamOwnerSurrogateId) {
        this.teamOwnerSurrogateId = teamOwnerSurrogateId;
    }

    // @Version turns on optimistic locking: the provider raises this number on every update and
    // rejects an update whose version no longer matches the row's.
    @Column(name = "version")
    @Basic
    @Version
    public int getVersion() {
        return this.version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    // Stored with both date and time. Nothing in this class fills these audit fields, so callers
    // must set them.
    @Column(name = "date_created")
    @Basic
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(final Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Column(name = "created_by_id")
    @Basic
    public String getCreatedById() {
        return this.createdById;
    }

    public void setCreatedById(final String createdById) {
        this.createdById = createdById;
    }

    @Column(name = "date_last_modified")
    @Basic
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateLastModified() {
        return this.dateLastModified;
    }

    public void setDateLastModified(final Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Column(name = "last_modified_by_id")
    @Basic
    public String getLastModifiedById() {
        return this.lastModifiedById;
    }

    public void setLastModifiedById(final String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }
    

    @Column(name = "is_deleted")
    @Basic
    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public void setIsDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    @Transient
    public Iterable<? extends TeamMembership> getTeamMembers() {
         return this.teamMembers;
    }
    
    // Stores the given Iterable through an unchecked cast. Its elements must be JPATeamMembership,
    // because the cast checks nothing and a different type only fails when an element is used as
    // one.
    public void setTeamMembers(Iterable<? extends TeamMembership> teamMemberships) {
    	this.teamMembers = (Iterable<JPATeamMembership>) teamMemberships;
    }
    
    // Transient. Returns the string id, not the surrogate id, so the result is null until
    // setSurrogateId or setId gives id a value.
    @Override
    @Transient
    public String getJPAId() {
        return this.id;
    }

    public void setProfilePictureLink(final String profilePictureLink) {
        this.profilePictureLink = profilePictureLink;
    }

    @Transient
    public String getProfilePictureLink() {
        return this.profilePictureLink;
    }

    public void setProfileRawFileKey(final String profileRawFileKey) {
        this.profileRawFileKey = profileRawFileKey;
    }

    @Transient
    public String getProfileRawFileKey() {
        return this.profileRawFileKey;
    }
    
    public void setProfileMimeType(final String mimeType) {
        this.profileMimeType = mimeType;
    }

    @Transient
    public String getProfileMimeType() {
        return this.profileMimeType;
    }
    
    public void setProfileFileSize(final long profileFileSize) {
        this.profileFileSize = profileFileSize;
    }

    @Transient
    public long getProfileFileSize() {
        return this.profileFileSize;
    }
    
    

    // Two teams are equal when both the string id and the surrogate id match. Two unsaved teams,
    // each with a null id and surrogate 0, are therefore equal.
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof JPATeam) {
            final JPATeam other = (JPATeam) obj;
            return Objects.equals(this.getJPAId(), other.getJPAId()) && Objects.equals(this.getSurrogateId(), other.getSurrogateId());
        } else {
            return false;
        }
    }

    // Hashes the same two values that equals compares. Because setSurrogateId also rewrites id,
    // both inputs change when the key is generated, so a new team's hash code differs before and
    // after it is persisted.
    @Override
    public int hashCode() {
        return Objects.hash(this.getJPAId(), this.getSurrogateId());
    }
}
