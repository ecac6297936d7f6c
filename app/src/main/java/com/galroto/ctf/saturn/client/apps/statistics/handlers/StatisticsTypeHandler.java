/*
 * Maps object type names to statistics handler instances and hands out the shared handler for a
 * given type name. The map is filled once, when the class is loaded. Releases, artifacts,
 * documents and commits are keyed by each type's object type name, while the site activity handler
 * uses a fixed literal key.
 */
package com.galroto.ctf.saturn.client.apps.statistics.handlers;

import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsHandleException;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ReleaseType;

import java.util.HashMap;
import java.util.Map;

public class StatisticsTypeHandler
{
  private static final Map<String, IStatisticsHandler> STATISTICS_HANDLER_MAP = new HashMap<String, IStatisticsHandler>();

  static
  {
    STATISTICS_HANDLER_MAP.put(ReleaseType.getType().getObjectTypeName(),
        new FrsStatisticsHandler());
    STATISTICS_HANDLER_MAP.put(ArtifactType.getType().getObjectTypeName(),
        new ArtifactStatisticsHandler());
    STATISTICS_HANDLER_MAP.put(DocumentType.getType().getObjectTypeName(),
        new DocumentStatisticsHandler());
    STATISTICS_HANDLER_MAP.put(CommitType.getType().getObjectTypeName(),
        new CommitStatisticsHandler());
    STATISTICS_HANDLER_MAP.put("SiteActivity", new SiteActivityStatisticsHandler());
  }

  public static IStatisticsHandler getHandler(String type)
      throws StatisticsHandleException
  {
    // A type name with no entry, including null, finds nothing here, so callers get a
    // StatisticsHandleException instead of a null handler.
    if (STATISTICS_HANDLER_MAP.get(type) != null)
    {
      return STATISTICS_HANDLER_MAP.get(type);
    }
    else
    {
      throw new StatisticsHandleException();
    }
  }
}
