-- Seed rows the code needs to start, loaded by bin/start after 01-schema.sql on every start. Each insert adds its row
-- only where it is missing, so rows the application has changed since stay as they are.
SET client_min_messages = warning;

-- The schema version SchemaVersionHelperBean requires (17.8.0.5; it compares the first three parts) and the flag it
-- reads as "t" for a completed migration.
INSERT INTO schema_version (major, minor, maintenance, build, is_complete)
SELECT 17, 8, 0, 5, TRUE
WHERE NOT EXISTS (SELECT 1 FROM schema_version);

-- The built-in users, as UserServiceImpl.start() would create them; services that start before it already run as
-- "system" (TransactionUtil) or "nobody". Ids are "user" + surrogate id, as JPAUser gives them. No password is set:
-- the admin's stays NULL, so the code's default admin password is not put in its place.
INSERT INTO sfuser (surrogate_id, id, username, password, email, full_name, is_super_user, is_restricted_user, status,
                    is_eula_accepted, is_special_user, locale, time_zone, version, date_created, date_last_modified,
                    last_password_change, created_by_id, last_modified_by_id)
SELECT u.surrogate_id, 'user' || u.surrogate_id, u.username, NULL, u.email, u.full_name, u.is_super_user,
       u.is_restricted_user, 'Active', u.is_eula_accepted, FALSE, 'en', 'UTC', 0, now(), now(), now(), 'user102',
       'user102'
FROM (VALUES (101, 'nobody', 'NoEmailShouldEverBeSentToNoBody', 'No user', FALSE, TRUE, TRUE),
             (102, 'system', 'system@localhost', 'System user', TRUE, FALSE, TRUE),
             (103, 'admin', 'admin@localhost', 'Administrator', TRUE, FALSE, FALSE),
             (104, 'guest', 'NoEmailShouldEverBeSentToGuest', 'Guest user', FALSE, TRUE, TRUE),
             (105, 'scmviewer', 'NoEmailShouldEverBeSentToSCMViewer', 'SCM viewer', FALSE, TRUE, TRUE),
             (106, 'scmadmin', 'NoEmailShouldEverBeSentToSCMAdmin', 'SCM Administrator', TRUE, FALSE, TRUE))
     AS u (surrogate_id, username, email, full_name, is_super_user, is_restricted_user, is_eula_accepted)
WHERE NOT EXISTS (SELECT 1 FROM sfuser s WHERE s.username = u.username OR s.surrogate_id = u.surrogate_id);

-- The admin's licence: the ALM licence that UserServiceImpl always gives the admin it creates.
INSERT INTO user_license (surrogate_id, user_surrogate_id, license_type)
SELECT 101, s.surrogate_id, 'ALM'
FROM sfuser s
WHERE s.username = 'admin'
  AND NOT EXISTS (SELECT 1 FROM user_license l WHERE l.user_surrogate_id = s.surrogate_id)
  AND NOT EXISTS (SELECT 1 FROM user_license l WHERE l.surrogate_id = 101);

-- The messaging templates (locale "en", the one MessagingServiceImpl looks up) that the services look up in their
-- start(): MonitoringServiceImpl, TaskServiceImpl, ScmServiceImpl, WikiServiceImpl, DocumentServiceImpl,
-- TrackerServiceImpl and DiscussionServiceImpl. Title and body are Velocity templates over the context the
-- monitoring handlers fill (project, folder, updatedItem, updatedFolder, originalProject, commit, ...).
INSERT INTO messaging_template (id, name, locale, description, title_template, body_template, can_be_hidden, version,
                                date_created, date_last_modified, created_by_id, last_modified_by_id, is_deleted)
SELECT t.id, t.name, 'en', t.description, t.title_template, t.body_template, FALSE, 0, now(), now(), 'user102',
       'user102', FALSE
FROM (VALUES
    ('tmpl101', 'item_create_notification', 'An item was created',
     '[$!project.title] Created: $!updatedItem.title',
     '$!updatedItem.title was created in $!folder.title of project $!project.title.'),
    ('tmpl102', 'item_change_notification', 'An item was changed',
     '[$!project.title] Changed: $!updatedItem.title',
     '$!updatedItem.title in $!folder.title of project $!project.title was changed.'),
    ('tmpl103', 'item_delete_notification', 'An item was deleted',
     '[$!project.title] Deleted: $!originalItem.title',
     '$!originalItem.title was deleted from $!folder.title of project $!project.title.'),
    ('tmpl104', 'item_move_notification', 'An item was moved',
     '[$!project.title] Moved: $!updatedItem.title',
     '$!updatedItem.title was moved to $!folder.title of project $!project.title.'),
    ('tmpl105', 'folder_create_notification', 'A folder was created',
     '[$!project.title] Created: $!updatedFolder.title',
     'The folder $!updatedFolder.title was created in project $!project.title.'),
    ('tmpl106', 'folder_change_notification', 'A folder was changed',
     '[$!project.title] Changed: $!updatedFolder.title',
     'The folder $!updatedFolder.title in project $!project.title was changed.'),
    ('tmpl107', 'folder_move_notification', 'A folder was moved',
     '[$!project.title] Moved: $!updatedFolder.title',
     'The folder $!updatedFolder.title was moved from $!oldParentTitle to $!newParentTitle.'),
    ('tmpl108', 'folder_delete_notification', 'A folder was deleted',
     '[$!project.title] Deleted: $!originalFolder.title',
     'The folder $!originalFolder.title was deleted from project $!project.title.'),
    ('tmpl109', 'project_delete_notification', 'A project was deleted',
     'Deleted: $!originalProject.title',
     'The project $!originalProject.title was deleted.'),
    ('tmpl110', 'association_dependency_monitoring_template', 'An association was added or removed',
     'Association: $!originTitle - $!targetTitle',
     '$!originTitle ($!originUrl) and $!targetTitle ($!targetUrl): $!relationType
$!comment'),
    ('tmpl111', 'task_monitoring_template', 'A task was changed or moved',
     '[$!project.title] Task: $!updatedItem.title',
     'The task $!updatedItem.title in $!folder.title of project $!project.title was changed.'),
    ('tmpl112', 'scm_commit_create', 'A commit was made',
     '[$!project.title] Commit $!revision',
     'Revision $!revision by $!lastModifiedBy at $!time
$!url

$!diff'),
    ('tmpl113', 'scm_commit_create_hide_monitoring_details', 'A commit was made (without details)',
     '[$!project.title] Commit $!revision',
     'Revision $!revision by $!lastModifiedBy at $!time
$!url'),
    ('tmpl114', 'scm_repository_moved', 'A repository was moved',
     '[$!project.title] Moved: $!updatedFolder.title',
     'The repository $!updatedFolder.title was moved to project $!project.title.'),
    ('tmpl115', 'wiki_page_monitoring_template', 'A wiki page was changed',
     '[$!project.title] Wiki: $!updatedItem.title',
     'The wiki page $!updatedItem.title of project $!project.title was changed.'),
    ('tmpl116', 'document_monitoring_template', 'A document was changed or moved',
     '[$!project.title] Document: $!updatedItem.title',
     'The document $!updatedItem.title in $!folder.title of project $!project.title was changed.'),
    ('tmpl117', 'document_versions_delete', 'Document versions were deleted',
     '[$!project.title] Versions deleted: $!updatedItem.title',
     'Versions of the document $!updatedItem.title in $!folder.title of project $!project.title were deleted.'),
    ('tmpl118', 'artifact_monitoring_template', 'An artifact was changed',
     '[$!project.title] $!updatedItem.title',
     'The artifact $!updatedItem.title in $!folder.title of project $!project.title was changed.'),
    ('tmpl119', 'mass_update_artifacts_monitoring_template', 'Artifacts were changed together',
     '[$!project.title] Artifacts changed in $!folder.title',
     'Artifacts in $!folder.title of project $!project.title were changed together.'),
    ('tmpl120', 'forum_change_notification', 'A forum was changed',
     '[$!project.title] Forum: $!updatedFolder.title',
     'The forum $!updatedFolder.title of project $!project.title was changed.'),
    -- the HTML parts that MessagingServiceImpl adds (as "<name>_html") to the mails of these two templates
    ('tmpl122', 'item_create_notification_html', 'An item was created (HTML part)',
     '[$!project.title] Created: $!updatedItem.title',
     '<p>$!updatedItem.title was created in $!folder.title of project $!project.title.</p>'),
    ('tmpl123', 'artifact_monitoring_template_html', 'An artifact was changed (HTML part)',
     '[$!project.title] $!updatedItem.title',
     '<p>The artifact $!updatedItem.title in $!folder.title of project $!project.title was changed.</p>'))
     AS t (id, name, description, title_template, body_template)
WHERE NOT EXISTS (SELECT 1 FROM messaging_template m WHERE m.name = t.name AND m.locale = 'en')
  AND NOT EXISTS (SELECT 1 FROM messaging_template m WHERE m.id = t.id);

-- The site's broadcast message: the "en" template BROADCAST_MESSAGE keeps the text in its description (empty: none)
-- and whether users may hide it; the JSON command setBroadcastMessage keeps the stored flag when it stores a text.
INSERT INTO messaging_template (id, name, locale, description, can_be_hidden, version, date_created, date_last_modified,
                                created_by_id, last_modified_by_id, is_deleted)
SELECT 'tmpl121', 'BROADCAST_MESSAGE', 'en', '', FALSE, 0, now(), now(), 'user102', 'user102', FALSE
WHERE NOT EXISTS (SELECT 1 FROM messaging_template m WHERE m.name = 'BROADCAST_MESSAGE' AND m.locale = 'en');

-- The object types that have no XType class but whose ids TfKeyGenerator.generateOldWay hands out: IdGenerator reads
-- the id prefix of such a type from here, and TfKeyGenerator its application.
INSERT INTO object_type (id, name, application, prefix)
SELECT t.name, t.name, t.application, t.prefix
FROM (VALUES ('ArtifactStatistic', 'Tracker', 'astat'), ('AuthorizedKeys', 'Scm', 'authk'), ('Change', 'sfmain', 'chng'),
             ('ChangePreference', 'sfmain', 'chpref'), ('CustomEventHandler', 'sfmain', 'ceh'),
             ('DatamartDrillDown', 'Datamart', 'ddwn'), ('DestinationBlacklist', 'sfmain', 'dbl'),
             ('FolderLayout', 'sfmain', 'fldl'), ('FrsStatistic', 'Frs', 'fstat'),
             ('IntegrationDataNamespace', 'sfmain', 'idns'), ('IntegrationDataValue', 'sfmain', 'idval'),
             ('ItemRank', 'sfmain', 'irank'), ('PluggableComponentSnippet', 'Pluggable', 'snip'),
             ('ProjectActivity', 'sfmain', 'pact'), ('ProjectMembership', 'sfmain', 'pmem'),
             ('SearchOrFilter', 'sfmain', 'sof'), ('SearchOrFilterField', 'sfmain', 'soff'),
             ('TaskAlertPreference', 'TaskMgr', 'talrt'), ('TaskStatistic', 'TaskMgr', 'tstat'))
     AS t (name, application, prefix)
WHERE NOT EXISTS (SELECT 1 FROM object_type o WHERE o.name = t.name);
