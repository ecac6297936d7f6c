/*
 * Defines the statistics service. It lists per-project task, artifact, document and file release
 * statistics, site-wide statistics and project hit counts. It counts downloads and keeps a cached
 * project activity map. It also applies StatisticRequest objects and item, folder, field and
 * statistics events to the stored counters. Every method except status, processRequest,
 * processRequestUpdate and the three processStatisticUpdate overloads takes UserSessionKey
 * varargs, so callers may pass zero or more keys. StatisticsServiceRemote adds no methods, so
 * local and remote callers share this one contract.
 */
package com.galroto.ctf.statistics.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.statistics.ArtifactStatisticRequest;
import com.galroto.ctf.statistics.DocumentStatisticRequest;
import com.galroto.ctf.statistics.FrsStatisticRequest;
import com.galroto.ctf.statistics.StatisticRequest;
import com.galroto.ctf.statistics.TaskStatisticRequest;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.StatisticsEvent;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticList;
import com.jalvinex.sf.server.services.statistics.DocumentStatisticList;
import com.jalvinex.sf.server.services.statistics.FrsStatisticList;
import com.jalvinex.sf.server.services.statistics.SfDotNetConfigurationException;
import com.jalvinex.sf.server.services.statistics.SiteStatisticList;
import com.jalvinex.sf.server.services.statistics.TaskStatisticList;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of the StatisticsServiceImpl session bean.
 */
public interface StatisticsService {

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    TaskStatisticList listTaskStatistics(ProjectKey projectKey, Filter filters, UserSessionKey... userSessionKey);

    ArtifactStatisticList listArtifactStatistics(ProjectKey projectKey, Filter filters,
            UserSessionKey... userSessionKey);

    DocumentStatisticList listDocumentStatistics(ProjectKey projectKey, Filter filters,
            UserSessionKey... userSessionKey);

    void countDocumentDownload(ProjectPath projectPath, UserSessionKey... userSessionKey);

    FrsStatisticList listFrsStatistics(ProjectKey projectKey, Filter filters, UserSessionKey... userSessionKey);

    void countFrsDownload(ProjectPath projectPath, UserSessionKey... userSessionKey);

    void verifySfDotNetIntegration(UserSessionKey... userSessionKey) throws SfDotNetConfigurationException;

    SiteStatisticList listSiteStatistics(UserSessionKey... userSessionKey);

    /**
     * The Map is raw, so the compiler checks neither its key type nor its value type.
     */
    void updateAllProjectStatistics(Map projectStatistics, UserSessionKey... userSessionKey);

    long getProjectHits(ProjectKey projectKey, Date statDate, UserSessionKey... userSessionKey);

    long getProjectAdminHits(ProjectKey projectKey, Date statDate, UserSessionKey... userSessionKey);

    Map getCachedProjectActivityMap(UserSessionKey... userSessionKey);

    void invalidateCachedProjectActivityMap(UserSessionKey... userSessionKey);

    /**
     * The List is raw, so the compiler does not check that its elements are StatisticRequest
     * objects.
     */
    void processStatisticRequests(List statisticRequests, UserSessionKey... userSessionKey);

    /**
     * The compiler picks among the four processRequestNoAdjustment overloads by the static type of
     * the argument. A variable typed as the abstract StatisticRequest matches none of them, and of
     * the request methods only processRequest accepts that type.
     */
    void processRequestNoAdjustment(ArtifactStatisticRequest artifactStatisticRequest, UserSessionKey... userSessionKey);

    void processRequestNoAdjustment(DocumentStatisticRequest documentStatisticRequest, UserSessionKey... userSessionKey);

    void processRequestNoAdjustment(FrsStatisticRequest frsStatisticRequest, UserSessionKey... userSessionKey);

    void calculateProjectActivity(UserSessionKey... userSessionKey);

    void createProjectStatistics(UserSessionKey... userSessionKey);

    void processRequestNoAdjustment(TaskStatisticRequest taskStatisticRequest, UserSessionKey... userSessionKey);

    /**
     * Accepts any subclass and takes no session key. For the four subclasses shown, getType
     * returns "artifact", "document", "file_release" or "task".
     */
    void processRequest(StatisticRequest statisticRequest);

    List processRequestUpdate(ItemEvent event);

    /**
     * The event overloads are also chosen by static type. The FolderEvent and FieldEvent forms
     * return a raw List, while the StatisticsEvent form returns nothing.
     */
    List processStatisticUpdate(FolderEvent event);

    void processStatisticUpdate(StatisticsEvent event);

    List processStatisticUpdate(FieldEvent event);
}
