-- Schema of the main database (PostgreSQL), loaded by bin/start on every start: every statement is idempotent.
-- One table per JPA entity (names from @Table/@Column/@JoinColumn/@JoinTable/@CollectionTable, else the names as
-- written), joined with the tables and columns that the query generator's fields classes
-- (com.jalvinex.sf.server.fields) and the code's native SQL name. Columns are added with ADD COLUMN IF NOT EXISTS, so a
-- database made by an earlier version of this file gains the new ones. Each table's comment names its sources.
SET client_min_messages = warning;

-- Sequences: INCREMENT BY the allocationSize of the @SequenceGenerator (1 for the StringSequenceGenerator
-- ones); numbers start at 1001, above the ids of the seed rows in 02-seed.sql.
CREATE SEQUENCE IF NOT EXISTS app_configuration_key_seq INCREMENT BY 1 START WITH 1001; -- AppConfiguration.surrogateId
CREATE SEQUENCE IF NOT EXISTS appl_attr_seq INCREMENT BY 1 START WITH 1001; -- JPAApplicationAttribute.surrogateId
CREATE SEQUENCE IF NOT EXISTS appl_comp_seq INCREMENT BY 1 START WITH 1001; -- JPAApplicationComponent.surrogateId
CREATE SEQUENCE IF NOT EXISTS appl_key_seq INCREMENT BY 1 START WITH 1001; -- JPAApplication.surrogateId
CREATE SEQUENCE IF NOT EXISTS appl_pkg_attr_seq INCREMENT BY 1 START WITH 1001; -- JPAApplPackageAttribute.surrogateId
CREATE SEQUENCE IF NOT EXISTS appl_pkg_comp_seq INCREMENT BY 1 START WITH 1001; -- JPAApplPackageComponent.surrogateId
CREATE SEQUENCE IF NOT EXISTS appl_pkg_key_seq INCREMENT BY 1 START WITH 1001; -- JPAApplPackage.surrogateId
CREATE SEQUENCE IF NOT EXISTS appl_status_key_seq INCREMENT BY 1 START WITH 1001; -- JPAApplicationStatus.surrogateId
CREATE SEQUENCE IF NOT EXISTS artifact_history_key_seq INCREMENT BY 1 START WITH 1001; -- ArtifactHistory.id
CREATE SEQUENCE IF NOT EXISTS attachment_key_seq INCREMENT BY 1 START WITH 1001; -- Attachment.id
CREATE SEQUENCE IF NOT EXISTS authorized_keys_key_seq INCREMENT BY 1 START WITH 1001; -- AuthorizedKeys.id
CREATE SEQUENCE IF NOT EXISTS category_key_seq INCREMENT BY 1 START WITH 1001; -- Category.id
CREATE SEQUENCE IF NOT EXISTS category_link_key_seq INCREMENT BY 1 START WITH 1001; -- CategoryLink.id
CREATE SEQUENCE IF NOT EXISTS change_trx_key_seq INCREMENT BY 1 START WITH 1001; -- ChangeTransaction.id
CREATE SEQUENCE IF NOT EXISTS datamart_metric_key_seq INCREMENT BY 1 START WITH 1001; -- DatamartMetric.id
CREATE SEQUENCE IF NOT EXISTS datamart_report_key_seq INCREMENT BY 1 START WITH 1001; -- DatamartReport.id
CREATE SEQUENCE IF NOT EXISTS discussion_mime_part_key_seq INCREMENT BY 1 START WITH 1001; -- MimePart.id
CREATE SEQUENCE IF NOT EXISTS discussion_moderator_key_seq INCREMENT BY 1 START WITH 1001; -- Moderator.id
CREATE SEQUENCE IF NOT EXISTS discussion_post_key_seq INCREMENT BY 1 START WITH 1001; -- Post.id
CREATE SEQUENCE IF NOT EXISTS discussion_topic_key_seq INCREMENT BY 1 START WITH 1001; -- Topic.id
CREATE SEQUENCE IF NOT EXISTS discussion_trusted_user_seq INCREMENT BY 1 START WITH 1001; -- TrustedUser.id
CREATE SEQUENCE IF NOT EXISTS document_folder_key_seq INCREMENT BY 1 START WITH 1001; -- DocumentFolder.id
CREATE SEQUENCE IF NOT EXISTS document_key_seq INCREMENT BY 1 START WITH 1001; -- Document.id
CREATE SEQUENCE IF NOT EXISTS document_review_key_seq INCREMENT BY 1 START WITH 1001; -- DocumentReview.id
CREATE SEQUENCE IF NOT EXISTS document_statistic_key_seq INCREMENT BY 1 START WITH 1001; -- DocumentStatistic.id
CREATE SEQUENCE IF NOT EXISTS document_version_key_seq INCREMENT BY 1 START WITH 1001; -- DocumentVersion.id
CREATE SEQUENCE IF NOT EXISTS envr_key_seq INCREMENT BY 1 START WITH 1001; -- JPAEnvironment.surrogateId
CREATE SEQUENCE IF NOT EXISTS envr_type_key_seq INCREMENT BY 1 START WITH 1001; -- JPAEnvironmentType.surrogateId
CREATE SEQUENCE IF NOT EXISTS external_system_key_seq INCREMENT BY 1 START WITH 1001; -- ExternalSystem.id
CREATE SEQUENCE IF NOT EXISTS external_system_parameter_seq INCREMENT BY 1 START WITH 1001; -- ExternalSystemParameter.id
CREATE SEQUENCE IF NOT EXISTS field_key_seq INCREMENT BY 1 START WITH 1001; -- Field.id
CREATE SEQUENCE IF NOT EXISTS field_role_filter_key_seq INCREMENT BY 77 START WITH 1001; -- FieldRoleFilter.surrogateId
CREATE SEQUENCE IF NOT EXISTS folder_preference_key_seq INCREMENT BY 1 START WITH 1001; -- FolderPreference.id
CREATE SEQUENCE IF NOT EXISTS groupmembership_key_seq INCREMENT BY 1 START WITH 1001; -- GroupMembership.id
CREATE SEQUENCE IF NOT EXISTS ia_category_key_seq INCREMENT BY 1 START WITH 1001; -- IntegratedAppCategory.id
CREATE SEQUENCE IF NOT EXISTS ia_config_param_key_seq INCREMENT BY 1 START WITH 1001; -- IAConfigParam.id
CREATE SEQUENCE IF NOT EXISTS ia_config_param_option_key_seq INCREMENT BY 1 START WITH 1001; -- IAConfigParamOption.id
CREATE SEQUENCE IF NOT EXISTS ia_permission_key_seq INCREMENT BY 1 START WITH 1001; -- IAPermission.id
CREATE SEQUENCE IF NOT EXISTS ia_project_association_key_seq INCREMENT BY 1 START WITH 1001; -- IAProjectAssociation.id
CREATE SEQUENCE IF NOT EXISTS kanban_config_backlog_key_seq INCREMENT BY 1 START WITH 1001; -- JPAKanbanboardBacklogConfig.surrogateId
CREATE SEQUENCE IF NOT EXISTS kanban_config_key_seq INCREMENT BY 1 START WITH 1001; -- JPAKanbanboardConfig.surrogateId
CREATE SEQUENCE IF NOT EXISTS kanban_status_config_key_seq INCREMENT BY 1 START WITH 1001; -- JPAKanbanboardStatusConfig.surrogateId
CREATE SEQUENCE IF NOT EXISTS kanban_status_mapping_key_seq INCREMENT BY 1 START WITH 1001; -- JPAKanbanboardStatusMapping.surrogateId
CREATE SEQUENCE IF NOT EXISTS messaging_template_key_seq INCREMENT BY 1 START WITH 1001; -- MessagingTemplate.id
CREATE SEQUENCE IF NOT EXISTS monitoring_template_link_key_seq INCREMENT BY 1 START WITH 1001; -- MonitoringTemplateLink.id
CREATE SEQUENCE IF NOT EXISTS oauth_client_key_seq INCREMENT BY 1 START WITH 1001; -- JPAOAuthClient.surrogateId
CREATE SEQUENCE IF NOT EXISTS oauth_grant_key_seq INCREMENT BY 1 START WITH 1001; -- JPAOAuthGrantType.surrogateId
CREATE SEQUENCE IF NOT EXISTS oauth_idp_key_seq INCREMENT BY 1 START WITH 1001; -- JPAOAuthIDP.surrogateId
CREATE SEQUENCE IF NOT EXISTS oauth_service_key_seq INCREMENT BY 1 START WITH 1001; -- JPAOAuthService.surrogateId
CREATE SEQUENCE IF NOT EXISTS oidc_auth_code_key_seq INCREMENT BY 1 START WITH 1001; -- JPAOidcAuthCode.surrogateId
CREATE SEQUENCE IF NOT EXISTS page_component_key_seq INCREMENT BY 1 START WITH 1001; -- PageComponent.id
CREATE SEQUENCE IF NOT EXISTS page_key_seq INCREMENT BY 1 START WITH 1001; -- Page.id
CREATE SEQUENCE IF NOT EXISTS password_history_key_seq INCREMENT BY 77 START WITH 1001; -- JPAPasswordHistory.id
CREATE SEQUENCE IF NOT EXISTS projectmembershiprequest_key_seq INCREMENT BY 1 START WITH 1001; -- ProjectMembershipRequest.id
CREATE SEQUENCE IF NOT EXISTS recent_access_key_seq INCREMENT BY 1 START WITH 1001; -- RecentAccess.id
CREATE SEQUENCE IF NOT EXISTS relationship_key_seq INCREMENT BY 1 START WITH 1001; -- Relationship.id
CREATE SEQUENCE IF NOT EXISTS replica_command_exec_key_seq INCREMENT BY 1 START WITH 1001; -- ReplicaCommandExecution.id
CREATE SEQUENCE IF NOT EXISTS replica_command_param_key_seq INCREMENT BY 1 START WITH 1001; -- ReplicaCommandParameter.id
CREATE SEQUENCE IF NOT EXISTS report_category_key_seq INCREMENT BY 1 START WITH 1001; -- JPAReportCategory.surrogateId
CREATE SEQUENCE IF NOT EXISTS report_key_seq INCREMENT BY 1 START WITH 1001; -- JPAReport.surrogateId
CREATE SEQUENCE IF NOT EXISTS report_parameter_key_seq INCREMENT BY 77 START WITH 1001; -- JPAReportParameter.surrogateId
CREATE SEQUENCE IF NOT EXISTS report_store_key_seq INCREMENT BY 1 START WITH 1001; -- JPAReportStore.surrogateId
CREATE SEQUENCE IF NOT EXISTS report_type_key_seq INCREMENT BY 1 START WITH 1001; -- JPAReportType.surrogateId
CREATE SEQUENCE IF NOT EXISTS report_type_meta_key_seq INCREMENT BY 1 START WITH 1001; -- JPAReportTypeMetaData.surrogateId
CREATE SEQUENCE IF NOT EXISTS request_key_seq INCREMENT BY 1 START WITH 1001; -- Request.id
CREATE SEQUENCE IF NOT EXISTS role_key_seq INCREMENT BY 1 START WITH 1001; -- Role.id
CREATE SEQUENCE IF NOT EXISTS scm_commit_key_seq INCREMENT BY 1 START WITH 1001; -- Commit.id
CREATE SEQUENCE IF NOT EXISTS scm_file_key_seq INCREMENT BY 1 START WITH 1001; -- ScmFile.id
CREATE SEQUENCE IF NOT EXISTS scm_replica_key_seq INCREMENT BY 1 START WITH 1001; -- ReplicaServer.id
CREATE SEQUENCE IF NOT EXISTS scm_replica_repository_key_seq INCREMENT BY 1 START WITH 1001; -- ReplicaRepository.id
CREATE SEQUENCE IF NOT EXISTS scm_repository_key_seq INCREMENT BY 1 START WITH 1001; -- Repository.id
CREATE SEQUENCE IF NOT EXISTS sfgroup_key_seq INCREMENT BY 1 START WITH 1001; -- Group.id
CREATE SEQUENCE IF NOT EXISTS sfuser_key_seq INCREMENT BY 77 START WITH 1001; -- JPAUser.surrogateId
CREATE SEQUENCE IF NOT EXISTS stored_file_key_seq INCREMENT BY 1 START WITH 1001; -- StoredFile.id
CREATE SEQUENCE IF NOT EXISTS tag_artifact_mapping_seq INCREMENT BY 77 START WITH 1001; -- JPATagArtifactMapping.surrogateId
CREATE SEQUENCE IF NOT EXISTS tag_document_mapping_seq INCREMENT BY 77 START WITH 1001; -- JPATagDocumentMapping.surrogateId
CREATE SEQUENCE IF NOT EXISTS tag_key_seq INCREMENT BY 1 START WITH 1001; -- JPATag.surrogateId
CREATE SEQUENCE IF NOT EXISTS taskboard_backlog_key_seq INCREMENT BY 77 START WITH 1001; -- JPATaskboardBacklogPreference.surrogateId
CREATE SEQUENCE IF NOT EXISTS taskboard_preference_key_seq INCREMENT BY 77 START WITH 1001; -- JPATaskboardPreference.surrogateId
CREATE SEQUENCE IF NOT EXISTS taskboard_status_key_seq INCREMENT BY 77 START WITH 1001; -- JPATaskboardStatusPreference.surrogateId
CREATE SEQUENCE IF NOT EXISTS team_artf_view_pref_key_seq INCREMENT BY 77 START WITH 1001; -- JPATeamArtifactsViewPreference.surrogateId
CREATE SEQUENCE IF NOT EXISTS team_key_seq INCREMENT BY 77 START WITH 1077; -- JPATeam.surrogateId (pooled by 77: the first id is 1001, the four digits of the REST paths)
CREATE SEQUENCE IF NOT EXISTS team_membership_key_seq INCREMENT BY 77 START WITH 1001; -- JPATeamMembership.surrogateId
CREATE SEQUENCE IF NOT EXISTS tracker_unit_key_seq INCREMENT BY 1 START WITH 1001; -- TrackerUnit.id
CREATE SEQUENCE IF NOT EXISTS user_license_seq INCREMENT BY 77 START WITH 1001; -- JPAUserLicense.surrogateId
CREATE SEQUENCE IF NOT EXISTS user_login_key_seq INCREMENT BY 77 START WITH 1001; -- JPAUserLogin.id
CREATE SEQUENCE IF NOT EXISTS user_vault_key_seq INCREMENT BY 1 START WITH 1001; -- JPAUserVault.surrogateId
CREATE SEQUENCE IF NOT EXISTS wiki_page_key_seq INCREMENT BY 1 START WITH 1001; -- WikiPage.id
CREATE SEQUENCE IF NOT EXISTS wiki_page_reference_key_seq INCREMENT BY 1 START WITH 1001; -- WikiPageReference.id
CREATE SEQUENCE IF NOT EXISTS wiki_page_version_key_seq INCREMENT BY 1 START WITH 1001; -- WikiPageVersion.id

-- entity AncestorProject; fields AncestorProjectFields
CREATE TABLE IF NOT EXISTS ancestor_project (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ancestor_project
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS ancestor_project_id varchar(255),
    ADD COLUMN IF NOT EXISTS parent_type varchar(255);

-- entity AppConfiguration
CREATE TABLE IF NOT EXISTS app_configuration (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE app_configuration
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS application varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255);

-- entity JPAApplPackage
CREATE TABLE IF NOT EXISTS appl_package (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE appl_package
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS application_id varchar(255),
    ADD COLUMN IF NOT EXISTS environment_id varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS release_folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_locked boolean NOT NULL;

-- entity JPAApplPackageAttribute
CREATE TABLE IF NOT EXISTS appl_package_attribute (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE appl_package_attribute
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS attr_type_id varchar(255),
    ADD COLUMN IF NOT EXISTS attr_value varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS appl_package_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL;

-- entity JPAApplPackageComponent
CREATE TABLE IF NOT EXISTS appl_package_component (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE appl_package_component
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS appl_package_id varchar(255),
    ADD COLUMN IF NOT EXISTS package_data varchar(255),
    ADD COLUMN IF NOT EXISTS appl_comp_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL;

-- entity JPAApplication
CREATE TABLE IF NOT EXISTS application (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE application
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS folder_type varchar(255),
    ADD COLUMN IF NOT EXISTS folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS icon varchar(255),
    ADD COLUMN IF NOT EXISTS source_key varchar(255),
    ADD COLUMN IF NOT EXISTS orch_id varchar(255);

-- entity JPAApplicationAttribute
CREATE TABLE IF NOT EXISTS application_attribute (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE application_attribute
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS application_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity JPAApplicationComponent
CREATE TABLE IF NOT EXISTS application_component (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE application_component
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS application_id varchar(255),
    ADD COLUMN IF NOT EXISTS component_name varchar(255),
    ADD COLUMN IF NOT EXISTS component_source varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity JPAApplicationStatus
CREATE TABLE IF NOT EXISTS application_status (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE application_status
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity Artifact; fields ArtifactFields
CREATE TABLE IF NOT EXISTS artifact (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE artifact
    ADD COLUMN IF NOT EXISTS description text,
    ADD COLUMN IF NOT EXISTS priority integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_effort integer NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_effort integer NOT NULL,
    ADD COLUMN IF NOT EXISTS remaining_effort integer NOT NULL,
    ADD COLUMN IF NOT EXISTS points integer NOT NULL,
    ADD COLUMN IF NOT EXISTS autosumming boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS autosumming_points boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS close_date timestamp,
    ADD COLUMN IF NOT EXISTS rank bigint NOT NULL,
    ADD COLUMN IF NOT EXISTS status_fv varchar(255),
    ADD COLUMN IF NOT EXISTS category_fv varchar(255),
    ADD COLUMN IF NOT EXISTS customer_fv varchar(255),
    ADD COLUMN IF NOT EXISTS group_fv varchar(255),
    ADD COLUMN IF NOT EXISTS text0 varchar(255),
    ADD COLUMN IF NOT EXISTS text1 varchar(255),
    ADD COLUMN IF NOT EXISTS text2 varchar(255),
    ADD COLUMN IF NOT EXISTS text3 varchar(255),
    ADD COLUMN IF NOT EXISTS text4 varchar(255),
    ADD COLUMN IF NOT EXISTS text5 varchar(255),
    ADD COLUMN IF NOT EXISTS text6 varchar(255),
    ADD COLUMN IF NOT EXISTS text7 varchar(255),
    ADD COLUMN IF NOT EXISTS text8 varchar(255),
    ADD COLUMN IF NOT EXISTS text9 varchar(255),
    ADD COLUMN IF NOT EXISTS text10 varchar(255),
    ADD COLUMN IF NOT EXISTS text11 varchar(255),
    ADD COLUMN IF NOT EXISTS text12 varchar(255),
    ADD COLUMN IF NOT EXISTS text13 varchar(255),
    ADD COLUMN IF NOT EXISTS text14 varchar(255),
    ADD COLUMN IF NOT EXISTS text15 varchar(255),
    ADD COLUMN IF NOT EXISTS text16 varchar(255),
    ADD COLUMN IF NOT EXISTS text17 varchar(255),
    ADD COLUMN IF NOT EXISTS text18 varchar(255),
    ADD COLUMN IF NOT EXISTS text19 varchar(255),
    ADD COLUMN IF NOT EXISTS text20 varchar(255),
    ADD COLUMN IF NOT EXISTS text21 varchar(255),
    ADD COLUMN IF NOT EXISTS text22 varchar(255),
    ADD COLUMN IF NOT EXISTS text23 varchar(255),
    ADD COLUMN IF NOT EXISTS text24 varchar(255),
    ADD COLUMN IF NOT EXISTS text25 varchar(255),
    ADD COLUMN IF NOT EXISTS text26 varchar(255),
    ADD COLUMN IF NOT EXISTS text27 varchar(255),
    ADD COLUMN IF NOT EXISTS text28 varchar(255),
    ADD COLUMN IF NOT EXISTS text29 varchar(255),
    ADD COLUMN IF NOT EXISTS fv0 varchar(255),
    ADD COLUMN IF NOT EXISTS fv1 varchar(255),
    ADD COLUMN IF NOT EXISTS fv2 varchar(255),
    ADD COLUMN IF NOT EXISTS fv3 varchar(255),
    ADD COLUMN IF NOT EXISTS fv4 varchar(255),
    ADD COLUMN IF NOT EXISTS fv5 varchar(255),
    ADD COLUMN IF NOT EXISTS fv6 varchar(255),
    ADD COLUMN IF NOT EXISTS fv7 varchar(255),
    ADD COLUMN IF NOT EXISTS fv8 varchar(255),
    ADD COLUMN IF NOT EXISTS fv9 varchar(255),
    ADD COLUMN IF NOT EXISTS fv10 varchar(255),
    ADD COLUMN IF NOT EXISTS fv11 varchar(255),
    ADD COLUMN IF NOT EXISTS fv12 varchar(255),
    ADD COLUMN IF NOT EXISTS fv13 varchar(255),
    ADD COLUMN IF NOT EXISTS fv14 varchar(255),
    ADD COLUMN IF NOT EXISTS fv15 varchar(255),
    ADD COLUMN IF NOT EXISTS fv16 varchar(255),
    ADD COLUMN IF NOT EXISTS fv17 varchar(255),
    ADD COLUMN IF NOT EXISTS fv18 varchar(255),
    ADD COLUMN IF NOT EXISTS fv19 varchar(255),
    ADD COLUMN IF NOT EXISTS fv20 varchar(255),
    ADD COLUMN IF NOT EXISTS fv21 varchar(255),
    ADD COLUMN IF NOT EXISTS fv22 varchar(255),
    ADD COLUMN IF NOT EXISTS fv23 varchar(255),
    ADD COLUMN IF NOT EXISTS fv24 varchar(255),
    ADD COLUMN IF NOT EXISTS fv25 varchar(255),
    ADD COLUMN IF NOT EXISTS fv26 varchar(255),
    ADD COLUMN IF NOT EXISTS fv27 varchar(255),
    ADD COLUMN IF NOT EXISTS fv28 varchar(255),
    ADD COLUMN IF NOT EXISTS fv29 varchar(255),
    ADD COLUMN IF NOT EXISTS d0 timestamp,
    ADD COLUMN IF NOT EXISTS d1 timestamp,
    ADD COLUMN IF NOT EXISTS d2 timestamp,
    ADD COLUMN IF NOT EXISTS d3 timestamp,
    ADD COLUMN IF NOT EXISTS d4 timestamp,
    ADD COLUMN IF NOT EXISTS d5 timestamp,
    ADD COLUMN IF NOT EXISTS d6 timestamp,
    ADD COLUMN IF NOT EXISTS d7 timestamp,
    ADD COLUMN IF NOT EXISTS d8 timestamp,
    ADD COLUMN IF NOT EXISTS d9 timestamp,
    ADD COLUMN IF NOT EXISTS d10 timestamp,
    ADD COLUMN IF NOT EXISTS d11 timestamp,
    ADD COLUMN IF NOT EXISTS d12 timestamp,
    ADD COLUMN IF NOT EXISTS d13 timestamp,
    ADD COLUMN IF NOT EXISTS d14 timestamp,
    ADD COLUMN IF NOT EXISTS d15 timestamp,
    ADD COLUMN IF NOT EXISTS d16 timestamp,
    ADD COLUMN IF NOT EXISTS d17 timestamp,
    ADD COLUMN IF NOT EXISTS d18 timestamp,
    ADD COLUMN IF NOT EXISTS d19 timestamp,
    ADD COLUMN IF NOT EXISTS d20 timestamp,
    ADD COLUMN IF NOT EXISTS d21 timestamp,
    ADD COLUMN IF NOT EXISTS d22 timestamp,
    ADD COLUMN IF NOT EXISTS d23 timestamp,
    ADD COLUMN IF NOT EXISTS d24 timestamp,
    ADD COLUMN IF NOT EXISTS d25 timestamp,
    ADD COLUMN IF NOT EXISTS d26 timestamp,
    ADD COLUMN IF NOT EXISTS d27 timestamp,
    ADD COLUMN IF NOT EXISTS d28 timestamp,
    ADD COLUMN IF NOT EXISTS d29 timestamp;

-- entity ArtifactHistory
CREATE TABLE IF NOT EXISTS artifact_history (id integer NOT NULL, PRIMARY KEY (id));
ALTER TABLE artifact_history
    ADD COLUMN IF NOT EXISTS artifact_id varchar(255),
    ADD COLUMN IF NOT EXISTS operation varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS tracker_id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS planning_folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS team_id varchar(255),
    ADD COLUMN IF NOT EXISTS status_id varchar(255),
    ADD COLUMN IF NOT EXISTS category_id varchar(255),
    ADD COLUMN IF NOT EXISTS group_id varchar(255),
    ADD COLUMN IF NOT EXISTS customer_id varchar(255),
    ADD COLUMN IF NOT EXISTS priority integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_effort integer NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_effort integer NOT NULL,
    ADD COLUMN IF NOT EXISTS remaining_effort integer NOT NULL,
    ADD COLUMN IF NOT EXISTS points integer NOT NULL,
    ADD COLUMN IF NOT EXISTS autosumming boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS autosumming_points boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS reported_in_release_id varchar(255),
    ADD COLUMN IF NOT EXISTS fixed_in_release_id varchar(255),
    ADD COLUMN IF NOT EXISTS assigned_to_id varchar(255),
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_modified timestamp,
    ADD COLUMN IF NOT EXISTS flex_fields bytea;

-- entity ArtifactMultiselect; fields ArtifactMultiselectFields
CREATE TABLE IF NOT EXISTS artifact_multiselect (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE artifact_multiselect
    ADD COLUMN IF NOT EXISTS artifact_id varchar(255),
    ADD COLUMN IF NOT EXISTS value_id varchar(255),
    ADD COLUMN IF NOT EXISTS value_type varchar(255),
    ADD COLUMN IF NOT EXISTS user_field_id varchar(255);

-- entity ArtifactStatistic; fields ArtifactStatisticFields
CREATE TABLE IF NOT EXISTS artifact_statistic (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE artifact_statistic
    ADD COLUMN IF NOT EXISTS closed integer NOT NULL,
    ADD COLUMN IF NOT EXISTS context varchar(255),
    ADD COLUMN IF NOT EXISTS created integer NOT NULL,
    ADD COLUMN IF NOT EXISTS edited integer NOT NULL,
    ADD COLUMN IF NOT EXISTS opened integer NOT NULL,
    ADD COLUMN IF NOT EXISTS stat_date timestamp;

-- entity Attachment; fields AttachmentFields
CREATE TABLE IF NOT EXISTS attachment (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE attachment
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS file_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS object_id varchar(255),
    ADD COLUMN IF NOT EXISTS transaction_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL;

-- entity AuditChange; fields AuditChangeFields
CREATE TABLE IF NOT EXISTS audit_change (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE audit_change
    ADD COLUMN IF NOT EXISTS property_name varchar(255),
    ADD COLUMN IF NOT EXISTS property_type varchar(255),
    ADD COLUMN IF NOT EXISTS old_value text,
    ADD COLUMN IF NOT EXISTS new_value text,
    ADD COLUMN IF NOT EXISTS is_flex_field boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS audit_entry_id varchar(255);

-- entity AuditEntry; fields AuditEntryFields
CREATE TABLE IF NOT EXISTS audit_entry (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE audit_entry
    ADD COLUMN IF NOT EXISTS object_id varchar(255),
    ADD COLUMN IF NOT EXISTS operation varchar(255),
    ADD COLUMN IF NOT EXISTS change_status integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS transaction_id varchar(255),
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255);

-- entity AuthorizedKeys; fields AuthorizedKeysFields
CREATE TABLE IF NOT EXISTS authorized_keys (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE authorized_keys
    ADD COLUMN IF NOT EXISTS user_id varchar(255),
    ADD COLUMN IF NOT EXISTS authorized_keys text;

-- entity AutoAssign; fields AutoAssignFields
CREATE TABLE IF NOT EXISTS auto_assign (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE auto_assign
    ADD COLUMN IF NOT EXISTS auto_assign_field varchar(255),
    ADD COLUMN IF NOT EXISTS value_id varchar(255),
    ADD COLUMN IF NOT EXISTS auto_assign_user_id varchar(255),
    ADD COLUMN IF NOT EXISTS tracker_id varchar(255);

-- entity Category; fields CategoryFields
CREATE TABLE IF NOT EXISTS category (id varchar(255) NOT NULL, PRIMARY KEY (id));

-- entity CategoryLink; fields CategoryLinkFields
CREATE TABLE IF NOT EXISTS category_link (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE category_link
    ADD COLUMN IF NOT EXISTS obj_id varchar(255) NOT NULL;

-- entity ChangePreference; fields ChangePreferenceFields
CREATE TABLE IF NOT EXISTS change_preference (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE change_preference
    ADD COLUMN IF NOT EXISTS object_type varchar(255),
    ADD COLUMN IF NOT EXISTS context varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity ChangeTransaction; fields ChangeTransactionFields
CREATE TABLE IF NOT EXISTS change_trx (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE change_trx
    ADD COLUMN IF NOT EXISTS target_id varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS pending_trx_id varchar(255),
    ADD COLUMN IF NOT EXISTS closing_trx_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity CustomEventHandler; fields CustomEventHandlerFields
CREATE TABLE IF NOT EXISTS custom_event_handler (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE custom_event_handler
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS customization_name varchar(255),
    ADD COLUMN IF NOT EXISTS priority integer NOT NULL,
    ADD COLUMN IF NOT EXISTS is_enabled boolean NOT NULL;

-- entity DatamartDrillDown
CREATE TABLE IF NOT EXISTS datamart_drill_down (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE datamart_drill_down
    ADD COLUMN IF NOT EXISTS from_metric_id varchar(255),
    ADD COLUMN IF NOT EXISTS to_report_id varchar(255);

-- entity DatamartDrillDownProperty
CREATE TABLE IF NOT EXISTS datamart_drill_down_property (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE datamart_drill_down_property
    ADD COLUMN IF NOT EXISTS drill_down_id varchar(255),
    ADD COLUMN IF NOT EXISTS key varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity DatamartMetric
CREATE TABLE IF NOT EXISTS datamart_metric (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE datamart_metric
    ADD COLUMN IF NOT EXISTS report_id varchar(255),
    ADD COLUMN IF NOT EXISTS datamart_version varchar(255),
    ADD COLUMN IF NOT EXISTS label varchar(255),
    ADD COLUMN IF NOT EXISTS family varchar(255),
    ADD COLUMN IF NOT EXISTS query text,
    ADD COLUMN IF NOT EXISTS permission varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS is_enabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;
-- a metric's query (datamart.xml) is longer than 255 characters
ALTER TABLE datamart_metric ALTER COLUMN query TYPE text;

-- entity DatamartMetricParameter
CREATE TABLE IF NOT EXISTS datamart_metric_parameter (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE datamart_metric_parameter
    ADD COLUMN IF NOT EXISTS metric_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255);

-- entity DatamartMetricProperty
CREATE TABLE IF NOT EXISTS datamart_metric_property (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE datamart_metric_property
    ADD COLUMN IF NOT EXISTS metric_id varchar(255),
    ADD COLUMN IF NOT EXISTS key varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity DatamartReport
CREATE TABLE IF NOT EXISTS datamart_report (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE datamart_report
    ADD COLUMN IF NOT EXISTS object_type varchar(255),
    ADD COLUMN IF NOT EXISTS time_scale varchar(255),
    ADD COLUMN IF NOT EXISTS label varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS chart_url varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity DatamartReportProperty
CREATE TABLE IF NOT EXISTS datamart_report_property (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE datamart_report_property
    ADD COLUMN IF NOT EXISTS report_id varchar(255),
    ADD COLUMN IF NOT EXISTS key varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity DestinationBlacklist
CREATE TABLE IF NOT EXISTS destinationblacklist (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE destinationblacklist
    ADD COLUMN IF NOT EXISTS transport_name varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS destination varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp NOT NULL,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp NOT NULL,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity DigestEntry; fields DigestEntryFields
CREATE TABLE IF NOT EXISTS digest_entry (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE digest_entry
    ADD COLUMN IF NOT EXISTS user_id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS application_name varchar(255),
    ADD COLUMN IF NOT EXISTS source_data bytea,
    ADD COLUMN IF NOT EXISTS entry_data bytea;

-- entity Forum; fields ForumFields
CREATE TABLE IF NOT EXISTS discussion_forum (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE discussion_forum
    ADD COLUMN IF NOT EXISTS list_enabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS list_name varchar(255),
    ADD COLUMN IF NOT EXISTS prefix varchar(255),
    ADD COLUMN IF NOT EXISTS message_size integer NOT NULL,
    ADD COLUMN IF NOT EXISTS footer varchar(255),
    ADD COLUMN IF NOT EXISTS forum_type varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS private_forum boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS reply_to varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS email_posting integer NOT NULL,
    ADD COLUMN IF NOT EXISTS email_monitoring integer NOT NULL,
    ADD COLUMN IF NOT EXISTS web_posting integer NOT NULL,
    ADD COLUMN IF NOT EXISTS topic_count integer NOT NULL,
    ADD COLUMN IF NOT EXISTS post_count integer NOT NULL,
    ADD COLUMN IF NOT EXISTS last_post_user varchar(255),
    ADD COLUMN IF NOT EXISTS last_post_date timestamp,
    ADD COLUMN IF NOT EXISTS captcha varchar(255) NOT NULL;

-- entity MimePart; fields MimePartFields
CREATE TABLE IF NOT EXISTS discussion_mime_part (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE discussion_mime_part
    ADD COLUMN IF NOT EXISTS parent_mime_id varchar(255),
    ADD COLUMN IF NOT EXISTS post_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS ismultipart boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS isprimary boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS header text NOT NULL,
    ADD COLUMN IF NOT EXISTS mime_type varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS file_id varchar(255);

-- entity Moderator; fields ModeratorFields
CREATE TABLE IF NOT EXISTS discussion_moderator (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE discussion_moderator
    ADD COLUMN IF NOT EXISTS forum_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS user_id varchar(255) NOT NULL;

-- entity Post; fields PostFields
CREATE TABLE IF NOT EXISTS discussion_post (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE discussion_post
    ADD COLUMN IF NOT EXISTS content text,
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS poster_id varchar(255),
    ADD COLUMN IF NOT EXISTS poster_type varchar(255),
    ADD COLUMN IF NOT EXISTS message_id varchar(255),
    ADD COLUMN IF NOT EXISTS reply_path varchar(255),
    ADD COLUMN IF NOT EXISTS reply_to_id varchar(255);

-- entity Topic; fields TopicFields
CREATE TABLE IF NOT EXISTS discussion_topic (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE discussion_topic
    ADD COLUMN IF NOT EXISTS view_count integer NOT NULL,
    ADD COLUMN IF NOT EXISTS last_post_id varchar(255);

-- entity TrustedUser; fields TrustedUserFields
CREATE TABLE IF NOT EXISTS discussion_trusted_user (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE discussion_trusted_user
    ADD COLUMN IF NOT EXISTS forum_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS user_id varchar(255) NOT NULL;

-- entity Document; fields DocumentFields
CREATE TABLE IF NOT EXISTS document (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE document
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS locale varchar(255),
    ADD COLUMN IF NOT EXISTS locked_by varchar(255),
    ADD COLUMN IF NOT EXISTS is_download_restricted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS allow_force_unlock boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS current_version_id varchar(255),
    ADD COLUMN IF NOT EXISTS latest_version_id varchar(255),
    ADD COLUMN IF NOT EXISTS text0 varchar(255),
    ADD COLUMN IF NOT EXISTS text1 varchar(255),
    ADD COLUMN IF NOT EXISTS text2 varchar(255),
    ADD COLUMN IF NOT EXISTS text3 varchar(255),
    ADD COLUMN IF NOT EXISTS text4 varchar(255),
    ADD COLUMN IF NOT EXISTS text5 varchar(255),
    ADD COLUMN IF NOT EXISTS text6 varchar(255),
    ADD COLUMN IF NOT EXISTS text7 varchar(255),
    ADD COLUMN IF NOT EXISTS text8 varchar(255),
    ADD COLUMN IF NOT EXISTS text9 varchar(255),
    ADD COLUMN IF NOT EXISTS text10 varchar(255),
    ADD COLUMN IF NOT EXISTS text11 varchar(255),
    ADD COLUMN IF NOT EXISTS text12 varchar(255),
    ADD COLUMN IF NOT EXISTS text13 varchar(255),
    ADD COLUMN IF NOT EXISTS text14 varchar(255),
    ADD COLUMN IF NOT EXISTS text15 varchar(255),
    ADD COLUMN IF NOT EXISTS text16 varchar(255),
    ADD COLUMN IF NOT EXISTS text17 varchar(255),
    ADD COLUMN IF NOT EXISTS text18 varchar(255),
    ADD COLUMN IF NOT EXISTS text19 varchar(255),
    ADD COLUMN IF NOT EXISTS text20 varchar(255),
    ADD COLUMN IF NOT EXISTS text21 varchar(255),
    ADD COLUMN IF NOT EXISTS text22 varchar(255),
    ADD COLUMN IF NOT EXISTS text23 varchar(255),
    ADD COLUMN IF NOT EXISTS text24 varchar(255),
    ADD COLUMN IF NOT EXISTS text25 varchar(255),
    ADD COLUMN IF NOT EXISTS text26 varchar(255),
    ADD COLUMN IF NOT EXISTS text27 varchar(255),
    ADD COLUMN IF NOT EXISTS text28 varchar(255),
    ADD COLUMN IF NOT EXISTS text29 varchar(255),
    ADD COLUMN IF NOT EXISTS fv0 varchar(255),
    ADD COLUMN IF NOT EXISTS fv1 varchar(255),
    ADD COLUMN IF NOT EXISTS fv2 varchar(255),
    ADD COLUMN IF NOT EXISTS fv3 varchar(255),
    ADD COLUMN IF NOT EXISTS fv4 varchar(255),
    ADD COLUMN IF NOT EXISTS fv5 varchar(255),
    ADD COLUMN IF NOT EXISTS fv6 varchar(255),
    ADD COLUMN IF NOT EXISTS fv7 varchar(255),
    ADD COLUMN IF NOT EXISTS fv8 varchar(255),
    ADD COLUMN IF NOT EXISTS fv9 varchar(255),
    ADD COLUMN IF NOT EXISTS fv10 varchar(255),
    ADD COLUMN IF NOT EXISTS fv11 varchar(255),
    ADD COLUMN IF NOT EXISTS fv12 varchar(255),
    ADD COLUMN IF NOT EXISTS fv13 varchar(255),
    ADD COLUMN IF NOT EXISTS fv14 varchar(255),
    ADD COLUMN IF NOT EXISTS fv15 varchar(255),
    ADD COLUMN IF NOT EXISTS fv16 varchar(255),
    ADD COLUMN IF NOT EXISTS fv17 varchar(255),
    ADD COLUMN IF NOT EXISTS fv18 varchar(255),
    ADD COLUMN IF NOT EXISTS fv19 varchar(255),
    ADD COLUMN IF NOT EXISTS fv20 varchar(255),
    ADD COLUMN IF NOT EXISTS fv21 varchar(255),
    ADD COLUMN IF NOT EXISTS fv22 varchar(255),
    ADD COLUMN IF NOT EXISTS fv23 varchar(255),
    ADD COLUMN IF NOT EXISTS fv24 varchar(255),
    ADD COLUMN IF NOT EXISTS fv25 varchar(255),
    ADD COLUMN IF NOT EXISTS fv26 varchar(255),
    ADD COLUMN IF NOT EXISTS fv27 varchar(255),
    ADD COLUMN IF NOT EXISTS fv28 varchar(255),
    ADD COLUMN IF NOT EXISTS fv29 varchar(255),
    ADD COLUMN IF NOT EXISTS d0 timestamp,
    ADD COLUMN IF NOT EXISTS d1 timestamp,
    ADD COLUMN IF NOT EXISTS d2 timestamp,
    ADD COLUMN IF NOT EXISTS d3 timestamp,
    ADD COLUMN IF NOT EXISTS d4 timestamp,
    ADD COLUMN IF NOT EXISTS d5 timestamp,
    ADD COLUMN IF NOT EXISTS d6 timestamp,
    ADD COLUMN IF NOT EXISTS d7 timestamp,
    ADD COLUMN IF NOT EXISTS d8 timestamp,
    ADD COLUMN IF NOT EXISTS d9 timestamp,
    ADD COLUMN IF NOT EXISTS d10 timestamp,
    ADD COLUMN IF NOT EXISTS d11 timestamp,
    ADD COLUMN IF NOT EXISTS d12 timestamp,
    ADD COLUMN IF NOT EXISTS d13 timestamp,
    ADD COLUMN IF NOT EXISTS d14 timestamp,
    ADD COLUMN IF NOT EXISTS d15 timestamp,
    ADD COLUMN IF NOT EXISTS d16 timestamp,
    ADD COLUMN IF NOT EXISTS d17 timestamp,
    ADD COLUMN IF NOT EXISTS d18 timestamp,
    ADD COLUMN IF NOT EXISTS d19 timestamp,
    ADD COLUMN IF NOT EXISTS d20 timestamp,
    ADD COLUMN IF NOT EXISTS d21 timestamp,
    ADD COLUMN IF NOT EXISTS d22 timestamp,
    ADD COLUMN IF NOT EXISTS d23 timestamp,
    ADD COLUMN IF NOT EXISTS d24 timestamp,
    ADD COLUMN IF NOT EXISTS d25 timestamp,
    ADD COLUMN IF NOT EXISTS d26 timestamp,
    ADD COLUMN IF NOT EXISTS d27 timestamp,
    ADD COLUMN IF NOT EXISTS d28 timestamp,
    ADD COLUMN IF NOT EXISTS d29 timestamp,
    ADD COLUMN IF NOT EXISTS status varchar(255);

-- entity DocumentFolder; fields DocumentFolderFields
CREATE TABLE IF NOT EXISTS document_folder (id varchar(255) NOT NULL, PRIMARY KEY (id));

-- entity DocumentMultiSelect; fields DocumentMultiSelectFields
CREATE TABLE IF NOT EXISTS document_multiselect (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE document_multiselect
    ADD COLUMN IF NOT EXISTS document_id varchar(255),
    ADD COLUMN IF NOT EXISTS user_field_id varchar(255),
    ADD COLUMN IF NOT EXISTS value_id varchar(255),
    ADD COLUMN IF NOT EXISTS value_type varchar(255);

-- entity DocumentReview; fields DocumentReviewFields
CREATE TABLE IF NOT EXISTS document_review (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE document_review
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS due_date timestamp,
    ADD COLUMN IF NOT EXISTS end_date timestamp,
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS document_version_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity DocumentStatistic; fields DocumentStatisticFields
CREATE TABLE IF NOT EXISTS document_statistic (id varchar(32) NOT NULL, PRIMARY KEY (id));
ALTER TABLE document_statistic
    ADD COLUMN IF NOT EXISTS context varchar(255),
    ADD COLUMN IF NOT EXISTS created integer NOT NULL,
    ADD COLUMN IF NOT EXISTS downloaded integer NOT NULL,
    ADD COLUMN IF NOT EXISTS edited integer NOT NULL,
    ADD COLUMN IF NOT EXISTS stat_date timestamp;
CREATE UNIQUE INDEX IF NOT EXISTS document_statistic_id_key ON document_statistic (id);

-- entity DocumentVersion; fields DocumentVersionFields
CREATE TABLE IF NOT EXISTS document_version (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE document_version
    ADD COLUMN IF NOT EXISTS version_comment varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS document_id varchar(255),
    ADD COLUMN IF NOT EXISTS stored_file_id varchar(255),
    ADD COLUMN IF NOT EXISTS stored_file_url varchar(255),
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS deleted_by_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_deleted timestamp,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity JPAEnvironment
CREATE TABLE IF NOT EXISTS environment (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE environment
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS display_order integer NOT NULL,
    ADD COLUMN IF NOT EXISTS envr_type_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity JPAEnvironmentType
CREATE TABLE IF NOT EXISTS environment_type (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE environment_type
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS envr_type_name varchar(255),
    ADD COLUMN IF NOT EXISTS envr_type_class varchar(255),
    ADD COLUMN IF NOT EXISTS icon varchar(255),
    ADD COLUMN IF NOT EXISTS display_order integer NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS project_id varchar(255);

-- entity ExternalSystem; fields ExternalSystemFields
CREATE TABLE IF NOT EXISTS external_system (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE external_system
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS adapter_name varchar(255),
    ADD COLUMN IF NOT EXISTS adapter_category varchar(255);

-- entity ExternalSystemParameter
CREATE TABLE IF NOT EXISTS external_system_parameter (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE external_system_parameter
    ADD COLUMN IF NOT EXISTS external_system_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity Field; fields FieldFields
CREATE TABLE IF NOT EXISTS field (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE field
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS default_text_value varchar(255),
    ADD COLUMN IF NOT EXISTS display_lines integer NOT NULL,
    ADD COLUMN IF NOT EXISTS display_size integer NOT NULL,
    ADD COLUMN IF NOT EXISTS display_type varchar(255),
    ADD COLUMN IF NOT EXISTS folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS help_text varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS is_disabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS is_hidden_on_create boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS is_required boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS member_name varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS parent_field_id varchar(255),
    ADD COLUMN IF NOT EXISTS pattern varchar(255),
    ADD COLUMN IF NOT EXISTS user_filter varchar(255),
    ADD COLUMN IF NOT EXISTS value_type varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL;

-- entity FieldDefaultUser; fields FieldDefaultUserFields
CREATE TABLE IF NOT EXISTS field_default_user (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE field_default_user
    ADD COLUMN IF NOT EXISTS field_id varchar(255),
    ADD COLUMN IF NOT EXISTS user_id varchar(255);

-- entity FieldRoleFilter
CREATE TABLE IF NOT EXISTS field_role_filter (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE field_role_filter
    ADD COLUMN IF NOT EXISTS field_id varchar(255),
    ADD COLUMN IF NOT EXISTS role_id varchar(255);

-- entity FieldValue; fields FieldValueFields
CREATE TABLE IF NOT EXISTS field_value (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE field_value
    ADD COLUMN IF NOT EXISTS display_order integer NOT NULL,
    ADD COLUMN IF NOT EXISTS field_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_default_value boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS value varchar(255),
    ADD COLUMN IF NOT EXISTS value_class varchar(255);

-- entity FieldValueRelationship
CREATE TABLE IF NOT EXISTS field_value_relationship (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE field_value_relationship
    ADD COLUMN IF NOT EXISTS child_field_value_id varchar(255),
    ADD COLUMN IF NOT EXISTS parent_field_value_id varchar(255);

-- entity Folder; fields FolderFields
CREATE TABLE IF NOT EXISTS folder (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE folder
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS path varchar(255),
    ADD COLUMN IF NOT EXISTS display_position integer NOT NULL,
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS parent_folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS type_id varchar(255),
    ADD COLUMN IF NOT EXISTS contained_type_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity FolderLayout
CREATE TABLE IF NOT EXISTS folder_layout (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE folder_layout
    ADD COLUMN IF NOT EXISTS folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS field_id varchar(255),
    ADD COLUMN IF NOT EXISTS field_name varchar(255),
    ADD COLUMN IF NOT EXISTS field_label varchar(255),
    ADD COLUMN IF NOT EXISTS display_order integer NOT NULL,
    ADD COLUMN IF NOT EXISTS field_type varchar(255);

-- entity FolderPreference; fields FolderPreferenceFields
CREATE TABLE IF NOT EXISTS folder_preference (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE folder_preference
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS folder_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS user_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS visible_columns varchar(255),
    ADD COLUMN IF NOT EXISTS default_preference boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS sort_columns varchar(255),
    ADD COLUMN IF NOT EXISTS sort_orders varchar(255);

-- entity FrsFile; fields FrsFileFields
CREATE TABLE IF NOT EXISTS frs_file (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE frs_file
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS content_id varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255);

-- entity FrsPackage; fields PackageFields
CREATE TABLE IF NOT EXISTS frs_package (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE frs_package
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS is_published boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS downloaded integer NOT NULL;

-- entity FrsRelease; fields ReleaseFields
CREATE TABLE IF NOT EXISTS frs_release (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE frs_release
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS maturity_fv varchar(255),
    ADD COLUMN IF NOT EXISTS downloaded integer NOT NULL;

-- entity FrsStatistic; fields FrsStatisticFields
CREATE TABLE IF NOT EXISTS frs_statistic (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE frs_statistic
    ADD COLUMN IF NOT EXISTS context varchar(255),
    ADD COLUMN IF NOT EXISTS created integer NOT NULL,
    ADD COLUMN IF NOT EXISTS downloaded integer NOT NULL,
    ADD COLUMN IF NOT EXISTS edited integer NOT NULL,
    ADD COLUMN IF NOT EXISTS stat_date timestamp;

-- entity GroupMonitoringSubscription; fields GroupMonitoringSubscriptionFields
CREATE TABLE IF NOT EXISTS group_mntr_subscription (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE group_mntr_subscription
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS event_operation varchar(255),
    ADD COLUMN IF NOT EXISTS event_target_type varchar(255),
    ADD COLUMN IF NOT EXISTS group_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS object_key varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS subscription_type integer,
    ADD COLUMN IF NOT EXISTS version integer;

-- entity GroupMembership; fields GroupMembershipFields
CREATE TABLE IF NOT EXISTS groupmembership (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE groupmembership
    ADD COLUMN IF NOT EXISTS group_id varchar(255),
    ADD COLUMN IF NOT EXISTS member_id varchar(255);

-- entity GuestMonitoringSubscription; fields GuestMonitoringSubscriptionFields
CREATE TABLE IF NOT EXISTS guest_mntr_subscription (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE guest_mntr_subscription
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS email varchar(255),
    ADD COLUMN IF NOT EXISTS event_operation varchar(255),
    ADD COLUMN IF NOT EXISTS event_target_type varchar(255),
    ADD COLUMN IF NOT EXISTS object_key varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS subscription_type integer;

-- entity IntegratedAppCategory
CREATE TABLE IF NOT EXISTS ia_category (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_category
    ADD COLUMN IF NOT EXISTS category varchar(255) NOT NULL;

-- entity IAConfigParam
CREATE TABLE IF NOT EXISTS ia_config_param (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_config_param
    ADD COLUMN IF NOT EXISTS integrated_application_id varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS display_type varchar(255),
    ADD COLUMN IF NOT EXISTS value_type varchar(255),
    ADD COLUMN IF NOT EXISTS max_length integer NOT NULL,
    ADD COLUMN IF NOT EXISTS default_value varchar(255),
    ADD COLUMN IF NOT EXISTS is_editable boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS param_type varchar(255);

-- entity IAConfigParamOption
CREATE TABLE IF NOT EXISTS ia_config_param_option (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_config_param_option
    ADD COLUMN IF NOT EXISTS param_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity IAConfigSnippet
CREATE TABLE IF NOT EXISTS ia_config_snippet (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_config_snippet
    ADD COLUMN IF NOT EXISTS integrated_application_id varchar(255),
    ADD COLUMN IF NOT EXISTS app_name varchar(255),
    ADD COLUMN IF NOT EXISTS action varchar(255),
    ADD COLUMN IF NOT EXISTS param_id varchar(255);

-- entity IAMessageResource
CREATE TABLE IF NOT EXISTS ia_message_resource (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_message_resource
    ADD COLUMN IF NOT EXISTS integrated_application_id varchar(255),
    ADD COLUMN IF NOT EXISTS locale varchar(255),
    ADD COLUMN IF NOT EXISTS key varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity IAPermission
CREATE TABLE IF NOT EXISTS ia_permission (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_permission
    ADD COLUMN IF NOT EXISTS integrated_application_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS permission varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS is_default_access_permission varchar(255),
    ADD COLUMN IF NOT EXISTS is_site_admin_permission varchar(255);
-- a descriptor's permission may leave dapMappedTo and isToolAdmin out
ALTER TABLE ia_permission ALTER COLUMN is_default_access_permission DROP NOT NULL, ALTER COLUMN is_site_admin_permission DROP NOT NULL;

-- entity IAPrefixAssociation; fields PluggablePrefixAssociationComponentFields
CREATE TABLE IF NOT EXISTS ia_prefix_association (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_prefix_association
    ADD COLUMN IF NOT EXISTS prpl_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS prefix varchar(255) NOT NULL;

-- entity IAProjectAssociation; fields LinkPluggableComponentFields
CREATE TABLE IF NOT EXISTS ia_project_association (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_project_association
    ADD COLUMN IF NOT EXISTS project_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS integrated_application_id varchar(255) NOT NULL;

-- entity IARecentAccessObj; fields PluggableRecentAccessObjectFields
CREATE TABLE IF NOT EXISTS ia_recent_access_object (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE ia_recent_access_object
    ADD COLUMN IF NOT EXISTS title varchar(255);

-- entity IntegratedApplication; fields PluggableComponentFields
CREATE TABLE IF NOT EXISTS integrated_application (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE integrated_application
    ADD COLUMN IF NOT EXISTS name varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS description varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS base_url varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS icon_file_id varchar(255),
    ADD COLUMN IF NOT EXISTS prefix varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS go_url varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS end_point varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS require_prefix_project varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS require_scm varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS admin_url varchar(255),
    ADD COLUMN IF NOT EXISTS require_page_component varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS pce_input_type varchar(255),
    ADD COLUMN IF NOT EXISTS pce_result_format varchar(255),
    ADD COLUMN IF NOT EXISTS pce_description varchar(255),
    ADD COLUMN IF NOT EXISTS pce_title varchar(255),
    ADD COLUMN IF NOT EXISTS is_enabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS id_pattern varchar(255),
    ADD COLUMN IF NOT EXISTS service_type varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS category_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS is_base_app boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS search_enabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS license varchar(255);
-- an application registered in the browser has no icon, and its admin URL, id pattern and page component are optional
ALTER TABLE integrated_application ALTER COLUMN icon_file_id DROP NOT NULL, ALTER COLUMN admin_url DROP NOT NULL, ALTER COLUMN id_pattern DROP NOT NULL, ALTER COLUMN pce_input_type DROP NOT NULL, ALTER COLUMN pce_result_format DROP NOT NULL, ALTER COLUMN pce_description DROP NOT NULL, ALTER COLUMN pce_title DROP NOT NULL;

-- entity IntegrationDataNamespace
CREATE TABLE IF NOT EXISTS integration_data_namespace (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE integration_data_namespace
    ADD COLUMN IF NOT EXISTS name varchar(255);

-- entity IntegrationDataValue
CREATE TABLE IF NOT EXISTS integration_data_value (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE integration_data_value
    ADD COLUMN IF NOT EXISTS object_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255),
    ADD COLUMN IF NOT EXISTS namespace_id varchar(255);

-- entity Item; fields ItemFields
CREATE TABLE IF NOT EXISTS item (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE item
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS type_id varchar(255),
    ADD COLUMN IF NOT EXISTS folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS planning_folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS team_id varchar(255),
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255);

-- entity ItemRank; fields ItemRankFields
CREATE TABLE IF NOT EXISTS item_rank (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE item_rank
    ADD COLUMN IF NOT EXISTS rank bigint NOT NULL,
    ADD COLUMN IF NOT EXISTS item_id varchar(255),
    ADD COLUMN IF NOT EXISTS pf_id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS assigned_pf_id varchar(255);

-- entity JPAKanbanboardConfig
CREATE TABLE IF NOT EXISTS kanban_config (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE kanban_config
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS is_default boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255);

-- entity JPAKanbanboardBacklogConfig
CREATE TABLE IF NOT EXISTS kanban_config_backlog (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE kanban_config_backlog
    ADD COLUMN IF NOT EXISTS backlog_tracker_id varchar(255),
    ADD COLUMN IF NOT EXISTS kanban_config_id integer;

-- entity JPAKanbanboardStatusConfig
CREATE TABLE IF NOT EXISTS kanban_status_config (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE kanban_status_config
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS is_count_wip boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS count_wip_min integer NOT NULL,
    ADD COLUMN IF NOT EXISTS count_wip_max integer NOT NULL,
    ADD COLUMN IF NOT EXISTS kanban_config_id integer;

-- entity JPAKanbanboardStatusMapping
CREATE TABLE IF NOT EXISTS kanban_status_mapping (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE kanban_status_mapping
    ADD COLUMN IF NOT EXISTS tracker_status_id varchar(255),
    ADD COLUMN IF NOT EXISTS kanban_status_id integer;

-- entity JPAKeyValue
CREATE TABLE IF NOT EXISTS key_value (config_key varchar(255) NOT NULL, PRIMARY KEY (config_key));
ALTER TABLE key_value
    ADD COLUMN IF NOT EXISTS config_value text,
    ADD COLUMN IF NOT EXISTS config_type varchar(255),
    ADD COLUMN IF NOT EXISTS display_order integer NOT NULL;
-- the SAML settings (SamlSPConfiguration) hold certificates and keys
ALTER TABLE key_value ALTER COLUMN config_value TYPE text;

-- entity LinkedApplication; fields LinkedApplicationFields
CREATE TABLE IF NOT EXISTS linked_application (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE linked_application
    ADD COLUMN IF NOT EXISTS application_type varchar(255),
    ADD COLUMN IF NOT EXISTS application_url varchar(255),
    ADD COLUMN IF NOT EXISTS display_order integer,
    ADD COLUMN IF NOT EXISTS icon_file_id varchar(255),
    ADD COLUMN IF NOT EXISTS single_signon_enabled boolean,
    ADD COLUMN IF NOT EXISTS visible boolean,
    ADD COLUMN IF NOT EXISTS tooltype varchar(255);

-- entity MessagingTemplate
CREATE TABLE IF NOT EXISTS messaging_template (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE messaging_template
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS locale varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS title_template varchar(255),
    ADD COLUMN IF NOT EXISTS body_template varchar(255),
    ADD COLUMN IF NOT EXISTS can_be_hidden boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity MonitoringSubscription; fields MonitoringSubscriptionFields
CREATE TABLE IF NOT EXISTS mntr_subscription (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE mntr_subscription
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS event_operation varchar(255),
    ADD COLUMN IF NOT EXISTS event_target_type varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS object_key varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS subscription_type integer NOT NULL,
    ADD COLUMN IF NOT EXISTS user_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL;

-- entity MonitoringSubscriptionException; fields MonitoringSubscriptionExceptionFields
CREATE TABLE IF NOT EXISTS mntr_subscription_exception (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE mntr_subscription_exception
    ADD COLUMN IF NOT EXISTS event_operation varchar(255),
    ADD COLUMN IF NOT EXISTS group_id varchar(255),
    ADD COLUMN IF NOT EXISTS folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS object_key varchar(255),
    ADD COLUMN IF NOT EXISTS user_id varchar(255);

-- entity MonitoringTemplateLink
CREATE TABLE IF NOT EXISTS monitoring_template_link (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE monitoring_template_link
    ADD COLUMN IF NOT EXISTS event_operation varchar(255),
    ADD COLUMN IF NOT EXISTS event_category varchar(255),
    ADD COLUMN IF NOT EXISTS template_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity NewsPost; fields NewsPostFields
CREATE TABLE IF NOT EXISTS news_post (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE news_post
    ADD COLUMN IF NOT EXISTS body text;

-- entity JPAOAuthClient
CREATE TABLE IF NOT EXISTS oauth_client (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE oauth_client
    ADD COLUMN IF NOT EXISTS client_id varchar(255),
    ADD COLUMN IF NOT EXISTS client_desc varchar(255),
    ADD COLUMN IF NOT EXISTS client_secret varchar(255),
    ADD COLUMN IF NOT EXISTS token_lifetime integer NOT NULL,
    ADD COLUMN IF NOT EXISTS redirect_uris varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255);

-- join JPAOAuthClient
CREATE TABLE IF NOT EXISTS oauth_client_grant (client_id integer NOT NULL, grant_type_id integer NOT NULL, PRIMARY KEY (client_id, grant_type_id));

-- join JPAOAuthClient
CREATE TABLE IF NOT EXISTS oauth_client_service (client_id integer NOT NULL, service_id integer NOT NULL, PRIMARY KEY (client_id, service_id));

-- entity JPAOAuthGrantType
CREATE TABLE IF NOT EXISTS oauth_grant_type (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE oauth_grant_type
    ADD COLUMN IF NOT EXISTS grant_type varchar(255),
    ADD COLUMN IF NOT EXISTS is_custom boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255);

-- entity JPAOAuthIDP
CREATE TABLE IF NOT EXISTS oauth_idp (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE oauth_idp
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS use_federated_login boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255);

-- entity JPAOAuthService
CREATE TABLE IF NOT EXISTS oauth_service (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE oauth_service
    ADD COLUMN IF NOT EXISTS service_id varchar(255),
    ADD COLUMN IF NOT EXISTS claims varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255);

-- IdGenerator SQL
CREATE TABLE IF NOT EXISTS object_id_counter (object_type_name varchar(255) NOT NULL, PRIMARY KEY (object_type_name));
ALTER TABLE object_id_counter
    ADD COLUMN IF NOT EXISTS next_id integer NOT NULL;

-- entity ObjectType; fields ObjectTypeFields
CREATE TABLE IF NOT EXISTS object_type (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE object_type
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS application varchar(255),
    ADD COLUMN IF NOT EXISTS prefix varchar(255);

-- entity JPAOidcAuthCode
CREATE TABLE IF NOT EXISTS oidc_auth_code (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE oidc_auth_code
    ADD COLUMN IF NOT EXISTS client_id varchar(255),
    ADD COLUMN IF NOT EXISTS auth_code varchar(255),
    ADD COLUMN IF NOT EXISTS logged_user varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS auth_params varchar(255);

-- entity OperationCluster; fields OperationClusterFields
CREATE TABLE IF NOT EXISTS operation_cluster (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE operation_cluster
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS cluster_name varchar(255),
    ADD COLUMN IF NOT EXISTS resource_name varchar(255),
    ADD COLUMN IF NOT EXISTS resource_value varchar(255);

-- entity Page; fields PageFields
CREATE TABLE IF NOT EXISTS page (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE page
    ADD COLUMN IF NOT EXISTS visible boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS freeform boolean NOT NULL;

-- entity PageComponent
CREATE TABLE IF NOT EXISTS page_component (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE page_component
    ADD COLUMN IF NOT EXISTS component_type varchar(255),
    ADD COLUMN IF NOT EXISTS display_order integer NOT NULL,
    ADD COLUMN IF NOT EXISTS visibility_code integer NOT NULL;

-- entity PageComponentSetting
CREATE TABLE IF NOT EXISTS page_component_setting (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE page_component_setting
    ADD COLUMN IF NOT EXISTS component_id varchar(255),
    ADD COLUMN IF NOT EXISTS setting_key varchar(255),
    ADD COLUMN IF NOT EXISTS setting_value varchar(255);

-- entity JPAPasswordHistory
CREATE TABLE IF NOT EXISTS password_history (id integer NOT NULL, PRIMARY KEY (id));
ALTER TABLE password_history
    ADD COLUMN IF NOT EXISTS user_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_changed timestamp,
    ADD COLUMN IF NOT EXISTS password varchar(255);

-- entity PendingChange; fields ChangeFields
CREATE TABLE IF NOT EXISTS pending_change (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE pending_change
    ADD COLUMN IF NOT EXISTS property_name varchar(255),
    ADD COLUMN IF NOT EXISTS property_value bytea,
    ADD COLUMN IF NOT EXISTS transaction_id varchar(255);

-- entity PlanningFolderStatsSnapshots; fields PlanningFolderStatsSnapshotsFields
CREATE TABLE IF NOT EXISTS pf_stats_snapshots (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE pf_stats_snapshots
    ADD COLUMN IF NOT EXISTS actual_priority_0 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_priority_1 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_priority_2 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_priority_3 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_priority_4 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_priority_5 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS closed integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_priority_0 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_priority_1 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_priority_2 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_priority_3 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_priority_4 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_priority_5 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS open integer NOT NULL,
    ADD COLUMN IF NOT EXISTS open_priority_0 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS open_priority_1 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS open_priority_2 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS open_priority_3 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS open_priority_4 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS open_priority_5 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS planning_folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS remaining_priority_0 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS remaining_priority_1 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS remaining_priority_2 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS remaining_priority_3 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS remaining_priority_4 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS remaining_priority_5 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS snapshot_date timestamp,
    ADD COLUMN IF NOT EXISTS story_points_priority_0 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS story_points_priority_1 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS story_points_priority_2 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS story_points_priority_3 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS story_points_priority_4 integer NOT NULL,
    ADD COLUMN IF NOT EXISTS story_points_priority_5 integer NOT NULL;

-- entity PlanningFolder; fields PlanningFolderFields
CREATE TABLE IF NOT EXISTS planning_folder (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE planning_folder
    ADD COLUMN IF NOT EXISTS tracker_unit_id varchar(255),
    ADD COLUMN IF NOT EXISTS start_date timestamp,
    ADD COLUMN IF NOT EXISTS end_date timestamp,
    ADD COLUMN IF NOT EXISTS status_fv varchar(255),
    ADD COLUMN IF NOT EXISTS capacity integer NOT NULL,
    ADD COLUMN IF NOT EXISTS points_capacity integer NOT NULL,
    ADD COLUMN IF NOT EXISTS burndown_view_mode varchar(255),
    ADD COLUMN IF NOT EXISTS planning_folder_type_surr_id integer;

-- entity PlanningFolderType
CREATE TABLE IF NOT EXISTS planning_folder_type (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE planning_folder_type
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS label varchar(255);

-- entity Preference; fields PreferenceFields
CREATE TABLE IF NOT EXISTS preference (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE preference
    ADD COLUMN IF NOT EXISTS user_id varchar(255),
    ADD COLUMN IF NOT EXISTS folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS object_type varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value bytea;

-- entity Project; fields ProjectFields
CREATE SEQUENCE IF NOT EXISTS project_key_seq INCREMENT BY 1 START WITH 1001; -- Project.id
CREATE TABLE IF NOT EXISTS project (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE project
    ADD COLUMN IF NOT EXISTS path varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS access_level integer NOT NULL,
    ADD COLUMN IF NOT EXISTS template_id varchar(255),
    ADD COLUMN IF NOT EXISTS home_page varchar(255),
    ADD COLUMN IF NOT EXISTS quota bigint NOT NULL,
    ADD COLUMN IF NOT EXISTS is_locked boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS preserve_html_head boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS parent_project_id varchar(255),
    ADD COLUMN IF NOT EXISTS root_folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity ProjectActivity; fields ProjectActivityFields
CREATE TABLE IF NOT EXISTS project_activity (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE project_activity
    ADD COLUMN IF NOT EXISTS activity_count bigint NOT NULL,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS project_id varchar(255);

-- entity ProjectStatistic; fields ProjectStatisticFields
CREATE TABLE IF NOT EXISTS project_statistic (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE project_statistic
    ADD COLUMN IF NOT EXISTS access_count bigint NOT NULL,
    ADD COLUMN IF NOT EXISTS admin_login_count bigint NOT NULL,
    ADD COLUMN IF NOT EXISTS is_aggregated boolean,
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS stat_date timestamp;

-- entity ProjectMembership; fields ProjectMembershipFields
CREATE TABLE IF NOT EXISTS projectmembership (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE projectmembership
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS member_id varchar(255);

-- entity ProjectMembershipRequest; fields ProjectMembershipRequestFields
CREATE TABLE IF NOT EXISTS projectmembershiprequest (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE projectmembershiprequest
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS type varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS request_comment varchar(255),
    ADD COLUMN IF NOT EXISTS response_comment varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity RecentAccess; fields RecentAccessFields
CREATE TABLE IF NOT EXISTS recent_access (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE recent_access
    ADD COLUMN IF NOT EXISTS object_id varchar(255),
    ADD COLUMN IF NOT EXISTS user_id varchar(255),
    ADD COLUMN IF NOT EXISTS access_type varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp;

-- entity RegistryKey
CREATE TABLE IF NOT EXISTS registry_key (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE registry_key
    ADD COLUMN IF NOT EXISTS path varchar(255),
    ADD COLUMN IF NOT EXISTS parent_id varchar(255);

-- entity RegistryValue
CREATE TABLE IF NOT EXISTS registry_value (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE registry_value
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255),
    ADD COLUMN IF NOT EXISTS registry_key_id varchar(255);

-- entity Relationship; fields RelationshipFields
CREATE TABLE IF NOT EXISTS relationship (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE relationship
    ADD COLUMN IF NOT EXISTS origin_id varchar(255),
    ADD COLUMN IF NOT EXISTS origin_title varchar(255),
    ADD COLUMN IF NOT EXISTS target_id varchar(255),
    ADD COLUMN IF NOT EXISTS target_title varchar(255),
    ADD COLUMN IF NOT EXISTS relationship_type_name varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS forward_description varchar(255),
    ADD COLUMN IF NOT EXISTS back_description varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS target_type_id varchar(255),
    ADD COLUMN IF NOT EXISTS origin_type_id varchar(255);

-- entity ReplicaCommandExecution
CREATE TABLE IF NOT EXISTS replica_command_exec (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE replica_command_exec
    ADD COLUMN IF NOT EXISTS command varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS replica_server_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS repository_id varchar(255),
    ADD COLUMN IF NOT EXISTS repository_name varchar(255),
    ADD COLUMN IF NOT EXISTS date_creation timestamp NOT NULL,
    ADD COLUMN IF NOT EXISTS date_update timestamp,
    ADD COLUMN IF NOT EXISTS state varchar(255),
    ADD COLUMN IF NOT EXISTS result varchar(255),
    ADD COLUMN IF NOT EXISTS retransmit_counter integer NOT NULL;

-- entity ReplicaCommandParameter
CREATE TABLE IF NOT EXISTS replica_command_param (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE replica_command_param
    ADD COLUMN IF NOT EXISTS command_exec_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity JPAReport
CREATE TABLE IF NOT EXISTS report (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE report
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS type varchar(255),
    ADD COLUMN IF NOT EXISTS category varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS access_level varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity JPAReportCategory
CREATE TABLE IF NOT EXISTS report_category (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE report_category
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255);
CREATE UNIQUE INDEX IF NOT EXISTS report_category_id_key ON report_category (id);

-- entity JPAReportParameter
CREATE TABLE IF NOT EXISTS report_parameter (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE report_parameter
    ADD COLUMN IF NOT EXISTS parameter_name varchar(255),
    ADD COLUMN IF NOT EXISTS parameter_value bytea,
    ADD COLUMN IF NOT EXISTS report_id integer;

-- entity JPAReportStore
CREATE TABLE IF NOT EXISTS report_store (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE report_store
    ADD COLUMN IF NOT EXISTS report_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS data bytea,
    ADD COLUMN IF NOT EXISTS last_modified_time timestamp;
CREATE UNIQUE INDEX IF NOT EXISTS report_store_report_id_key ON report_store (report_id);

-- entity JPAReportType
CREATE TABLE IF NOT EXISTS report_type (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE report_type
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS image_url varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS alm_required boolean,
    ADD COLUMN IF NOT EXISTS datamart_required boolean,
    ADD COLUMN IF NOT EXISTS events_required boolean,
    ADD COLUMN IF NOT EXISTS devops_required boolean,
    ADD COLUMN IF NOT EXISTS collab_required boolean,
    ADD COLUMN IF NOT EXISTS scm_required boolean;
CREATE UNIQUE INDEX IF NOT EXISTS report_type_id_key ON report_type (id);

-- entity JPAReportTypeMetaData
CREATE TABLE IF NOT EXISTS report_type_meta_data (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE report_type_meta_data
    ADD COLUMN IF NOT EXISTS type varchar(255),
    ADD COLUMN IF NOT EXISTS category varchar(255),
    ADD COLUMN IF NOT EXISTS form_config text,
    ADD COLUMN IF NOT EXISTS chart_config text,
    ADD COLUMN IF NOT EXISTS time_to_live integer,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;
CREATE UNIQUE INDEX IF NOT EXISTS report_type_meta_data_type_category_key ON report_type_meta_data (type, category);

-- entity RepositoryParam
CREATE TABLE IF NOT EXISTS repository_param (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE repository_param
    ADD COLUMN IF NOT EXISTS repository_id varchar(255),
    ADD COLUMN IF NOT EXISTS key varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity Request; fields RequestFields
CREATE TABLE IF NOT EXISTS request (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE request
    ADD COLUMN IF NOT EXISTS request_type varchar(255),
    ADD COLUMN IF NOT EXISTS request_status varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity RequestNamedValues; fields RequestNamedValueFields
CREATE TABLE IF NOT EXISTS request_named_value (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE request_named_value
    ADD COLUMN IF NOT EXISTS request_key_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity Role; fields RoleFields
CREATE TABLE IF NOT EXISTS role (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE role
    ADD COLUMN IF NOT EXISTS title varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS created_in_project varchar(255),
    ADD COLUMN IF NOT EXISTS quick_role_user_id varchar(255),
    ADD COLUMN IF NOT EXISTS block_recurse boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS type varchar(255),
    ADD COLUMN IF NOT EXISTS requestable boolean NOT NULL;

-- entity RoleAutoGrant
CREATE TABLE IF NOT EXISTS role_auto_grant (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE role_auto_grant
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255);

-- entity RoleDefaultUserClass; fields RoleDefaultUserClassFields
CREATE TABLE IF NOT EXISTS role_default_user (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE role_default_user
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS default_user_class_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS project_id varchar(255);

-- entity RoleGroup; fields RoleGroupFields
CREATE TABLE IF NOT EXISTS role_group (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE role_group
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS group_id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255);

-- entity RoleOperation; fields RoleOperationFields
CREATE TABLE IF NOT EXISTS role_operation (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE role_operation
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS operation_name varchar(255),
    ADD COLUMN IF NOT EXISTS operation_category varchar(255),
    ADD COLUMN IF NOT EXISTS object_type_id varchar(255),
    ADD COLUMN IF NOT EXISTS resource_name varchar(255),
    ADD COLUMN IF NOT EXISTS resource_value varchar(255),
    ADD COLUMN IF NOT EXISTS cluster_id varchar(255);

-- entity RolePath; fields RolePathFields
CREATE TABLE IF NOT EXISTS role_path (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE role_path
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS repository_id varchar(255),
    ADD COLUMN IF NOT EXISTS type varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255);

-- entity RoleUser; fields RoleUserFields
CREATE TABLE IF NOT EXISTS role_user (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE role_user
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS user_id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255);

-- SchemaVersionHelperBean: SELECT * FROM schema_version, read by position
CREATE TABLE IF NOT EXISTS schema_version (major integer NOT NULL, minor integer NOT NULL, maintenance integer NOT NULL, build integer NOT NULL, PRIMARY KEY (major, minor, maintenance, build));
ALTER TABLE schema_version
    ADD COLUMN IF NOT EXISTS is_complete boolean NOT NULL;

-- entity Commit; fields CommitFields
CREATE TABLE IF NOT EXISTS scm_commit (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE scm_commit
    ADD COLUMN IF NOT EXISTS commit_message text;

-- entity ScmFile; fields ScmFileFields
CREATE TABLE IF NOT EXISTS scm_file (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE scm_file
    ADD COLUMN IF NOT EXISTS filename varchar(255),
    ADD COLUMN IF NOT EXISTS repository_id varchar(255);

-- entity FileVersion; fields ScmFileVersionFields
CREATE TABLE IF NOT EXISTS scm_file_version (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE scm_file_version
    ADD COLUMN IF NOT EXISTS file_id varchar(255),
    ADD COLUMN IF NOT EXISTS commit_id varchar(255),
    ADD COLUMN IF NOT EXISTS version varchar(255),
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS ref_filename varchar(255),
    ADD COLUMN IF NOT EXISTS ref_version varchar(255);

-- entity ReplicaServer
CREATE TABLE IF NOT EXISTS scm_replica (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE scm_replica
    ADD COLUMN IF NOT EXISTS approval_state varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS hostname varchar(255),
    ADD COLUMN IF NOT EXISTS managed_by_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS master_external_system_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS ssl boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS port integer NOT NULL,
    ADD COLUMN IF NOT EXISTS context_path varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS viewer_path varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS console_port integer NOT NULL,
    ADD COLUMN IF NOT EXISTS cmd_poll_period integer NOT NULL,
    ADD COLUMN IF NOT EXISTS cmd_concurrency_long integer NOT NULL,
    ADD COLUMN IF NOT EXISTS cmd_concurrency_short integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_last_contact timestamp;
CREATE UNIQUE INDEX IF NOT EXISTS scm_replica_hostname_key ON scm_replica (hostname);

-- entity ReplicaRepository
CREATE TABLE IF NOT EXISTS scm_replica_repository (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE scm_replica_repository
    ADD COLUMN IF NOT EXISTS replica_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS repository_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS status varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS initialized boolean NOT NULL;

-- entity Repository; fields RepositoryFields
CREATE TABLE IF NOT EXISTS scm_repository (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE scm_repository
    ADD COLUMN IF NOT EXISTS system_id varchar(255),
    ADD COLUMN IF NOT EXISTS repository_path varchar(255),
    ADD COLUMN IF NOT EXISTS id_required_on_commit boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS hide_monitoring_details boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS search_enabled boolean NOT NULL;

-- entity SearchOrFilter; fields SearchOrFilterFields
CREATE TABLE IF NOT EXISTS search_or_filter (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE search_or_filter
    ADD COLUMN IF NOT EXISTS user_id varchar(255),
    ADD COLUMN IF NOT EXISTS folder_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS type varchar(255);

-- entity SearchOrFilterField; fields SearchOrFilterFieldFields
CREATE TABLE IF NOT EXISTS search_or_filter_field (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE search_or_filter_field
    ADD COLUMN IF NOT EXISTS search_or_filter_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS string_value varchar(255),
    ADD COLUMN IF NOT EXISTS date_value timestamp,
    ADD COLUMN IF NOT EXISTS boolean_value boolean;

-- entity Comment; fields CommentFields
CREATE TABLE IF NOT EXISTS sfcomment (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE sfcomment
    ADD COLUMN IF NOT EXISTS object_id varchar(255),
    ADD COLUMN IF NOT EXISTS description text,
    ADD COLUMN IF NOT EXISTS transaction_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255);

-- entity Group; fields GroupFields
CREATE TABLE IF NOT EXISTS sfgroup (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE sfgroup
    ADD COLUMN IF NOT EXISTS full_name varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity JPAUser; fields UserFields
CREATE TABLE IF NOT EXISTS sfuser (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE sfuser
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS username varchar(255),
    ADD COLUMN IF NOT EXISTS password varchar(255),
    ADD COLUMN IF NOT EXISTS email varchar(255),
    ADD COLUMN IF NOT EXISTS alternate_email_1 varchar(255),
    ADD COLUMN IF NOT EXISTS alternate_email_2 varchar(255),
    ADD COLUMN IF NOT EXISTS alternate_email_3 varchar(255),
    ADD COLUMN IF NOT EXISTS full_name varchar(255),
    ADD COLUMN IF NOT EXISTS company_name varchar(255),
    ADD COLUMN IF NOT EXISTS is_super_user boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS is_restricted_user boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS is_eula_accepted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS locale varchar(255),
    ADD COLUMN IF NOT EXISTS profile_file_id varchar(255),
    ADD COLUMN IF NOT EXISTS detail varchar(255),
    ADD COLUMN IF NOT EXISTS last_password_change timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS time_zone varchar(255),
    ADD COLUMN IF NOT EXISTS activation_code varchar(255),
    ADD COLUMN IF NOT EXISTS email_verification_code varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS is_special_user boolean NOT NULL;

-- entity StoredFile; fields StoredFileFields
CREATE TABLE IF NOT EXISTS stored_file (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE stored_file
    ADD COLUMN IF NOT EXISTS raw_file_id varchar(255),
    ADD COLUMN IF NOT EXISTS file_name varchar(255),
    ADD COLUMN IF NOT EXISTS mime_type varchar(255),
    ADD COLUMN IF NOT EXISTS file_size bigint NOT NULL,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity StoredMessage
CREATE TABLE IF NOT EXISTS stored_message (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE stored_message
    ADD COLUMN IF NOT EXISTS content bytea,
    ADD COLUMN IF NOT EXISTS queue varchar(255),
    ADD COLUMN IF NOT EXISTS sequence bigint;

-- entity JPATag; fields TagFields
CREATE TABLE IF NOT EXISTS tag (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE tag
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_deleted timestamp;
CREATE UNIQUE INDEX IF NOT EXISTS tag_id_key ON tag (id);

-- entity JPATagArtifactMapping; fields TagArtifactMappingFields
CREATE TABLE IF NOT EXISTS tag_artifact_mapping (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE tag_artifact_mapping
    ADD COLUMN IF NOT EXISTS tag_id varchar(255),
    ADD COLUMN IF NOT EXISTS artifact_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255);

-- entity JPATagDocumentMapping
CREATE TABLE IF NOT EXISTS tag_document_mapping (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE tag_document_mapping
    ADD COLUMN IF NOT EXISTS tag_id varchar(255),
    ADD COLUMN IF NOT EXISTS document_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255);

-- entity TaskAlertPreference
CREATE TABLE IF NOT EXISTS task_alert_pref (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE task_alert_pref
    ADD COLUMN IF NOT EXISTS days_overdue integer NOT NULL,
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS send_alerts boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS send_to_creator boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS send_to_role boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS send_to_users boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS user_ids varchar(255);

-- entity TaskStatistic; fields TaskStatisticFields
CREATE TABLE IF NOT EXISTS task_statistic (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE task_statistic
    ADD COLUMN IF NOT EXISTS stat_date timestamp,
    ADD COLUMN IF NOT EXISTS context varchar(255),
    ADD COLUMN IF NOT EXISTS created integer NOT NULL,
    ADD COLUMN IF NOT EXISTS edited integer NOT NULL,
    ADD COLUMN IF NOT EXISTS opened integer NOT NULL,
    ADD COLUMN IF NOT EXISTS closed integer NOT NULL,
    ADD COLUMN IF NOT EXISTS priority_highest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS priority_high integer NOT NULL,
    ADD COLUMN IF NOT EXISTS priority_medium integer NOT NULL,
    ADD COLUMN IF NOT EXISTS priority_low integer NOT NULL,
    ADD COLUMN IF NOT EXISTS priority_lowest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_alert integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_alert_priority_highest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_alert_priority_high integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_alert_priority_medium integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_alert_priority_low integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_alert_priority_lowest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_complete integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_complete_priority_highest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_complete_priority_high integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_complete_priority_medium integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_complete_priority_low integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_complete_priority_lowest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_not_started integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_not_started_priority_highest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_not_started_priority_high integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_not_started_priority_medium integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_not_started_priority_low integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_not_started_priority_lowest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_ok integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_ok_priority_highest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_ok_priority_high integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_ok_priority_medium integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_ok_priority_low integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_ok_priority_lowest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_warning integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_warning_priority_highest integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_warning_priority_high integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_warning_priority_medium integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_warning_priority_low integer NOT NULL,
    ADD COLUMN IF NOT EXISTS status_warning_priority_lowest integer NOT NULL;

-- entity JPATaskboardBacklogPreference
CREATE TABLE IF NOT EXISTS taskboard_backlog_preference (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE taskboard_backlog_preference
    ADD COLUMN IF NOT EXISTS backlog_tracker_id varchar(255),
    ADD COLUMN IF NOT EXISTS backlog_size_field varchar(255),
    ADD COLUMN IF NOT EXISTS taskboard_preference_id integer;

-- entity JPATaskboardPreference
CREATE TABLE IF NOT EXISTS taskboard_preference (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE taskboard_preference
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS task_tracker_id varchar(255),
    ADD COLUMN IF NOT EXISTS task_effort_field varchar(255);

-- entity JPATaskboardStatusPreference
CREATE TABLE IF NOT EXISTS taskboard_status_preference (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE taskboard_status_preference
    ADD COLUMN IF NOT EXISTS task_status_fv varchar(255),
    ADD COLUMN IF NOT EXISTS taskboard_preference_id integer;

-- entity TaskAppFolder; fields TaskAppFolderFields
CREATE TABLE IF NOT EXISTS taskmgr_app_folder (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE taskmgr_app_folder
    ADD COLUMN IF NOT EXISTS status_rollup varchar(255);

-- entity Task; fields TaskFields
CREATE TABLE IF NOT EXISTS taskmgr_task (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE taskmgr_task
    ADD COLUMN IF NOT EXISTS accomplishments varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS end_date timestamp,
    ADD COLUMN IF NOT EXISTS estimated_hours integer NOT NULL,
    ADD COLUMN IF NOT EXISTS estimation_start timestamp,
    ADD COLUMN IF NOT EXISTS include_weekends boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS issues varchar(255),
    ADD COLUMN IF NOT EXISTS planned varchar(255),
    ADD COLUMN IF NOT EXISTS priority integer NOT NULL,
    ADD COLUMN IF NOT EXISTS required_hours integer NOT NULL,
    ADD COLUMN IF NOT EXISTS start_date timestamp,
    ADD COLUMN IF NOT EXISTS status varchar(255);

-- entity TaskGroup; fields TaskGroupFields
CREATE TABLE IF NOT EXISTS taskmgr_task_group (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE taskmgr_task_group
    ADD COLUMN IF NOT EXISTS overdue_tasks boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS status varchar(255),
    ADD COLUMN IF NOT EXISTS status_rollup varchar(255);

-- entity JPATeam
CREATE TABLE IF NOT EXISTS team (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE team
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS description varchar(255),
    ADD COLUMN IF NOT EXISTS parent_team_id varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS profile_file_id varchar(255),
    ADD COLUMN IF NOT EXISTS team_owner_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity JPATeamArtifactsViewPreference
CREATE TABLE IF NOT EXISTS team_artifacts_view_preference (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE team_artifacts_view_preference
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS user_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS visible_columns varchar(255),
    ADD COLUMN IF NOT EXISTS default_preference boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS sort_columns varchar(255),
    ADD COLUMN IF NOT EXISTS sort_orders varchar(255),
    ADD COLUMN IF NOT EXISTS is_shared boolean NOT NULL;

-- entity JPATeamMembership
CREATE TABLE IF NOT EXISTS team_membership (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE team_membership
    ADD COLUMN IF NOT EXISTS user_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS last_modified_by_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS team_surrogate_id integer NOT NULL;

-- entity ToolMapping
CREATE TABLE IF NOT EXISTS tool_mapping (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE tool_mapping
    ADD COLUMN IF NOT EXISTS tool_id varchar(255);

-- entity Tracker; fields TrackerFields
CREATE TABLE IF NOT EXISTS tracker (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE tracker
    ADD COLUMN IF NOT EXISTS tracker_unit_id varchar(255),
    ADD COLUMN IF NOT EXISTS auto_assign_field varchar(255),
    ADD COLUMN IF NOT EXISTS planning_tool_enabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS planning_tool_field varchar(255),
    ADD COLUMN IF NOT EXISTS icon varchar(255),
    ADD COLUMN IF NOT EXISTS remaining_effort_disabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS estimated_effort_disabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS actual_effort_disabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS points_disabled boolean NOT NULL,
    ADD COLUMN IF NOT EXISTS autosum_foreign_children boolean NOT NULL;

-- entity TrackerUnit
CREATE TABLE IF NOT EXISTS tracker_unit (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE tracker_unit
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS name varchar(255),
    ADD COLUMN IF NOT EXISTS base_unit_id varchar(255),
    ADD COLUMN IF NOT EXISTS multiplier integer NOT NULL,
    ADD COLUMN IF NOT EXISTS display_position integer NOT NULL,
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS last_modified_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS is_deleted boolean NOT NULL;

-- entity Transition
CREATE TABLE IF NOT EXISTS transition (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE transition
    ADD COLUMN IF NOT EXISTS field_id varchar(255),
    ADD COLUMN IF NOT EXISTS from_value_id varchar(255),
    ADD COLUMN IF NOT EXISTS to_value_id varchar(255);

-- entity TransitionHiddenField
CREATE TABLE IF NOT EXISTS transition_hidden_field (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE transition_hidden_field
    ADD COLUMN IF NOT EXISTS hidden_field varchar(255),
    ADD COLUMN IF NOT EXISTS transition_id varchar(255);

-- entity TransitionRequiredField
CREATE TABLE IF NOT EXISTS transition_required_field (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE transition_required_field
    ADD COLUMN IF NOT EXISTS required_field varchar(255),
    ADD COLUMN IF NOT EXISTS transition_id varchar(255);

-- entity TransitionRole
CREATE TABLE IF NOT EXISTS transition_role (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE transition_role
    ADD COLUMN IF NOT EXISTS role_id varchar(255),
    ADD COLUMN IF NOT EXISTS transition_id varchar(255);

-- collection JPAUser; entity JPAUserLicense; fields UserLicenseFields
CREATE TABLE IF NOT EXISTS user_license (surrogate_id integer NOT NULL DEFAULT nextval('user_license_seq'), PRIMARY KEY (surrogate_id));
ALTER TABLE user_license
    ADD COLUMN IF NOT EXISTS user_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS license_type varchar(255);

-- entity JPAUserLogin; fields UserLoginFields
CREATE TABLE IF NOT EXISTS user_login (id integer NOT NULL, PRIMARY KEY (id));
ALTER TABLE user_login
    ADD COLUMN IF NOT EXISTS user_surrogate_id integer NOT NULL,
    ADD COLUMN IF NOT EXISTS last_login timestamp,
    ADD COLUMN IF NOT EXISTS previous_last_login timestamp,
    ADD COLUMN IF NOT EXISTS failed_login_count integer NOT NULL;

-- entity UserSession
CREATE TABLE IF NOT EXISTS user_session (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE user_session
    ADD COLUMN IF NOT EXISTS current_user_id varchar(255),
    ADD COLUMN IF NOT EXISTS client_session_id varchar(255),
    ADD COLUMN IF NOT EXISTS date_created timestamp;

-- entity JPAUserVault
CREATE TABLE IF NOT EXISTS user_vault (surrogate_id integer NOT NULL, PRIMARY KEY (surrogate_id));
ALTER TABLE user_vault
    ADD COLUMN IF NOT EXISTS id varchar(255),
    ADD COLUMN IF NOT EXISTS user_surrogate_id integer,
    ADD COLUMN IF NOT EXISTS project_id varchar(255),
    ADD COLUMN IF NOT EXISTS value varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS date_last_modified timestamp;

-- entity WikiPage; fields WikiPageFields
CREATE TABLE IF NOT EXISTS wiki_page (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE wiki_page
    ADD COLUMN IF NOT EXISTS latest_version_id varchar(255);

-- entity WikiPageReference; fields WikiPageReferenceFields
CREATE TABLE IF NOT EXISTS wiki_page_reference (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE wiki_page_reference
    ADD COLUMN IF NOT EXISTS wiki_page_id varchar(255),
    ADD COLUMN IF NOT EXISTS target_page_name varchar(255);

-- entity WikiPageVersion; fields WikiPageVersionFields
CREATE TABLE IF NOT EXISTS wiki_page_version (id varchar(255) NOT NULL, PRIMARY KEY (id));
ALTER TABLE wiki_page_version
    ADD COLUMN IF NOT EXISTS version_comment varchar(255),
    ADD COLUMN IF NOT EXISTS version integer NOT NULL,
    ADD COLUMN IF NOT EXISTS date_created timestamp,
    ADD COLUMN IF NOT EXISTS created_by_id varchar(255),
    ADD COLUMN IF NOT EXISTS stored_file_id varchar(255),
    ADD COLUMN IF NOT EXISTS wiki_page_id varchar(255);

-- XidQueries SQL
CREATE TABLE IF NOT EXISTS xid_mapping ();
ALTER TABLE xid_mapping
    ADD COLUMN IF NOT EXISTS old_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS new_id varchar(255) NOT NULL,
    ADD COLUMN IF NOT EXISTS project_path varchar(255);

