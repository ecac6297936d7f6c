/*
 * Opens one JPA persistence unit for the whole class over a direct PostgreSQL JDBC connection and
 * gives each test its own entity manager inside a resource-local transaction that rollBack undoes
 * after the test. Repositories are made with new, and repository() injects that entity manager by
 * reflection. Each test writes through a repository, then flushes so the SQL runs, then clears the
 * persistence context so the read-back must come from the database, and then queries through a
 * finder. repository() reads mEntityManager, so it only works between begin and rollBack.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.repository.impl.ProjectRepositoryImpl;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.ejb.report.domain.ReportRepositoryImpl;
import com.galroto.ctf.ejb.tag.domain.JPATagRepository;
import com.galroto.ctf.ejb.team.domain.JPATeamRepository;
import com.galroto.ctf.ejb.user.domain.JPAUserRepository;
import com.galroto.ctf.storedmessage.ejb.impl.StoredMessageHelperBean;
import com.galroto.ctf.storedmessage.repository.impl.StoredMessageRepositoryImpl;
import com.jalvinex.sf.server.types.GuidKey;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Round trips through the first commit's repositories against the schema that bin/start loaded into PostgreSQL: the
 * persistence unit "ctf-model" with all its mappings and named queries, on a plain JDBC connection instead of the
 * server's data source. Each test saves through a repository, finds the row again by the repository's named query,
 * and rolls back.
 */
public class PersistenceRoundTripIT {

    private static EntityManagerFactory smFactory;

    /**
     * Set in begin and closed in rollBack, so it holds a usable entity manager only while a test
     * runs.
     */
    private EntityManager mEntityManager;

    /**
     * Map entries passed to createEntityManagerFactory take precedence over the unit's declared
     * properties, which moves the unit from a container data source to a local JDBC connection.
     */
    @BeforeClass
    public static void openUnit() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
        // Put as null so these settings supply no JTA data source; the JDBC driver, URL and
        // credentials below supply the connection instead.
        settings.put("javax.persistence.jtaDataSource", null);
        settings.put("javax.persistence.jdbc.driver", "org.postgresql.Driver");
        settings.put("javax.persistence.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/"
                + System.getenv().getOrDefault("CTF_DB_NAME", "ctf"));
        settings.put("javax.persistence.jdbc.user", System.getenv().getOrDefault("CTF_DB_USER", "ctf"));
        settings.put("javax.persistence.jdbc.password", System.getenv().getOrDefault("CTF_DB_PASSWORD", "ctf"));
        // With both caches off, a find after clear() can only be answered by a real SELECT, so a
        // wrong mapping or named query cannot be hidden by a cached entity.
        settings.put("hibernate.cache.use_second_level_cache", "false");
        settings.put("hibernate.cache.use_query_cache", "false");
        smFactory = Persistence.createEntityManagerFactory("ctf-model", settings);
    }

    @AfterClass
    public static void closeUnit() {
        // Runs once after the last test and releases the factory's connections.
        smFactory.close();
    }

    /**
     * A resource-local transaction has to be active before flush(), which otherwise throws
     * TransactionRequiredException.
     */
    @Before
    public void begin() {
        mEntityManager = smFactory.createEntityManager();
        mEntityManager.getTransaction().begin();
    }

    /**
     * JUnit runs this after a failing test too, so flushed rows are always discarded; fixed values
     * such as the username "roundtrip" and the path "projects.roundtrip" are inserted afresh on
     * each run.
     */
    @After
    public void rollBack() {
        mEntityManager.getTransaction().rollback();
        mEntityManager.close();
    }

    /** A repository of the code, with this test's entity manager in place of the container's. */
    private <R> R repository(R repository) throws Exception {
        // getDeclaredField sees only fields declared by that exact class, not inherited ones, so
        // the class declaring entityManager is named here: JPARepository for its subclasses,
        // BaseRepositoryImpl for every other repository; a repository under neither fails with
        // NoSuchFieldException.
        Class<?> base = repository instanceof JPARepository ? JPARepository.class : BaseRepositoryImpl.class;
        Field field = base.getDeclaredField("entityManager");
        // Lets set() succeed whatever access modifier the field has.
        field.setAccessible(true);
        field.set(repository, mEntityManager);
        return repository;
    }

    @Test
    public void userIsSavedAndFoundByUsername() throws Exception {
        JPAUserRepository users = repository(new JPAUserRepository());
        users.create("roundtrip", "roundtrip@localhost", "Round Trip", "", "en", "UTC", false, false, false,
                "Active", Collections.singletonList("ALM"), null, "user102");
        // flush sends the INSERT now, so a column or constraint error surfaces in this test; clear
        // detaches the new entity, so the finder below returns a freshly loaded instance.
        mEntityManager.flush();
        mEntityManager.clear();
        User found = users.findUserByUsername("roundtrip");
        assertNotNull(found);
        assertEquals("roundtrip@localhost", found.getEmail());
        assertEquals("Round Trip", found.getFullName());
        // An unknown username has to give null from the finder, not an exception.
        assertNull(users.findUserByUsername("no-such-user"));
    }

    @Test
    public void tagIsSavedAndFoundByProject() throws Exception {
        JPATagRepository tags = repository(new JPATagRepository());
        Tag created = tags.create("roundtrip-tag", "a tag", "proj1001", "user102");
        mEntityManager.flush();
        mEntityManager.clear();
        // Only the first element is compared, so the new tag must be the first one the query
        // returns for proj1001.
        Iterator<Tag> found = tags.getTagForProjectId("proj1001").iterator();
        assertEquals(created.getId(), found.next().getId());
        assertEquals("roundtrip-tag", tags.getTagById(created.getId()).getName());
    }

    @Test
    public void teamIsSavedAndFoundByProject() throws Exception {
        JPATeamRepository teams = repository(new JPATeamRepository());
        // The same flush-and-clear sequence as the user test, through the team repository's own
        // finders; false is passed for the same boolean argument in both finders.
        Team created = teams.create("roundtrip-team", "a team", "proj1001", null, "user102", 102, null);
        mEntityManager.flush();
        mEntityManager.clear();
        Iterator<Team> found = teams.findTeamsForProject("proj1001", false).iterator();
        assertEquals(created.getId(), found.next().getId());
        assertEquals("roundtrip-team", teams.findTeamById(created.getId(), false).getTitle());
    }

    @Test
    public void reportIsSavedWithItsParametersAndFoundById() throws Exception {
        ReportRepositoryImpl reports = repository(new ReportRepositoryImpl());
        // The parameters are copied into a HashMap, so the repository receives a mutable map
        // rather than the immutable singleton map.
        Report created = reports.create("roundtrip-report", "a report", "ARTIFACT_STATUS", "custom", "proj1001", 102,
                "private", new HashMap<>(Collections.singletonMap("trackers", "tracker1001")));
        mEntityManager.flush();
        mEntityManager.clear();
        Report found = reports.findReportById(created.getId());
        assertEquals("roundtrip-report", found.getTitle());
        // As with users, an unknown report id has to give null.
        assertNull(reports.findReportById("no-such-report"));
    }

    @Test
    public void projectIsSavedAndFoundByPath() throws Exception {
        ProjectRepositoryImpl projects = repository(new ProjectRepositoryImpl());
        Project project = new Project();
        project.setPath("projects.roundtrip");
        project.setTitle("Round trip");
        project.setStatus("Active");
        project.setDateCreated(new Date());
        project.setCreatedBy("user102");
        // create assigns the id to this same Project object, which keeps it after clear() detaches
        // the entity.
        projects.create(project);
        mEntityManager.flush();
        mEntityManager.clear();
        // The generated id has to read as "proj" followed by digits, for example proj1002.
        assertTrue(project.getId().matches("proj\\d+"));
        assertEquals(project.getId(), projects.findByPath("projects.roundtrip").getId());
        // A project just created has no children, so the children query must answer an empty
        // collection.
        assertTrue(projects.findChildrenProjects(project.getId()).isEmpty());
    }

    @Test
    public void dataOfAMessageThatIsNotStoredIsNoSuchObject() throws Exception {
        // The bean is made with new, and its storedMessageRepository field is filled by reflection
        // with a repository that already holds this test's entity manager, as a container would
        // otherwise do.
        StoredMessageHelperBean messages = new StoredMessageHelperBean();
        Field field = StoredMessageHelperBean.class.getDeclaredField("storedMessageRepository");
        field.setAccessible(true);
        field.set(messages, repository(new StoredMessageRepositoryImpl()));
        try {
            // No message with this key has been stored in the transaction, so the call must throw
            // NoSuchObjectException carrying the key's string as its message.
            messages.getStoredMessageData(new GuidKey("stom-no-such-message"));
            fail("a message that is not stored was found");
        } catch (NoSuchObjectException expected) {
            assertEquals("stom-no-such-message", expected.getMessage());
        }
    }
}
