package com.jalvinex.sf.server.services.configuration;

import com.jalvinex.sf.server.services.core.EntityDO;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The site configuration: the settings the site administrator chooses for the whole site (hosts and
 * paths, password and user account rules, limits, editors, enabled features). The values are read
 * from the site configuration; every setting is a bean property of the same name.
 */
public class ConfigurationDO extends EntityDO {

    private static final long serialVersionUID = -702813828686533937L;

    private String mActivationCodeTimeout;

    private int mAdhocQueryConnectionTimeout;

    private int mAdhocQueryResultsLimit;

    private String mAdminEmail;

    private boolean mAllowAnonymousAccessToDomainHome;

    private boolean mAllowCaseInsensitiveLogin;

    private boolean mAllowPasswordDictionaryWord;

    private boolean mAllowUsernameInPassword;

    private String mAllowedAssociationTypeOnDocumentCreate;

    private String mApplicationBuildNumber;

    private String mApplicationHost;

    private String mApplicationVersion;

    private boolean mApproveNewUserAccounts;

    private String mArtifactDescEditor;

    private int mArtifactListLimit;

    private String mArtifactRejectContent;

    private String mAutoUpdateFile;

    private String mAvatarsLocation;

    private int mBatchSizePlanningFolderTreeView;

    private int mBatchSizePlanningFolderTreeViewIE6IE7;

    private int mBccMailBatchSize;

    private String mDatabaseUsername;

    private boolean mDatamartEnabled;

    private String mDefaultProjectAccess;

    private boolean mDisableDocumentReview;

    private boolean mDisableDocumentStatusButton;

    private boolean mDisablePlanningFolderSnapshot;

    private boolean mDisableProfileDetail;

    private boolean mDisableProfilePicture;

    private boolean mDisableRemotePublishing;

    private String mDisableTypeRestricted;

    private String mDisableTypeUnrestricted;

    private boolean mDisableUserSelfCreation;

    private boolean mDisableVelocityCache;

    private String mDiscussionAddHeaders;

    private String mDiscussionDropMimeTypes;

    private int mDiscussionEmailMonitoring;

    private int mDiscussionEmailPosting;

    private String mDiscussionForumEditor;

    private int mDiscussionMaxAttachmentSize;

    private String mDiscussionPostEditor;

    private String mDiscussionRejectContent;

    private String mDiscussionRejectHeaders;

    private String mDiscussionRejectMimeTypes;

    private String mDiscussionRemoveHeaders;

    private int mDiscussionWebPosting;

    private int mDocumentMaxFileUploadSize;

    private int mDocumentOnlineEditableMaxFilesize;

    private String mDotnetPassword;

    private String mDotnetServiceName;

    private String mDotnetServiceUrl;

    private String mDotnetUser;

    private String mElasticCodeSearchIndexName;

    private int mElasticCodeSearchReplicaCount;

    private int mElasticCodeSearchShardCount;

    private String mElasticCodeSearchUrl;

    private String mEmailFqdn;

    private boolean mEnableBccMonitoring;

    private boolean mEnableCustomEventHandlers;

    private boolean mEnableDiscussionFeed;

    private boolean mEnableNewsFeed;

    private boolean mEnableRss;

    private boolean mEnableTrackerFeed;

    private String mFileStorageLocation;

    private String mForbiddenPassword;

    private String mHelpTopicPath;

    private boolean mHttpOnlyCookie;

    private boolean mIncludeOrganizationField;

    private String mInitialPasswordChangeActivationCodeTimeout;

    private boolean mIsActivityGraphDisabled;

    private boolean mIsAllowNoPasswordOnUserCreation;

    private boolean mIsEnableDependencyWithOneEditPermission;

    private boolean mIsHostedMode;

    private boolean mIsIntegrationServersCreationDisabled;

    private boolean mIsLinuxUsernameMode;

    private boolean mIsOrganizationEditable;

    private boolean mIsPlanningToolEnabled;

    private boolean mIsRelaxedUsernameMode;

    private boolean mIsRequireEula;

    private boolean mIsSoapRedirectPostOnlyMode;

    private boolean mIsUsingExternalUserAuthentication;

    private boolean mIsWikiWysiwygEditorEnabled;

    private String mLogDir;

    private int mLoginAttemptLock;

    private String mMTAHost;

    private String mMailCharacterEncodingMultibyte;

    private int mMaxDataPointsForBurndown;

    private int mMaxNumberReplicaCommandRetransmissions;

    private int mMaxNumberPagesPlanningFolderTreeView;

    private int mMaxNumberPagesPlanningFolderTreeViewIE6IE7;

    private int mMaximumEvent2SearchThreads;

    private int mMaximumEvent2Threads;

    private int mMaxPasswordLength;

    private int mMaxPostsPerMinute;

    private int mMaxReportRows;

    private int mMinimumPasswordLength;

    private int mMinimumUsernameLength;

    private boolean mMonitoringEmailCcSelfDefault;

    private boolean mMonitoringEmailFromAdministrator;

    private boolean mNeedPermissionToViewFullUserDetails;

    private boolean mNotifySiteAdminsForSiteActivities;

    private int mNumberTrackerIcons;

    private String mOverridesDir;

    private int mPaginationBatchSize;

    private String mPasswordControlEffectiveDate;

    private int mPasswordDeletePeriod;

    private int mPasswordDisablePeriod;

    private int mPasswordExpiryPeriod;

    private int mPasswordHistoryAge;

    private boolean mPasswordRequiresMixedCase;

    private boolean mPasswordRequiresNonAlphaNum;

    private boolean mPasswordRequiresNumber;

    private int mPasswordWarningPeriod;

    private int mPlanningBoardSwimLaneLimit;

    private String mPlanningFolderDescEditor;

    private boolean mProjectAccessEditable;

    private String mProjectPathSeparator;

    private String mPublicFqdn;

    private String mRemotePublishDir;

    private String mReportingDatabaseUsername;

    private boolean mReportsEnableReportGeneration;

    private String mRequestHeaderForRemoteHost;

    private boolean mRequireArtifactToBeOpenOnDocumentAssociation;

    private boolean mRequireAssociationOnDocumentCreate;

    private boolean mRequirePasswordSecurity;

    private boolean mRequireRandomAdminPassword;

    private boolean mRequireUserPasswordChange;

    private boolean mRestrictCreateProject;

    private boolean mRestrictCreateProjectTemplate;

    private boolean mRestrictEditProjectName;

    private boolean mRestrictJoinProject;

    private boolean mRestrictManageProjectCategory;

    private String mRootUrl;

    private String mSafeDownloadMode;

    private String mScmAdminPassword;

    private String mScmUserEncryptedPassword;

    private String mSearchRmiHost;

    private String mSearchRmiPort;

    private String mServerName;

    private boolean mSessionCookiesOnly;

    private long mSfceDaemonSleepPeriod;

    private boolean mShowMonitoringStatus;

    private boolean mShowProjectTemplateDetailToNonSiteAdmins;

    private int mSoapArtifactListLimit;

    private String mSoapSharedSecret;

    private boolean mSuppressCtfUserNameHeader;

    private String mSystemDefaultExportEncoding;

    private Locale mSystemDefaultLocale;

    private String mSystemEmail;

    private String mSystemEmailName;

    private ArrayList<Locale> mSystemSupportedLocales;

    private int mTextFlexFieldMaxLength;

    private boolean mTopButtons;

    private boolean mUseBrowserCachePassword;

    private boolean mUseStaticSenderEmail;

    private String mUserAccountRestricted;

    private boolean mUserMonitoringRemoveEnabled;

    private int mUserResourceCacheMaxSizeLimit;

    private String mUsersWithNoExpiryPassword;

    private String mVersion;

    private boolean mElasticCodeSearchEnabled;

    /**
     * @return the activation code timeout setting
     */
    public String getActivationCodeTimeout() {
        return mActivationCodeTimeout;
    }

    /**
     * @param activationCodeTimeout the activation code timeout setting
     */
    public void setActivationCodeTimeout(String activationCodeTimeout) {
        mActivationCodeTimeout = activationCodeTimeout;
    }

    /**
     * @return the adhoc query connection timeout setting
     */
    public int getAdhocQueryConnectionTimeout() {
        return mAdhocQueryConnectionTimeout;
    }

    /**
     * @param adhocQueryConnectionTimeout the adhoc query connection timeout setting
     */
    public void setAdhocQueryConnectionTimeout(int adhocQueryConnectionTimeout) {
        mAdhocQueryConnectionTimeout = adhocQueryConnectionTimeout;
    }

    /**
     * @return the adhoc query results limit setting
     */
    public int getAdhocQueryResultsLimit() {
        return mAdhocQueryResultsLimit;
    }

    /**
     * @param adhocQueryResultsLimit the adhoc query results limit setting
     */
    public void setAdhocQueryResultsLimit(int adhocQueryResultsLimit) {
        mAdhocQueryResultsLimit = adhocQueryResultsLimit;
    }

    /**
     * @return the admin email setting
     */
    public String getAdminEmail() {
        return mAdminEmail;
    }

    /**
     * @param adminEmail the admin email setting
     */
    public void setAdminEmail(String adminEmail) {
        mAdminEmail = adminEmail;
    }

    /**
     * @return the allow anonymous access to domain home setting
     */
    public boolean getAllowAnonymousAccessToDomainHome() {
        return mAllowAnonymousAccessToDomainHome;
    }

    /**
     * @param allowAnonymousAccessToDomainHome the allow anonymous access to domain home setting
     */
    public void setAllowAnonymousAccessToDomainHome(boolean allowAnonymousAccessToDomainHome) {
        mAllowAnonymousAccessToDomainHome = allowAnonymousAccessToDomainHome;
    }

    /**
     * @return the allow case insensitive login setting
     */
    public boolean getAllowCaseInsensitiveLogin() {
        return mAllowCaseInsensitiveLogin;
    }

    /**
     * @param allowCaseInsensitiveLogin the allow case insensitive login setting
     */
    public void setAllowCaseInsensitiveLogin(boolean allowCaseInsensitiveLogin) {
        mAllowCaseInsensitiveLogin = allowCaseInsensitiveLogin;
    }

    /**
     * @return the allow password dictionary word setting
     */
    public boolean getAllowPasswordDictionaryWord() {
        return mAllowPasswordDictionaryWord;
    }

    /**
     * @param allowPasswordDictionaryWord the allow password dictionary word setting
     */
    public void setAllowPasswordDictionaryWord(boolean allowPasswordDictionaryWord) {
        mAllowPasswordDictionaryWord = allowPasswordDictionaryWord;
    }

    /**
     * @return the allow username in password setting
     */
    public boolean getAllowUsernameInPassword() {
        return mAllowUsernameInPassword;
    }

    /**
     * @param allowUsernameInPassword the allow username in password setting
     */
    public void setAllowUsernameInPassword(boolean allowUsernameInPassword) {
        mAllowUsernameInPassword = allowUsernameInPassword;
    }

    /**
     * @return the allowed association type on document create setting
     */
    public String getAllowedAssociationTypeOnDocumentCreate() {
        return mAllowedAssociationTypeOnDocumentCreate;
    }

    /**
     * @param allowedAssociationTypeOnDocumentCreate the allowed association type on document create setting
     */
    public void setAllowedAssociationTypeOnDocumentCreate(String allowedAssociationTypeOnDocumentCreate) {
        mAllowedAssociationTypeOnDocumentCreate = allowedAssociationTypeOnDocumentCreate;
    }

    /**
     * @return the application build number setting
     */
    public String getApplicationBuildNumber() {
        return mApplicationBuildNumber;
    }

    /**
     * @param applicationBuildNumber the application build number setting
     */
    public void setApplicationBuildNumber(String applicationBuildNumber) {
        mApplicationBuildNumber = applicationBuildNumber;
    }

    /**
     * @return the application host setting
     */
    public String getApplicationHost() {
        return mApplicationHost;
    }

    /**
     * @param applicationHost the application host setting
     */
    public void setApplicationHost(String applicationHost) {
        mApplicationHost = applicationHost;
    }

    /**
     * @return the application version setting
     */
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    /**
     * @param applicationVersion the application version setting
     */
    public void setApplicationVersion(String applicationVersion) {
        mApplicationVersion = applicationVersion;
    }

    /**
     * @return the approve new user accounts setting
     */
    public boolean getApproveNewUserAccounts() {
        return mApproveNewUserAccounts;
    }

    /**
     * @param approveNewUserAccounts the approve new user accounts setting
     */
    public void setApproveNewUserAccounts(boolean approveNewUserAccounts) {
        mApproveNewUserAccounts = approveNewUserAccounts;
    }

    /**
     * @return the artifact desc editor setting
     */
    public String getArtifactDescEditor() {
        return mArtifactDescEditor;
    }

    /**
     * @param artifactDescEditor the artifact desc editor setting
     */
    public void setArtifactDescEditor(String artifactDescEditor) {
        mArtifactDescEditor = artifactDescEditor;
    }

    /**
     * @return the artifact list limit setting
     */
    public int getArtifactListLimit() {
        return mArtifactListLimit;
    }

    /**
     * @param artifactListLimit the artifact list limit setting
     */
    public void setArtifactListLimit(int artifactListLimit) {
        mArtifactListLimit = artifactListLimit;
    }

    /**
     * @return the artifact reject content setting
     */
    public String getArtifactRejectContent() {
        return mArtifactRejectContent;
    }

    /**
     * @param artifactRejectContent the artifact reject content setting
     */
    public void setArtifactRejectContent(String artifactRejectContent) {
        mArtifactRejectContent = artifactRejectContent;
    }

    /**
     * @return the auto update file setting
     */
    public String getAutoUpdateFile() {
        return mAutoUpdateFile;
    }

    /**
     * @param autoUpdateFile the auto update file setting
     */
    public void setAutoUpdateFile(String autoUpdateFile) {
        mAutoUpdateFile = autoUpdateFile;
    }

    /**
     * @return the avatars location setting
     */
    public String getAvatarsLocation() {
        return mAvatarsLocation;
    }

    /**
     * @param avatarsLocation the avatars location setting
     */
    public void setAvatarsLocation(String avatarsLocation) {
        mAvatarsLocation = avatarsLocation;
    }

    /**
     * @return the batch size planning folder tree view setting
     */
    public int getBatchSizePlanningFolderTreeView() {
        return mBatchSizePlanningFolderTreeView;
    }

    /**
     * @param batchSizePlanningFolderTreeView the batch size planning folder tree view setting
     */
    public void setBatchSizePlanningFolderTreeView(int batchSizePlanningFolderTreeView) {
        mBatchSizePlanningFolderTreeView = batchSizePlanningFolderTreeView;
    }

    /**
     * @return the batch size planning folder tree view setting for old browsers (IE6 and IE7)
     */
    public int getBatchSizePlanningFolderTreeViewIE6IE7() {
        return mBatchSizePlanningFolderTreeViewIE6IE7;
    }

    /**
     * @param batchSizePlanningFolderTreeViewIE6IE7 the batch size planning folder tree view setting for old browsers (IE6 and IE7)
     */
    public void setBatchSizePlanningFolderTreeViewIE6IE7(int batchSizePlanningFolderTreeViewIE6IE7) {
        mBatchSizePlanningFolderTreeViewIE6IE7 = batchSizePlanningFolderTreeViewIE6IE7;
    }

    /**
     * @return the bcc mail batch size setting
     */
    public int getBccMailBatchSize() {
        return mBccMailBatchSize;
    }

    /**
     * @param bccMailBatchSize the bcc mail batch size setting
     */
    public void setBccMailBatchSize(int bccMailBatchSize) {
        mBccMailBatchSize = bccMailBatchSize;
    }

    /**
     * @return the database username setting
     */
    public String getDatabaseUsername() {
        return mDatabaseUsername;
    }

    /**
     * @param databaseUsername the database username setting
     */
    public void setDatabaseUsername(String databaseUsername) {
        mDatabaseUsername = databaseUsername;
    }

    /**
     * @return the datamart enabled setting
     */
    public boolean getDatamartEnabled() {
        return mDatamartEnabled;
    }

    /**
     * @param datamartEnabled the datamart enabled setting
     */
    public void setDatamartEnabled(boolean datamartEnabled) {
        mDatamartEnabled = datamartEnabled;
    }

    /**
     * @return the default project access setting
     */
    public String getDefaultProjectAccess() {
        return mDefaultProjectAccess;
    }

    /**
     * @param defaultProjectAccess the default project access setting
     */
    public void setDefaultProjectAccess(String defaultProjectAccess) {
        mDefaultProjectAccess = defaultProjectAccess;
    }

    /**
     * @return the disable document review setting
     */
    public boolean getDisableDocumentReview() {
        return mDisableDocumentReview;
    }

    /**
     * @param disableDocumentReview the disable document review setting
     */
    public void setDisableDocumentReview(boolean disableDocumentReview) {
        mDisableDocumentReview = disableDocumentReview;
    }

    /**
     * @return the disable document status button setting
     */
    public boolean getDisableDocumentStatusButton() {
        return mDisableDocumentStatusButton;
    }

    /**
     * @param disableDocumentStatusButton the disable document status button setting
     */
    public void setDisableDocumentStatusButton(boolean disableDocumentStatusButton) {
        mDisableDocumentStatusButton = disableDocumentStatusButton;
    }

    /**
     * @return the disable planning folder snapshot setting
     */
    public boolean getDisablePlanningFolderSnapshot() {
        return mDisablePlanningFolderSnapshot;
    }

    /**
     * @param disablePlanningFolderSnapshot the disable planning folder snapshot setting
     */
    public void setDisablePlanningFolderSnapshot(boolean disablePlanningFolderSnapshot) {
        mDisablePlanningFolderSnapshot = disablePlanningFolderSnapshot;
    }

    /**
     * @return the disable profile detail setting
     */
    public boolean getDisableProfileDetail() {
        return mDisableProfileDetail;
    }

    /**
     * @param disableProfileDetail the disable profile detail setting
     */
    public void setDisableProfileDetail(boolean disableProfileDetail) {
        mDisableProfileDetail = disableProfileDetail;
    }

    /**
     * @return the disable profile picture setting
     */
    public boolean getDisableProfilePicture() {
        return mDisableProfilePicture;
    }

    /**
     * @param disableProfilePicture the disable profile picture setting
     */
    public void setDisableProfilePicture(boolean disableProfilePicture) {
        mDisableProfilePicture = disableProfilePicture;
    }

    /**
     * @return the disable remote publishing setting
     */
    public boolean getDisableRemotePublishing() {
        return mDisableRemotePublishing;
    }

    /**
     * @param disableRemotePublishing the disable remote publishing setting
     */
    public void setDisableRemotePublishing(boolean disableRemotePublishing) {
        mDisableRemotePublishing = disableRemotePublishing;
    }

    /**
     * @return the disable type restricted setting
     */
    public String getDisableTypeRestricted() {
        return mDisableTypeRestricted;
    }

    /**
     * @param disableTypeRestricted the disable type restricted setting
     */
    public void setDisableTypeRestricted(String disableTypeRestricted) {
        mDisableTypeRestricted = disableTypeRestricted;
    }

    /**
     * @return the disable type unrestricted setting
     */
    public String getDisableTypeUnrestricted() {
        return mDisableTypeUnrestricted;
    }

    /**
     * @param disableTypeUnrestricted the disable type unrestricted setting
     */
    public void setDisableTypeUnrestricted(String disableTypeUnrestricted) {
        mDisableTypeUnrestricted = disableTypeUnrestricted;
    }

    /**
     * @return the disable user self creation setting
     */
    public boolean getDisableUserSelfCreation() {
        return mDisableUserSelfCreation;
    }

    /**
     * @param disableUserSelfCreation the disable user self creation setting
     */
    public void setDisableUserSelfCreation(boolean disableUserSelfCreation) {
        mDisableUserSelfCreation = disableUserSelfCreation;
    }

    /**
     * @return the disable velocity cache setting
     */
    public boolean getDisableVelocityCache() {
        return mDisableVelocityCache;
    }

    /**
     * @param disableVelocityCache the disable velocity cache setting
     */
    public void setDisableVelocityCache(boolean disableVelocityCache) {
        mDisableVelocityCache = disableVelocityCache;
    }

    /**
     * @return the discussion add headers setting
     */
    public String getDiscussionAddHeaders() {
        return mDiscussionAddHeaders;
    }

    /**
     * @param discussionAddHeaders the discussion add headers setting
     */
    public void setDiscussionAddHeaders(String discussionAddHeaders) {
        mDiscussionAddHeaders = discussionAddHeaders;
    }

    /**
     * @return the discussion drop mime types setting
     */
    public String getDiscussionDropMimeTypes() {
        return mDiscussionDropMimeTypes;
    }

    /**
     * @param discussionDropMimeTypes the discussion drop mime types setting
     */
    public void setDiscussionDropMimeTypes(String discussionDropMimeTypes) {
        mDiscussionDropMimeTypes = discussionDropMimeTypes;
    }

    /**
     * @return the discussion email monitoring setting
     */
    public int getDiscussionEmailMonitoring() {
        return mDiscussionEmailMonitoring;
    }

    /**
     * @param discussionEmailMonitoring the discussion email monitoring setting
     */
    public void setDiscussionEmailMonitoring(int discussionEmailMonitoring) {
        mDiscussionEmailMonitoring = discussionEmailMonitoring;
    }

    /**
     * @return the discussion email posting setting
     */
    public int getDiscussionEmailPosting() {
        return mDiscussionEmailPosting;
    }

    /**
     * @param discussionEmailPosting the discussion email posting setting
     */
    public void setDiscussionEmailPosting(int discussionEmailPosting) {
        mDiscussionEmailPosting = discussionEmailPosting;
    }

    /**
     * @return the discussion forum editor setting
     */
    public String getDiscussionForumEditor() {
        return mDiscussionForumEditor;
    }

    /**
     * @param discussionForumEditor the discussion forum editor setting
     */
    public void setDiscussionForumEditor(String discussionForumEditor) {
        mDiscussionForumEditor = discussionForumEditor;
    }

    /**
     * @return the discussion max attachment size setting
     */
    public int getDiscussionMaxAttachmentSize() {
        return mDiscussionMaxAttachmentSize;
    }

    /**
     * @param discussionMaxAttachmentSize the discussion max attachment size setting
     */
    public void setDiscussionMaxAttachmentSize(int discussionMaxAttachmentSize) {
        mDiscussionMaxAttachmentSize = discussionMaxAttachmentSize;
    }

    /**
     * @return the discussion post editor setting
     */
    public String getDiscussionPostEditor() {
        return mDiscussionPostEditor;
    }

    /**
     * @param discussionPostEditor the discussion post editor setting
     */
    public void setDiscussionPostEditor(String discussionPostEditor) {
        mDiscussionPostEditor = discussionPostEditor;
    }

    /**
     * @return the discussion reject content setting
     */
    public String getDiscussionRejectContent() {
        return mDiscussionRejectContent;
    }

    /**
     * @param discussionRejectContent the discussion reject content setting
     */
    public void setDiscussionRejectContent(String discussionRejectContent) {
        mDiscussionRejectContent = discussionRejectContent;
    }

    /**
     * @return the discussion reject headers setting
     */
    public String getDiscussionRejectHeaders() {
        return mDiscussionRejectHeaders;
    }

    /**
     * @param discussionRejectHeaders the discussion reject headers setting
     */
    public void setDiscussionRejectHeaders(String discussionRejectHeaders) {
        mDiscussionRejectHeaders = discussionRejectHeaders;
    }

    /**
     * @return the discussion reject mime types setting
     */
    public String getDiscussionRejectMimeTypes() {
        return mDiscussionRejectMimeTypes;
    }

    /**
     * @param discussionRejectMimeTypes the discussion reject mime types setting
     */
    public void setDiscussionRejectMimeTypes(String discussionRejectMimeTypes) {
        mDiscussionRejectMimeTypes = discussionRejectMimeTypes;
    }

    /**
     * @return the discussion remove headers setting
     */
    public String getDiscussionRemoveHeaders() {
        return mDiscussionRemoveHeaders;
    }

    /**
     * @param discussionRemoveHeaders the discussion remove headers setting
     */
    public void setDiscussionRemoveHeaders(String discussionRemoveHeaders) {
        mDiscussionRemoveHeaders = discussionRemoveHeaders;
    }

    /**
     * @return the discussion web posting setting
     */
    public int getDiscussionWebPosting() {
        return mDiscussionWebPosting;
    }

    /**
     * @param discussionWebPosting the discussion web posting setting
     */
    public void setDiscussionWebPosting(int discussionWebPosting) {
        mDiscussionWebPosting = discussionWebPosting;
    }

    /**
     * @return the document max file upload size setting
     */
    public int getDocumentMaxFileUploadSize() {
        return mDocumentMaxFileUploadSize;
    }

    /**
     * @param documentMaxFileUploadSize the document max file upload size setting
     */
    public void setDocumentMaxFileUploadSize(int documentMaxFileUploadSize) {
        mDocumentMaxFileUploadSize = documentMaxFileUploadSize;
    }

    /**
     * @return the document online editable max filesize setting
     */
    public int getDocumentOnlineEditableMaxFilesize() {
        return mDocumentOnlineEditableMaxFilesize;
    }

    /**
     * @param documentOnlineEditableMaxFilesize the document online editable max filesize setting
     */
    public void setDocumentOnlineEditableMaxFilesize(int documentOnlineEditableMaxFilesize) {
        mDocumentOnlineEditableMaxFilesize = documentOnlineEditableMaxFilesize;
    }

    /**
     * @return the dotnet password setting
     */
    public String getDotnetPassword() {
        return mDotnetPassword;
    }

    /**
     * @param dotnetPassword the dotnet password setting
     */
    public void setDotnetPassword(String dotnetPassword) {
        mDotnetPassword = dotnetPassword;
    }

    /**
     * @return the dotnet service name setting
     */
    public String getDotnetServiceName() {
        return mDotnetServiceName;
    }

    /**
     * @param dotnetServiceName the dotnet service name setting
     */
    public void setDotnetServiceName(String dotnetServiceName) {
        mDotnetServiceName = dotnetServiceName;
    }

    /**
     * @return the dotnet service url setting
     */
    public String getDotnetServiceUrl() {
        return mDotnetServiceUrl;
    }

    /**
     * @param dotnetServiceUrl the dotnet service url setting
     */
    public void setDotnetServiceUrl(String dotnetServiceUrl) {
        mDotnetServiceUrl = dotnetServiceUrl;
    }

    /**
     * @return the dotnet user setting
     */
    public String getDotnetUser() {
        return mDotnetUser;
    }

    /**
     * @param dotnetUser the dotnet user setting
     */
    public void setDotnetUser(String dotnetUser) {
        mDotnetUser = dotnetUser;
    }

    /**
     * @return the elastic code search index name setting
     */
    public String getElasticCodeSearchIndexName() {
        return mElasticCodeSearchIndexName;
    }

    /**
     * @param elasticCodeSearchIndexName the elastic code search index name setting
     */
    public void setElasticCodeSearchIndexName(String elasticCodeSearchIndexName) {
        mElasticCodeSearchIndexName = elasticCodeSearchIndexName;
    }

    /**
     * @return the elastic code search replica count setting
     */
    public int getElasticCodeSearchReplicaCount() {
        return mElasticCodeSearchReplicaCount;
    }

    /**
     * @param elasticCodeSearchReplicaCount the elastic code search replica count setting
     */
    public void setElasticCodeSearchReplicaCount(int elasticCodeSearchReplicaCount) {
        mElasticCodeSearchReplicaCount = elasticCodeSearchReplicaCount;
    }

    /**
     * @return the elastic code search shard count setting
     */
    public int getElasticCodeSearchShardCount() {
        return mElasticCodeSearchShardCount;
    }

    /**
     * @param elasticCodeSearchShardCount the elastic code search shard count setting
     */
    public void setElasticCodeSearchShardCount(int elasticCodeSearchShardCount) {
        mElasticCodeSearchShardCount = elasticCodeSearchShardCount;
    }

    /**
     * @return the elastic code search url setting
     */
    public String getElasticCodeSearchUrl() {
        return mElasticCodeSearchUrl;
    }

    /**
     * @param elasticCodeSearchUrl the elastic code search url setting
     */
    public void setElasticCodeSearchUrl(String elasticCodeSearchUrl) {
        mElasticCodeSearchUrl = elasticCodeSearchUrl;
    }

    /**
     * @return the email fqdn setting
     */
    public String getEmailFqdn() {
        return mEmailFqdn;
    }

    /**
     * @param emailFqdn the email fqdn setting
     */
    public void setEmailFqdn(String emailFqdn) {
        mEmailFqdn = emailFqdn;
    }

    /**
     * @return the enable bcc monitoring setting
     */
    public boolean getEnableBccMonitoring() {
        return mEnableBccMonitoring;
    }

    /**
     * @param enableBccMonitoring the enable bcc monitoring setting
     */
    public void setEnableBccMonitoring(boolean enableBccMonitoring) {
        mEnableBccMonitoring = enableBccMonitoring;
    }

    /**
     * @return the enable custom event handlers setting
     */
    public boolean getEnableCustomEventHandlers() {
        return mEnableCustomEventHandlers;
    }

    /**
     * @param enableCustomEventHandlers the enable custom event handlers setting
     */
    public void setEnableCustomEventHandlers(boolean enableCustomEventHandlers) {
        mEnableCustomEventHandlers = enableCustomEventHandlers;
    }

    /**
     * @return the enable discussion feed setting
     */
    public boolean getEnableDiscussionFeed() {
        return mEnableDiscussionFeed;
    }

    /**
     * @param enableDiscussionFeed the enable discussion feed setting
     */
    public void setEnableDiscussionFeed(boolean enableDiscussionFeed) {
        mEnableDiscussionFeed = enableDiscussionFeed;
    }

    /**
     * @return the enable news feed setting
     */
    public boolean getEnableNewsFeed() {
        return mEnableNewsFeed;
    }

    /**
     * @param enableNewsFeed the enable news feed setting
     */
    public void setEnableNewsFeed(boolean enableNewsFeed) {
        mEnableNewsFeed = enableNewsFeed;
    }

    /**
     * @return the enable rss setting
     */
    public boolean getEnableRss() {
        return mEnableRss;
    }

    /**
     * @param enableRss the enable rss setting
     */
    public void setEnableRss(boolean enableRss) {
        mEnableRss = enableRss;
    }

    /**
     * @return the enable tracker feed setting
     */
    public boolean getEnableTrackerFeed() {
        return mEnableTrackerFeed;
    }

    /**
     * @param enableTrackerFeed the enable tracker feed setting
     */
    public void setEnableTrackerFeed(boolean enableTrackerFeed) {
        mEnableTrackerFeed = enableTrackerFeed;
    }

    /**
     * @return the file storage location setting
     */
    public String getFileStorageLocation() {
        return mFileStorageLocation;
    }

    /**
     * @param fileStorageLocation the file storage location setting
     */
    public void setFileStorageLocation(String fileStorageLocation) {
        mFileStorageLocation = fileStorageLocation;
    }

    /**
     * @return the forbidden password setting
     */
    public String getForbiddenPassword() {
        return mForbiddenPassword;
    }

    /**
     * @param forbiddenPassword the forbidden password setting
     */
    public void setForbiddenPassword(String forbiddenPassword) {
        mForbiddenPassword = forbiddenPassword;
    }

    /**
     * @return the help topic path setting
     */
    public String getHelpTopicPath() {
        return mHelpTopicPath;
    }

    /**
     * @param helpTopicPath the help topic path setting
     */
    public void setHelpTopicPath(String helpTopicPath) {
        mHelpTopicPath = helpTopicPath;
    }

    /**
     * @return the http only cookie setting
     */
    public boolean getHttpOnlyCookie() {
        return mHttpOnlyCookie;
    }

    /**
     * @param httpOnlyCookie the http only cookie setting
     */
    public void setHttpOnlyCookie(boolean httpOnlyCookie) {
        mHttpOnlyCookie = httpOnlyCookie;
    }

    /**
     * @return the include organization field setting
     */
    public boolean getIncludeOrganizationField() {
        return mIncludeOrganizationField;
    }

    /**
     * @param includeOrganizationField the include organization field setting
     */
    public void setIncludeOrganizationField(boolean includeOrganizationField) {
        mIncludeOrganizationField = includeOrganizationField;
    }

    /**
     * @return the initial password change activation code timeout setting
     */
    public String getInitialPasswordChangeActivationCodeTimeout() {
        return mInitialPasswordChangeActivationCodeTimeout;
    }

    /**
     * @param initialPasswordChangeActivationCodeTimeout the initial password change activation code timeout setting
     */
    public void setInitialPasswordChangeActivationCodeTimeout(String initialPasswordChangeActivationCodeTimeout) {
        mInitialPasswordChangeActivationCodeTimeout = initialPasswordChangeActivationCodeTimeout;
    }

    /**
     * @return the is activity graph disabled setting
     */
    public boolean getIsActivityGraphDisabled() {
        return mIsActivityGraphDisabled;
    }

    /**
     * @param isActivityGraphDisabled the is activity graph disabled setting
     */
    public void setIsActivityGraphDisabled(boolean isActivityGraphDisabled) {
        mIsActivityGraphDisabled = isActivityGraphDisabled;
    }

    /**
     * @return the is allow no password on user creation setting
     */
    public boolean getIsAllowNoPasswordOnUserCreation() {
        return mIsAllowNoPasswordOnUserCreation;
    }

    /**
     * @param isAllowNoPasswordOnUserCreation the is allow no password on user creation setting
     */
    public void setIsAllowNoPasswordOnUserCreation(boolean isAllowNoPasswordOnUserCreation) {
        mIsAllowNoPasswordOnUserCreation = isAllowNoPasswordOnUserCreation;
    }

    /**
     * @return the is enable dependency with one edit permission setting
     */
    public boolean getIsEnableDependencyWithOneEditPermission() {
        return mIsEnableDependencyWithOneEditPermission;
    }

    /**
     * @param isEnableDependencyWithOneEditPermission the is enable dependency with one edit permission setting
     */
    public void setIsEnableDependencyWithOneEditPermission(boolean isEnableDependencyWithOneEditPermission) {
        mIsEnableDependencyWithOneEditPermission = isEnableDependencyWithOneEditPermission;
    }

    /**
     * @return the is hosted mode setting
     */
    public boolean getIsHostedMode() {
        return mIsHostedMode;
    }

    /**
     * @param isHostedMode the is hosted mode setting
     */
    public void setIsHostedMode(boolean isHostedMode) {
        mIsHostedMode = isHostedMode;
    }

    /**
     * @return the is integration servers creation disabled setting
     */
    public boolean getIsIntegrationServersCreationDisabled() {
        return mIsIntegrationServersCreationDisabled;
    }

    /**
     * @param isIntegrationServersCreationDisabled the is integration servers creation disabled setting
     */
    public void setIsIntegrationServersCreationDisabled(boolean isIntegrationServersCreationDisabled) {
        mIsIntegrationServersCreationDisabled = isIntegrationServersCreationDisabled;
    }

    /**
     * @return the is linux username mode setting
     */
    public boolean getIsLinuxUsernameMode() {
        return mIsLinuxUsernameMode;
    }

    /**
     * @param isLinuxUsernameMode the is linux username mode setting
     */
    public void setIsLinuxUsernameMode(boolean isLinuxUsernameMode) {
        mIsLinuxUsernameMode = isLinuxUsernameMode;
    }

    /**
     * @return the is organization editable setting
     */
    public boolean getIsOrganizationEditable() {
        return mIsOrganizationEditable;
    }

    /**
     * @param isOrganizationEditable the is organization editable setting
     */
    public void setIsOrganizationEditable(boolean isOrganizationEditable) {
        mIsOrganizationEditable = isOrganizationEditable;
    }

    /**
     * @return the is planning tool enabled setting
     */
    public boolean getIsPlanningToolEnabled() {
        return mIsPlanningToolEnabled;
    }

    /**
     * @param isPlanningToolEnabled the is planning tool enabled setting
     */
    public void setIsPlanningToolEnabled(boolean isPlanningToolEnabled) {
        mIsPlanningToolEnabled = isPlanningToolEnabled;
    }

    /**
     * @return the is relaxed username mode setting
     */
    public boolean getIsRelaxedUsernameMode() {
        return mIsRelaxedUsernameMode;
    }

    /**
     * @param isRelaxedUsernameMode the is relaxed username mode setting
     */
    public void setIsRelaxedUsernameMode(boolean isRelaxedUsernameMode) {
        mIsRelaxedUsernameMode = isRelaxedUsernameMode;
    }

    /**
     * @return the is require eula setting
     */
    public boolean getIsRequireEula() {
        return mIsRequireEula;
    }

    /**
     * @param isRequireEula the is require eula setting
     */
    public void setIsRequireEula(boolean isRequireEula) {
        mIsRequireEula = isRequireEula;
    }

    /**
     * @return the is soap redirect post only mode setting
     */
    public boolean getIsSoapRedirectPostOnlyMode() {
        return mIsSoapRedirectPostOnlyMode;
    }

    /**
     * @param isSoapRedirectPostOnlyMode the is soap redirect post only mode setting
     */
    public void setIsSoapRedirectPostOnlyMode(boolean isSoapRedirectPostOnlyMode) {
        mIsSoapRedirectPostOnlyMode = isSoapRedirectPostOnlyMode;
    }

    /**
     * @return the is using external user authentication setting
     */
    public boolean getIsUsingExternalUserAuthentication() {
        return mIsUsingExternalUserAuthentication;
    }

    /**
     * @param isUsingExternalUserAuthentication the is using external user authentication setting
     */
    public void setIsUsingExternalUserAuthentication(boolean isUsingExternalUserAuthentication) {
        mIsUsingExternalUserAuthentication = isUsingExternalUserAuthentication;
    }

    /**
     * @return the is wiki wysiwyg editor enabled setting
     */
    public boolean getIsWikiWysiwygEditorEnabled() {
        return mIsWikiWysiwygEditorEnabled;
    }

    /**
     * @param isWikiWysiwygEditorEnabled the is wiki wysiwyg editor enabled setting
     */
    public void setIsWikiWysiwygEditorEnabled(boolean isWikiWysiwygEditorEnabled) {
        mIsWikiWysiwygEditorEnabled = isWikiWysiwygEditorEnabled;
    }

    /**
     * @return the log dir setting
     */
    public String getLogDir() {
        return mLogDir;
    }

    /**
     * @param logDir the log dir setting
     */
    public void setLogDir(String logDir) {
        mLogDir = logDir;
    }

    /**
     * @return the login attempt lock setting
     */
    public int getLoginAttemptLock() {
        return mLoginAttemptLock;
    }

    /**
     * @param loginAttemptLock the login attempt lock setting
     */
    public void setLoginAttemptLock(int loginAttemptLock) {
        mLoginAttemptLock = loginAttemptLock;
    }

    /**
     * @return the mail transfer agent host setting
     */
    public String getMTAHost() {
        return mMTAHost;
    }

    /**
     * @param mtaHost the mail transfer agent host setting
     */
    public void setMTAHost(String mtaHost) {
        mMTAHost = mtaHost;
    }

    /**
     * @return the mail character encoding multibyte setting
     */
    public String getMailCharacterEncodingMultibyte() {
        return mMailCharacterEncodingMultibyte;
    }

    /**
     * @param mailCharacterEncodingMultibyte the mail character encoding multibyte setting
     */
    public void setMailCharacterEncodingMultibyte(String mailCharacterEncodingMultibyte) {
        mMailCharacterEncodingMultibyte = mailCharacterEncodingMultibyte;
    }

    /**
     * @return the max data points for burndown setting
     */
    public int getMaxDataPointsForBurndown() {
        return mMaxDataPointsForBurndown;
    }

    /**
     * @param maxDataPointsForBurndown the max data points for burndown setting
     */
    public void setMaxDataPointsForBurndown(int maxDataPointsForBurndown) {
        mMaxDataPointsForBurndown = maxDataPointsForBurndown;
    }

    /**
     * @return the maximum number of times a replica command that a replica dropped is sent again
     *         before it is failed
     */
    public int getMaxNumberReplicaCommandRetransmissions() {
        return mMaxNumberReplicaCommandRetransmissions;
    }

    /**
     * @param maxNumberReplicaCommandRetransmissions the maximum number of times a replica command
     *        that a replica dropped is sent again before it is failed
     */
    public void setMaxNumberReplicaCommandRetransmissions(int maxNumberReplicaCommandRetransmissions) {
        mMaxNumberReplicaCommandRetransmissions = maxNumberReplicaCommandRetransmissions;
    }

    /**
     * @return the max number pages planning folder tree view setting
     */
    public int getMaxNumberPagesPlanningFolderTreeView() {
        return mMaxNumberPagesPlanningFolderTreeView;
    }

    /**
     * @param maxNumberPagesPlanningFolderTreeView the max number pages planning folder tree view setting
     */
    public void setMaxNumberPagesPlanningFolderTreeView(int maxNumberPagesPlanningFolderTreeView) {
        mMaxNumberPagesPlanningFolderTreeView = maxNumberPagesPlanningFolderTreeView;
    }

    /**
     * @return the max number pages planning folder tree view setting for old browsers (IE6 and IE7)
     */
    public int getMaxNumberPagesPlanningFolderTreeViewIE6IE7() {
        return mMaxNumberPagesPlanningFolderTreeViewIE6IE7;
    }

    /**
     * @param maxNumberPagesPlanningFolderTreeViewIE6IE7 the max number pages planning folder tree view setting for old browsers (IE6 and IE7)
     */
    public void setMaxNumberPagesPlanningFolderTreeViewIE6IE7(int maxNumberPagesPlanningFolderTreeViewIE6IE7) {
        mMaxNumberPagesPlanningFolderTreeViewIE6IE7 = maxNumberPagesPlanningFolderTreeViewIE6IE7;
    }

    /**
     * @return the number of threads that handle asynchronous events of the event2 service
     */
    public int getMaximumEvent2Threads() {
        return mMaximumEvent2Threads;
    }

    /**
     * @param maximumEvent2Threads the number of threads that handle asynchronous events of the
     *        event2 service
     */
    public void setMaximumEvent2Threads(int maximumEvent2Threads) {
        mMaximumEvent2Threads = maximumEvent2Threads;
    }

    /**
     * @return the number of threads that handle search events of the event2 service
     */
    public int getMaximumEvent2SearchThreads() {
        return mMaximumEvent2SearchThreads;
    }

    /**
     * @param maximumEvent2SearchThreads the number of threads that handle search events of the
     *        event2 service
     */
    public void setMaximumEvent2SearchThreads(int maximumEvent2SearchThreads) {
        mMaximumEvent2SearchThreads = maximumEvent2SearchThreads;
    }

    /**
     * @return the max password length setting
     */
    public int getMaxPasswordLength() {
        return mMaxPasswordLength;
    }

    /**
     * @param maxPasswordLength the max password length setting
     */
    public void setMaxPasswordLength(int maxPasswordLength) {
        mMaxPasswordLength = maxPasswordLength;
    }

    /**
     * @return the max posts per minute setting
     */
    public int getMaxPostsPerMinute() {
        return mMaxPostsPerMinute;
    }

    /**
     * @param maxPostsPerMinute the max posts per minute setting
     */
    public void setMaxPostsPerMinute(int maxPostsPerMinute) {
        mMaxPostsPerMinute = maxPostsPerMinute;
    }

    /**
     * @return the max report rows setting
     */
    public int getMaxReportRows() {
        return mMaxReportRows;
    }

    /**
     * @param maxReportRows the max report rows setting
     */
    public void setMaxReportRows(int maxReportRows) {
        mMaxReportRows = maxReportRows;
    }

    /**
     * @return the minimum password length setting
     */
    public int getMinimumPasswordLength() {
        return mMinimumPasswordLength;
    }

    /**
     * @param minimumPasswordLength the minimum password length setting
     */
    public void setMinimumPasswordLength(int minimumPasswordLength) {
        mMinimumPasswordLength = minimumPasswordLength;
    }

    /**
     * @return the minimum username length setting
     */
    public int getMinimumUsernameLength() {
        return mMinimumUsernameLength;
    }

    /**
     * @param minimumUsernameLength the minimum username length setting
     */
    public void setMinimumUsernameLength(int minimumUsernameLength) {
        mMinimumUsernameLength = minimumUsernameLength;
    }

    /**
     * @return the monitoring email cc self default setting
     */
    public boolean getMonitoringEmailCcSelfDefault() {
        return mMonitoringEmailCcSelfDefault;
    }

    /**
     * @param monitoringEmailCcSelfDefault the monitoring email cc self default setting
     */
    public void setMonitoringEmailCcSelfDefault(boolean monitoringEmailCcSelfDefault) {
        mMonitoringEmailCcSelfDefault = monitoringEmailCcSelfDefault;
    }

    /**
     * @return the monitoring email from administrator setting
     */
    public boolean getMonitoringEmailFromAdministrator() {
        return mMonitoringEmailFromAdministrator;
    }

    /**
     * @param monitoringEmailFromAdministrator the monitoring email from administrator setting
     */
    public void setMonitoringEmailFromAdministrator(boolean monitoringEmailFromAdministrator) {
        mMonitoringEmailFromAdministrator = monitoringEmailFromAdministrator;
    }

    /**
     * @return the need permission to view full user details setting
     */
    public boolean getNeedPermissionToViewFullUserDetails() {
        return mNeedPermissionToViewFullUserDetails;
    }

    /**
     * @param needPermissionToViewFullUserDetails the need permission to view full user details setting
     */
    public void setNeedPermissionToViewFullUserDetails(boolean needPermissionToViewFullUserDetails) {
        mNeedPermissionToViewFullUserDetails = needPermissionToViewFullUserDetails;
    }

    /**
     * @return the notify site admins for site activities setting
     */
    public boolean getNotifySiteAdminsForSiteActivities() {
        return mNotifySiteAdminsForSiteActivities;
    }

    /**
     * @param notifySiteAdminsForSiteActivities the notify site admins for site activities setting
     */
    public void setNotifySiteAdminsForSiteActivities(boolean notifySiteAdminsForSiteActivities) {
        mNotifySiteAdminsForSiteActivities = notifySiteAdminsForSiteActivities;
    }

    /**
     * @return the number tracker icons setting
     */
    public int getNumberTrackerIcons() {
        return mNumberTrackerIcons;
    }

    /**
     * @param numberTrackerIcons the number tracker icons setting
     */
    public void setNumberTrackerIcons(int numberTrackerIcons) {
        mNumberTrackerIcons = numberTrackerIcons;
    }

    /**
     * @return the overrides dir setting
     */
    public String getOverridesDir() {
        return mOverridesDir;
    }

    /**
     * @param overridesDir the overrides dir setting
     */
    public void setOverridesDir(String overridesDir) {
        mOverridesDir = overridesDir;
    }

    /**
     * @return the pagination batch size setting
     */
    public int getPaginationBatchSize() {
        return mPaginationBatchSize;
    }

    /**
     * @param paginationBatchSize the pagination batch size setting
     */
    public void setPaginationBatchSize(int paginationBatchSize) {
        mPaginationBatchSize = paginationBatchSize;
    }

    /**
     * @return the password control effective date setting
     */
    public String getPasswordControlEffectiveDate() {
        return mPasswordControlEffectiveDate;
    }

    /**
     * @param passwordControlEffectiveDate the password control effective date setting
     */
    public void setPasswordControlEffectiveDate(String passwordControlEffectiveDate) {
        mPasswordControlEffectiveDate = passwordControlEffectiveDate;
    }

    /**
     * @return the password delete period setting
     */
    public int getPasswordDeletePeriod() {
        return mPasswordDeletePeriod;
    }

    /**
     * @param passwordDeletePeriod the password delete period setting
     */
    public void setPasswordDeletePeriod(int passwordDeletePeriod) {
        mPasswordDeletePeriod = passwordDeletePeriod;
    }

    /**
     * @return the password disable period setting
     */
    public int getPasswordDisablePeriod() {
        return mPasswordDisablePeriod;
    }

    /**
     * @param passwordDisablePeriod the password disable period setting
     */
    public void setPasswordDisablePeriod(int passwordDisablePeriod) {
        mPasswordDisablePeriod = passwordDisablePeriod;
    }

    /**
     * @return the password expiry period setting
     */
    public int getPasswordExpiryPeriod() {
        return mPasswordExpiryPeriod;
    }

    /**
     * @param passwordExpiryPeriod the password expiry period setting
     */
    public void setPasswordExpiryPeriod(int passwordExpiryPeriod) {
        mPasswordExpiryPeriod = passwordExpiryPeriod;
    }

    /**
     * @return the password history age setting
     */
    public int getPasswordHistoryAge() {
        return mPasswordHistoryAge;
    }

    /**
     * @param passwordHistoryAge the password history age setting
     */
    public void setPasswordHistoryAge(int passwordHistoryAge) {
        mPasswordHistoryAge = passwordHistoryAge;
    }

    /**
     * @return the password requires mixed case setting
     */
    public boolean getPasswordRequiresMixedCase() {
        return mPasswordRequiresMixedCase;
    }

    /**
     * @param passwordRequiresMixedCase the password requires mixed case setting
     */
    public void setPasswordRequiresMixedCase(boolean passwordRequiresMixedCase) {
        mPasswordRequiresMixedCase = passwordRequiresMixedCase;
    }

    /**
     * @return the password requires non alpha num setting
     */
    public boolean getPasswordRequiresNonAlphaNum() {
        return mPasswordRequiresNonAlphaNum;
    }

    /**
     * @param passwordRequiresNonAlphaNum the password requires non alpha num setting
     */
    public void setPasswordRequiresNonAlphaNum(boolean passwordRequiresNonAlphaNum) {
        mPasswordRequiresNonAlphaNum = passwordRequiresNonAlphaNum;
    }

    /**
     * @return the password requires number setting
     */
    public boolean getPasswordRequiresNumber() {
        return mPasswordRequiresNumber;
    }

    /**
     * @param passwordRequiresNumber the password requires number setting
     */
    public void setPasswordRequiresNumber(boolean passwordRequiresNumber) {
        mPasswordRequiresNumber = passwordRequiresNumber;
    }

    /**
     * @return the password warning period setting
     */
    public int getPasswordWarningPeriod() {
        return mPasswordWarningPeriod;
    }

    /**
     * @param passwordWarningPeriod the password warning period setting
     */
    public void setPasswordWarningPeriod(int passwordWarningPeriod) {
        mPasswordWarningPeriod = passwordWarningPeriod;
    }

    /**
     * @return the planning board swim lane limit setting
     */
    public int getPlanningBoardSwimLaneLimit() {
        return mPlanningBoardSwimLaneLimit;
    }

    /**
     * @param planningBoardSwimLaneLimit the planning board swim lane limit setting
     */
    public void setPlanningBoardSwimLaneLimit(int planningBoardSwimLaneLimit) {
        mPlanningBoardSwimLaneLimit = planningBoardSwimLaneLimit;
    }

    /**
     * @return the planning folder desc editor setting
     */
    public String getPlanningFolderDescEditor() {
        return mPlanningFolderDescEditor;
    }

    /**
     * @param planningFolderDescEditor the planning folder desc editor setting
     */
    public void setPlanningFolderDescEditor(String planningFolderDescEditor) {
        mPlanningFolderDescEditor = planningFolderDescEditor;
    }

    /**
     * @return the project access editable setting
     */
    public boolean getProjectAccessEditable() {
        return mProjectAccessEditable;
    }

    /**
     * @param projectAccessEditable the project access editable setting
     */
    public void setProjectAccessEditable(boolean projectAccessEditable) {
        mProjectAccessEditable = projectAccessEditable;
    }

    /**
     * @return the project path separator setting
     */
    public String getProjectPathSeparator() {
        return mProjectPathSeparator;
    }

    /**
     * @param projectPathSeparator the project path separator setting
     */
    public void setProjectPathSeparator(String projectPathSeparator) {
        mProjectPathSeparator = projectPathSeparator;
    }

    /**
     * @return the public fqdn setting
     */
    public String getPublicFqdn() {
        return mPublicFqdn;
    }

    /**
     * @param publicFqdn the public fqdn setting
     */
    public void setPublicFqdn(String publicFqdn) {
        mPublicFqdn = publicFqdn;
    }

    /**
     * @return the remote publish dir setting
     */
    public String getRemotePublishDir() {
        return mRemotePublishDir;
    }

    /**
     * @param remotePublishDir the remote publish dir setting
     */
    public void setRemotePublishDir(String remotePublishDir) {
        mRemotePublishDir = remotePublishDir;
    }

    /**
     * @return the reporting database username setting
     */
    public String getReportingDatabaseUsername() {
        return mReportingDatabaseUsername;
    }

    /**
     * @param reportingDatabaseUsername the reporting database username setting
     */
    public void setReportingDatabaseUsername(String reportingDatabaseUsername) {
        mReportingDatabaseUsername = reportingDatabaseUsername;
    }

    /**
     * @return the reports enable report generation setting
     */
    public boolean getReportsEnableReportGeneration() {
        return mReportsEnableReportGeneration;
    }

    /**
     * @param reportsEnableReportGeneration the reports enable report generation setting
     */
    public void setReportsEnableReportGeneration(boolean reportsEnableReportGeneration) {
        mReportsEnableReportGeneration = reportsEnableReportGeneration;
    }

    /**
     * @return the request header for remote host setting
     */
    public String getRequestHeaderForRemoteHost() {
        return mRequestHeaderForRemoteHost;
    }

    /**
     * @param requestHeaderForRemoteHost the request header for remote host setting
     */
    public void setRequestHeaderForRemoteHost(String requestHeaderForRemoteHost) {
        mRequestHeaderForRemoteHost = requestHeaderForRemoteHost;
    }

    /**
     * @return the require artifact to be open on document association setting
     */
    public boolean getRequireArtifactToBeOpenOnDocumentAssociation() {
        return mRequireArtifactToBeOpenOnDocumentAssociation;
    }

    /**
     * @param requireArtifactToBeOpenOnDocumentAssociation the require artifact to be open on document association setting
     */
    public void setRequireArtifactToBeOpenOnDocumentAssociation(boolean requireArtifactToBeOpenOnDocumentAssociation) {
        mRequireArtifactToBeOpenOnDocumentAssociation = requireArtifactToBeOpenOnDocumentAssociation;
    }

    /**
     * @return the require association on document create setting
     */
    public boolean getRequireAssociationOnDocumentCreate() {
        return mRequireAssociationOnDocumentCreate;
    }

    /**
     * @param requireAssociationOnDocumentCreate the require association on document create setting
     */
    public void setRequireAssociationOnDocumentCreate(boolean requireAssociationOnDocumentCreate) {
        mRequireAssociationOnDocumentCreate = requireAssociationOnDocumentCreate;
    }

    /**
     * @return the require password security setting
     */
    public boolean getRequirePasswordSecurity() {
        return mRequirePasswordSecurity;
    }

    /**
     * @param requirePasswordSecurity the require password security setting
     */
    public void setRequirePasswordSecurity(boolean requirePasswordSecurity) {
        mRequirePasswordSecurity = requirePasswordSecurity;
    }

    /**
     * @return the require random admin password setting
     */
    public boolean getRequireRandomAdminPassword() {
        return mRequireRandomAdminPassword;
    }

    /**
     * @param requireRandomAdminPassword the require random admin password setting
     */
    public void setRequireRandomAdminPassword(boolean requireRandomAdminPassword) {
        mRequireRandomAdminPassword = requireRandomAdminPassword;
    }

    /**
     * @return the require user password change setting
     */
    public boolean getRequireUserPasswordChange() {
        return mRequireUserPasswordChange;
    }

    /**
     * @param requireUserPasswordChange the require user password change setting
     */
    public void setRequireUserPasswordChange(boolean requireUserPasswordChange) {
        mRequireUserPasswordChange = requireUserPasswordChange;
    }

    /**
     * @return the restrict create project setting
     */
    public boolean getRestrictCreateProject() {
        return mRestrictCreateProject;
    }

    /**
     * @param restrictCreateProject the restrict create project setting
     */
    public void setRestrictCreateProject(boolean restrictCreateProject) {
        mRestrictCreateProject = restrictCreateProject;
    }

    /**
     * @return the restrict create project template setting
     */
    public boolean getRestrictCreateProjectTemplate() {
        return mRestrictCreateProjectTemplate;
    }

    /**
     * @param restrictCreateProjectTemplate the restrict create project template setting
     */
    public void setRestrictCreateProjectTemplate(boolean restrictCreateProjectTemplate) {
        mRestrictCreateProjectTemplate = restrictCreateProjectTemplate;
    }

    /**
     * @return the restrict edit project name setting
     */
    public boolean getRestrictEditProjectName() {
        return mRestrictEditProjectName;
    }

    /**
     * @param restrictEditProjectName the restrict edit project name setting
     */
    public void setRestrictEditProjectName(boolean restrictEditProjectName) {
        mRestrictEditProjectName = restrictEditProjectName;
    }

    /**
     * @return the restrict join project setting
     */
    public boolean getRestrictJoinProject() {
        return mRestrictJoinProject;
    }

    /**
     * @param restrictJoinProject the restrict join project setting
     */
    public void setRestrictJoinProject(boolean restrictJoinProject) {
        mRestrictJoinProject = restrictJoinProject;
    }

    /**
     * @return the restrict manage project category setting
     */
    public boolean getRestrictManageProjectCategory() {
        return mRestrictManageProjectCategory;
    }

    /**
     * @param restrictManageProjectCategory the restrict manage project category setting
     */
    public void setRestrictManageProjectCategory(boolean restrictManageProjectCategory) {
        mRestrictManageProjectCategory = restrictManageProjectCategory;
    }

    /**
     * @return the root url setting
     */
    public String getRootUrl() {
        return mRootUrl;
    }

    /**
     * @param rootUrl the root url setting
     */
    public void setRootUrl(String rootUrl) {
        mRootUrl = rootUrl;
    }

    /**
     * @return the safe download mode setting
     */
    public String getSafeDownloadMode() {
        return mSafeDownloadMode;
    }

    /**
     * @param safeDownloadMode the safe download mode setting
     */
    public void setSafeDownloadMode(String safeDownloadMode) {
        mSafeDownloadMode = safeDownloadMode;
    }

    /**
     * @return the scm admin password setting
     */
    public String getScmAdminPassword() {
        return mScmAdminPassword;
    }

    /**
     * @param scmAdminPassword the scm admin password setting
     */
    public void setScmAdminPassword(String scmAdminPassword) {
        mScmAdminPassword = scmAdminPassword;
    }

    /**
     * @return the scm user encrypted password setting
     */
    public String getScmUserEncryptedPassword() {
        return mScmUserEncryptedPassword;
    }

    /**
     * @param scmUserEncryptedPassword the scm user encrypted password setting
     */
    public void setScmUserEncryptedPassword(String scmUserEncryptedPassword) {
        mScmUserEncryptedPassword = scmUserEncryptedPassword;
    }

    /**
     * @return the search rmi host setting
     */
    public String getSearchRmiHost() {
        return mSearchRmiHost;
    }

    /**
     * @param searchRmiHost the search rmi host setting
     */
    public void setSearchRmiHost(String searchRmiHost) {
        mSearchRmiHost = searchRmiHost;
    }

    /**
     * @return the search rmi port setting
     */
    public String getSearchRmiPort() {
        return mSearchRmiPort;
    }

    /**
     * @param searchRmiPort the search rmi port setting
     */
    public void setSearchRmiPort(String searchRmiPort) {
        mSearchRmiPort = searchRmiPort;
    }

    /**
     * @return the server name setting
     */
    public String getServerName() {
        return mServerName;
    }

    /**
     * @param serverName the server name setting
     */
    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    /**
     * @return the session cookies only setting
     */
    public boolean getSessionCookiesOnly() {
        return mSessionCookiesOnly;
    }

    /**
     * @param sessionCookiesOnly the session cookies only setting
     */
    public void setSessionCookiesOnly(boolean sessionCookiesOnly) {
        mSessionCookiesOnly = sessionCookiesOnly;
    }

    /**
     * @return the sfce daemon sleep period setting
     */
    public long getSfceDaemonSleepPeriod() {
        return mSfceDaemonSleepPeriod;
    }

    /**
     * @param sfceDaemonSleepPeriod the sfce daemon sleep period setting
     */
    public void setSfceDaemonSleepPeriod(long sfceDaemonSleepPeriod) {
        mSfceDaemonSleepPeriod = sfceDaemonSleepPeriod;
    }

    /**
     * @return the show monitoring status setting
     */
    public boolean getShowMonitoringStatus() {
        return mShowMonitoringStatus;
    }

    /**
     * @param showMonitoringStatus the show monitoring status setting
     */
    public void setShowMonitoringStatus(boolean showMonitoringStatus) {
        mShowMonitoringStatus = showMonitoringStatus;
    }

    /**
     * @return the show project template detail to non site admins setting
     */
    public boolean getShowProjectTemplateDetailToNonSiteAdmins() {
        return mShowProjectTemplateDetailToNonSiteAdmins;
    }

    /**
     * @param showProjectTemplateDetailToNonSiteAdmins the show project template detail to non site admins setting
     */
    public void setShowProjectTemplateDetailToNonSiteAdmins(boolean showProjectTemplateDetailToNonSiteAdmins) {
        mShowProjectTemplateDetailToNonSiteAdmins = showProjectTemplateDetailToNonSiteAdmins;
    }

    /**
     * @return the soap artifact list limit setting
     */
    public int getSoapArtifactListLimit() {
        return mSoapArtifactListLimit;
    }

    /**
     * @param soapArtifactListLimit the soap artifact list limit setting
     */
    public void setSoapArtifactListLimit(int soapArtifactListLimit) {
        mSoapArtifactListLimit = soapArtifactListLimit;
    }

    /**
     * @return the soap shared secret setting
     */
    public String getSoapSharedSecret() {
        return mSoapSharedSecret;
    }

    /**
     * @param soapSharedSecret the soap shared secret setting
     */
    public void setSoapSharedSecret(String soapSharedSecret) {
        mSoapSharedSecret = soapSharedSecret;
    }

    /**
     * @return the suppress ctf user name header setting
     */
    public boolean getSuppressCtfUserNameHeader() {
        return mSuppressCtfUserNameHeader;
    }

    /**
     * @param suppressCtfUserNameHeader the suppress ctf user name header setting
     */
    public void setSuppressCtfUserNameHeader(boolean suppressCtfUserNameHeader) {
        mSuppressCtfUserNameHeader = suppressCtfUserNameHeader;
    }

    /**
     * @return the system default export encoding setting
     */
    public String getSystemDefaultExportEncoding() {
        return mSystemDefaultExportEncoding;
    }

    /**
     * @param systemDefaultExportEncoding the system default export encoding setting
     */
    public void setSystemDefaultExportEncoding(String systemDefaultExportEncoding) {
        mSystemDefaultExportEncoding = systemDefaultExportEncoding;
    }

    /**
     * @return the system default locale setting
     */
    public Locale getSystemDefaultLocale() {
        return mSystemDefaultLocale;
    }

    /**
     * @param systemDefaultLocale the system default locale setting
     */
    public void setSystemDefaultLocale(Locale systemDefaultLocale) {
        mSystemDefaultLocale = systemDefaultLocale;
    }

    /**
     * @return the system email setting
     */
    public String getSystemEmail() {
        return mSystemEmail;
    }

    /**
     * @param systemEmail the system email setting
     */
    public void setSystemEmail(String systemEmail) {
        mSystemEmail = systemEmail;
    }

    /**
     * @return the system email name setting
     */
    public String getSystemEmailName() {
        return mSystemEmailName;
    }

    /**
     * @param systemEmailName the system email name setting
     */
    public void setSystemEmailName(String systemEmailName) {
        mSystemEmailName = systemEmailName;
    }

    /**
     * @return the system supported locales setting
     */
    public ArrayList<Locale> getSystemSupportedLocales() {
        return mSystemSupportedLocales;
    }

    /**
     * @param systemSupportedLocales the system supported locales setting
     */
    public void setSystemSupportedLocales(ArrayList<Locale> systemSupportedLocales) {
        mSystemSupportedLocales = systemSupportedLocales;
    }

    /**
     * @return the text flex field max length setting
     */
    public int getTextFlexFieldMaxLength() {
        return mTextFlexFieldMaxLength;
    }

    /**
     * @param textFlexFieldMaxLength the text flex field max length setting
     */
    public void setTextFlexFieldMaxLength(int textFlexFieldMaxLength) {
        mTextFlexFieldMaxLength = textFlexFieldMaxLength;
    }

    /**
     * @return the top buttons setting
     */
    public boolean getTopButtons() {
        return mTopButtons;
    }

    /**
     * @param topButtons the top buttons setting
     */
    public void setTopButtons(boolean topButtons) {
        mTopButtons = topButtons;
    }

    /**
     * @return the use browser cache password setting
     */
    public boolean getUseBrowserCachePassword() {
        return mUseBrowserCachePassword;
    }

    /**
     * @param useBrowserCachePassword the use browser cache password setting
     */
    public void setUseBrowserCachePassword(boolean useBrowserCachePassword) {
        mUseBrowserCachePassword = useBrowserCachePassword;
    }

    /**
     * @return the use static sender email setting
     */
    public boolean getUseStaticSenderEmail() {
        return mUseStaticSenderEmail;
    }

    /**
     * @param useStaticSenderEmail the use static sender email setting
     */
    public void setUseStaticSenderEmail(boolean useStaticSenderEmail) {
        mUseStaticSenderEmail = useStaticSenderEmail;
    }

    /**
     * @return the user account restricted setting
     */
    public String getUserAccountRestricted() {
        return mUserAccountRestricted;
    }

    /**
     * @param userAccountRestricted the user account restricted setting
     */
    public void setUserAccountRestricted(String userAccountRestricted) {
        mUserAccountRestricted = userAccountRestricted;
    }

    /**
     * @return the user monitoring remove enabled setting
     */
    public boolean getUserMonitoringRemoveEnabled() {
        return mUserMonitoringRemoveEnabled;
    }

    /**
     * @param userMonitoringRemoveEnabled the user monitoring remove enabled setting
     */
    public void setUserMonitoringRemoveEnabled(boolean userMonitoringRemoveEnabled) {
        mUserMonitoringRemoveEnabled = userMonitoringRemoveEnabled;
    }

    /**
     * @return the user resource cache max size limit setting
     */
    public int getUserResourceCacheMaxSizeLimit() {
        return mUserResourceCacheMaxSizeLimit;
    }

    /**
     * @param userResourceCacheMaxSizeLimit the user resource cache max size limit setting
     */
    public void setUserResourceCacheMaxSizeLimit(int userResourceCacheMaxSizeLimit) {
        mUserResourceCacheMaxSizeLimit = userResourceCacheMaxSizeLimit;
    }

    /**
     * @return the users with no expiry password setting
     */
    public String getUsersWithNoExpiryPassword() {
        return mUsersWithNoExpiryPassword;
    }

    /**
     * @param usersWithNoExpiryPassword the users with no expiry password setting
     */
    public void setUsersWithNoExpiryPassword(String usersWithNoExpiryPassword) {
        mUsersWithNoExpiryPassword = usersWithNoExpiryPassword;
    }

    /**
     * @return the version setting
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * @param version the version setting
     */
    public void setVersion(String version) {
        mVersion = version;
    }

    /**
     * @return the elastic code search enabled setting
     */
    public boolean isElasticCodeSearchEnabled() {
        return mElasticCodeSearchEnabled;
    }

    /**
     * @param elasticCodeSearchEnabled the elastic code search enabled setting
     */
    public void setElasticCodeSearchEnabled(boolean elasticCodeSearchEnabled) {
        mElasticCodeSearchEnabled = elasticCodeSearchEnabled;
    }
}
