/*
 * Runs code searches for a session's user against a configured external index and turns the hits
 * into display rows. Public search entry points turn a language name into file-extension filters,
 * work out optional routing keys from repository or project ids, and pass everything to one
 * private search. That search builds a searcher from configuration, runs the query, and then
 * removes hits the user may not see. populateList converts each hit into a row, looking up
 * repository and project details once per repository and merging rows whose file name, first
 * snippet, project and repository match. Other methods delete a repository's documents, read
 * indexed head commit ids, and build an index manager.
 */
package com.galroto.ctf.codesearch.service.impl;

import com.galroto.codesearch.IndexMaintenance;
import com.galroto.codesearch.indexing.Index;
import com.galroto.codesearch.indexing.IndexManager;
import com.galroto.codesearch.indexing.IndexManagerImpl;
import com.galroto.codesearch.indexing.IndexingException;
import com.galroto.codesearch.searching.SearchException;
import com.galroto.codesearch.searching.SearchHit;
import com.galroto.codesearch.searching.SearchResult;
import com.galroto.codesearch.searching.Searcher;
import com.galroto.codesearch.searching.elastic.ElasticSearcher;
import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.codesearch.service.CodeSearchService;
import com.galroto.ctf.common.exceptions.InactiveFeatureException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataList;
import com.jalvinex.sf.server.integration.codesearch.CodeSearchDataRow;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RolePathRow;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Bean-managed concurrency means the container does not serialize calls; the instance keeps no
 * per-request state, and the static extension map is only written in the static initializer.
 */
@Profiled
@Singleton
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CodeSearchServiceImpl implements CodeSearchService {

	/**
	 * Largest number of repository ids passed to the searcher as routing keys; with more, routing
	 * is dropped and the whole index is searched.
	 */
	private static final int ROUTING_LIMIT = 20;

	/**
	 * Most project ids for which getRouting will expand projects into their repositories to build
	 * routing keys.
	 */
	private static final int ROUTING_PROJECT_LIMIT = 5;

	/**
	 * Pseudo-language that selects files not ending in any known extension, by using the combined
	 * extension list as an exclusion filter.
	 */
	private static final String NOCODE = "(nocode)";

	/**
	 * Maps a language name to the file extensions searched for it; filled once in the static block
	 * and read by the language-based search.
	 */
	private static Map<String, String[]> langExtMap = new HashMap<String, String[]> ();

	/**
	 * Managed thread factory for IndexManager thread pool
	 */
	@Resource
	ManagedThreadFactory threadFactory;

	@Inject
	private Logger smLogger;

	@EJB
	private IntegrationService integrationService;

	@EJB
	private ScmService scmService;

	@Inject
	private ConfigurationHelperBean configurationHelperBean;

	@EJB
	private AccessControlService accessControlService;

	@EJB
	private AuthenticationService authService;

	@EJB
	private CoreService coreService;

    @EJB
    private RBACService rbacService;

	/**
	 * Slots in the String[4] cached per repository in createRow, holding the adapter, folder path,
	 * project path and project title in fixed order.
	 */
	private static final int ADAPTER      = 0;

	private static final int FOLDER_PATH  = 1;

	private static final int PROJECT_PATH = 2;

	private static final int PROJECT_NAME = 3;

	static {
		langExtMap.put("Ada",             new String[] {"ada", "a"});
		langExtMap.put("Asp.NET",         new String[] {"aspx"});
		langExtMap.put("Asp",             new String[] {"asp"});
		langExtMap.put("Assembler",       new String[] {"asm", "asi", "ash", "hsm", "hla"});
		langExtMap.put("Boo",             new String[] {"boo"});
		langExtMap.put("Cobol",           new String[] {"cbl", "cob", "cobol", "cpy"});
		langExtMap.put("ColdFusion",      new String[] {"cfm", "cfml", "vtm"});
		langExtMap.put("C++",             new String[] {"c++", "cpp", "cp", "c__", "chh", "hh", "hpp", "h__"});
		langExtMap.put("C#",              new String[] {"c#", "csx"});
		langExtMap.put("C",               new String[] {"c", "h"});
		langExtMap.put("Delphi",          new String[] {"pas", "dpk"});
		langExtMap.put("EcmaScript",      new String[] {"es"});
		langExtMap.put("ActionScript",    new String[] {"as", "asc", "actionscript"});
		langExtMap.put("JavaScript",      new String[] {"js", "json"});
		langExtMap.put("Eiffel",          new String[] {"e", "eiffel"});
		langExtMap.put("Erlang",          new String[] {"hrl", "erl", "erlang"});
		langExtMap.put("Fortran",         new String[] {"f", "f40", "f77", "f90", "f95", "for", "ftn", "fortran"});
		langExtMap.put("F#",              new String[] {"fs", "fsx", "f#"});
		langExtMap.put("Groovy",          new String[] {"groovy"});
		langExtMap.put("Haskell",         new String[] {"hs", "has", "lhs", "haskell"});
		langExtMap.put("Java",            new String[] {"java", "do", "j", "jav", "mf", "applet"});
		langExtMap.put("Jsp",             new String[] {"jsp", "jspx"});
		langExtMap.put("Lisp",            new String[] {"lsp", "el", "lisp", "cl"});
		langExtMap.put("Lua",             new String[] {"lua"});
		langExtMap.put("Mathematica",     new String[] {"mathematica"});
		langExtMap.put("Matlab",          new String[] {"matlab"});
		langExtMap.put("Modula",          new String[] {"m3", "mg", "ig", "mod", "modula"});
		langExtMap.put("ObjectiveC",      new String[] {"m", "mm"});
		langExtMap.put("OCaml",           new String[] {"ml", "mly", "ocaml"});
		langExtMap.put("Perl",            new String[] {"pl", "prl", "pod", "pm", "perl", "ph"});
		langExtMap.put("Php",             new String[] {"php", "php1", "php2", "php3", "php4", "php5", "phtml"});
		langExtMap.put("Prolog",          new String[] {"pro", "prm"});
		langExtMap.put("Python",          new String[] {"py", "p", "pyw"});
		langExtMap.put("Rebol",           new String[] {"reb"});
		langExtMap.put("Rexx",            new String[] {"rex", "rexx"});
		langExtMap.put("Ruby",            new String[] {"rb", "rakefile", "gemfile", "capfile", "rake", "rhtml", "rdoc"});
		langExtMap.put("Scheme",          new String[] {"ss", "scm", "smd", "fasl", "lap"});
		langExtMap.put("Smalltalk",       new String[] {"st", "smalltalk"});
		langExtMap.put("Sql",             new String[] {"sql", "db2", "pkb", "tab", "xsql", "viw", "udf", "tql", "sqljet"});
		langExtMap.put("Tcl",             new String[] {"tcl", "glf"});
		langExtMap.put("VisualBasic.NET", new String[] {"vbx"});
		langExtMap.put("VisualBasic",     new String[] {"vb", "vbs", "vbscript"});
		langExtMap.put("XML",             new String[] {"xml", "xsl", "xsd", "xslt", "xpdl"});

		// map for no code, add all above
		List<String> noCode = new ArrayList<String> (128);
		// Runs before NOCODE is put, so the combined list holds only the real languages'
		// extensions and not an entry of its own.
		for (String[] extensions : langExtMap.values())
		{
			for (String ext : extensions)
			{
				noCode.add (ext);
			}
		}

		langExtMap.put(NOCODE, noCode.toArray(new String[noCode.size()]));
	}

	/**
	 * Unrestricted search across the whole index, open only to super users; anyone else gets an
	 * empty list and no query is sent. It asks for one fragment per hit and goes through the
	 * overload that computes routing, which yields none for a null field.
	 */
	public CodeSearchDataList<CodeSearchDataRow> search (String query, int limit, UserSessionKey... sessionKey)
	throws Exception
	{
		CodeSearchDataList<CodeSearchDataRow> codeSearchDataList = new CodeSearchDataList ();
		User user = authService.getCurrentUserPOJO (sessionKey);
		if (user.isSuperUser ())
		{
			SearchResult result = search (query, null, null, null, 1, limit, sessionKey);
			populateList (codeSearchDataList, result, sessionKey);
		}

		return codeSearchDataList;
	}

	/**
	 * Fills a given code-search data list starting from the given search result.
	 */
	private void populateList (CodeSearchDataList<CodeSearchDataRow> dataList, SearchResult searchResult,
							   UserSessionKey... sessionKey)
	{
		// A zero total skips all work and leaves the caller's list unchanged.
		if (searchResult.getTotalCount () > 0)
		{
			// Use a cache to distribute repository -> path-information
			Map<String, String[]> cache = new HashMap<String, String[]> ();
			// Groups kept rows by bare file name, so src/a/Foo.java is keyed as Foo.java and
			// copies in other folders meet; only rows with a snippet enter this map.
			Map<String, List<CodeSearchDataRow>> dedupe = new HashMap<String, List<CodeSearchDataRow>> ();
			for (SearchHit hit : searchResult.getHits ())
			{
				// A null row means the hit's repository or project could not be found; such hits
				// are dropped.
				CodeSearchDataRow row = createRow (hit, cache, sessionKey);
				if (row != null)
				{
					// Only the first excerpt takes part in duplicate detection.
					String snippet = (row.getSnippet().size() > 0) ? row.getSnippet().get(0) : null;
					String key = new File(hit.getPath()).getName();
					boolean isAddRow = true;

					// Eliminate duplicates based on snippet
					if (snippet != null)
					{
						List<CodeSearchDataRow> existingRows = dedupe.get(key);
						if (existingRows == null)
						{
							existingRows = new ArrayList<CodeSearchDataRow> (4);
							existingRows.add(row);
							dedupe.put(key, existingRows);
						}
						else
						{
							// There is no break: every earlier row that matches gets this path
							// added to its locations, and the new row is then left out of the
							// result.
							for (CodeSearchDataRow existingRow : existingRows)
							{
								if (isDuplicateFile(snippet, row, existingRow))
								{
									existingRow.getFileLocations().add(hit.getPath());
									isAddRow = false;
								}
							}
							if (isAddRow)
							{
								existingRows.add(row);
							}
						}
					}

					// Rows without a snippet skip deduplication and are always added.
					if (isAddRow)
					{
						dataList.add(row);
					}
				}
			}
		}
	}

	/**
	 * Duplicates imply the same snippet, the same project path and the same repo path.
	 */
	private boolean isDuplicateFile(String rowSnippet, CodeSearchDataRow row, CodeSearchDataRow existingRow)
	{

		// An existing row without excerpts yields null, which never equals the non-null snippet
		// passed in, so it cannot count as a duplicate.
		String existingSnippet = (existingRow.getSnippet().size() > 0) ?
			existingRow.getSnippet().get(0) : null;

		return rowSnippet.equals(existingSnippet) &&
			row.getProjectPath().equals(existingRow.getProjectPath()) &&
			row.getRepositoryPath().equals(existingRow.getRepositoryPath());
	}

	/**
	 * Builds one display row for a hit. Excerpts become the snippet list, and the path gives the
	 * file name and first location. Repository and project details come from the cache or from the
	 * SCM and core services. Returns null when either lookup throws NoSuchObjectException.
	 */
	private CodeSearchDataRow createRow (SearchHit hit, Map<String, String[]> cache, UserSessionKey... sessionKey)
	{
		CodeSearchDataRow row = new CodeSearchDataRow ();

		List<String> snippetList = new ArrayList<String> ();
		Collection<String> excerpts = hit.getContentExcerpts ();
		// Null excerpts, such as those set for hits missing from reloaded highlights, leave an
		// empty snippet list.
		if (excerpts != null)
		{
			//because row.setSnippet only takes in a
			//List, not a Collection
			if (excerpts instanceof List)
			{
				// A List is reused as it is instead of being copied.
				snippetList = (List<String>) excerpts;
			}
			else
			{
				snippetList.addAll (excerpts);
			}
		}
		row.setSnippet (snippetList);

		File file = new File (hit.getPath ()); // Full file path in SCM system
		row.setFileName (file.getName ());

		List<String> fileLocations = new ArrayList<String> ();
		fileLocations.add (hit.getPath ());
		row.setFileLocations (fileLocations);

		String repositoryId = hit.getRepositoryId ();
		String[] repoData = cache.get (repositoryId);
		// Only successful lookups are cached, so a repository whose lookup failed is looked up
		// again for each of its hits.
		if (repoData == null)
		{
			repoData = new String[4];
			try
			{
				RepositoryDO repo = scmService.getRepositoryData (new RepositoryKey (repositoryId), sessionKey);
				repoData[ADAPTER] = repo.getScmAdapterName();
				FolderPath folderPath = repo.getPath ();
				repoData[FOLDER_PATH] = folderPath.getPathString ();

				ProjectPath projectPath = folderPath.getProjectPath ();
				repoData[PROJECT_PATH] = projectPath.getPathString ();
				// Two calls are needed: the project key is resolved from the path first, and the
				// project record then gives the title.
				ProjectDO project = coreService.getProjectData (coreService.getProjectKey (projectPath, sessionKey), sessionKey);
				repoData[PROJECT_NAME] = project.getTitle ();

				// Cache those later positive values
				cache.put (repositoryId, repoData);
			}
			catch (NoSuchObjectException e)
			{
				smLogger.error ("Repository or Project not found", e);
				return null;
			}
		}

		row.setScmAdapterName (repoData[ADAPTER]);
		row.setRepositoryPath (repoData[FOLDER_PATH]);
		row.setProjectPath (repoData[PROJECT_PATH]);
		row.setProjectName (repoData[PROJECT_NAME]);

		return row;
	}

	/**
	 * Searches only inside the given project/repository selections, optionally limited to one
	 * language. Each entry is split at its first underscore, so 'p1_r9' yields project p1 and
	 * repository r9. Entries with no underscore, or with one at the start, are ignored.
	 */
	public CodeSearchDataList<CodeSearchDataRow> search (List projectNames, String query, String language, int limit, UserSessionKey... sessionKey)
	throws Exception
	{
		CodeSearchDataList<CodeSearchDataRow> codeSearchDataList = new CodeSearchDataList<CodeSearchDataRow> ();

		// Early exit for empty project names
		if (projectNames == null || projectNames.size () == 0)
		{
			User user = authService.getCurrentUserPOJO (sessionKey);
			if (user.isSuperUser ())
			{
				SearchResult result = search (query, null, null, null, language, 1, limit, null, sessionKey);
				populateList (codeSearchDataList, result, sessionKey);
			}

			return codeSearchDataList;
		}

		try
		{
			// search in all repositories in a project
			int index;

			// untangle projects and repositories
			List<String> projectIds = new ArrayList<String> (projectNames.size ());
			List<String> repoIds = new ArrayList<String> (projectNames.size ());

			for (Object obj : projectNames)
			{
				String s = (String)obj;
				index = s.indexOf ("_");
				if (index > 0)
				{
					String projectId = s.substring (0, index);
					// contains keeps both id lists free of duplicates while preserving first-seen
					// order.
					if (! projectIds.contains (projectId))
					{
						projectIds.add (projectId);
					}

					String repoId = s.substring (index + 1);
					if (! repoIds.contains (repoId))
					{
						repoIds.add (repoId);
					}
				}
			}

			// route to the selected repositories (if not too many)
			SearchResult result = search (query, null, "projectId", projectIds, language, 1, limit,
				(repoIds.size () <= ROUTING_LIMIT) ? repoIds : null,
				sessionKey);

			// The repository ids act only as routing keys while the field filter is on project
			// ids; for non-super users, sanitizeResult then removes hits from repositories they
			// may not search.
			populateList (codeSearchDataList, result, sessionKey);
		}
		catch (Exception e)
		{
			// The failure is logged together with the raw selection list and rethrown unchanged.
			smLogger.error ("Failed in searching query in Code search server for the projects  " + projectNames, e);
			throw e;
		}

		return codeSearchDataList;
	}

	/**
	 * Removes the documents of one repository from the configured index; the URL and index name
	 * are read from configuration on each call.
	 */
	@Override
	public void deleteElasticIndex (String repositoryId, UserSessionKey... sessionKey)
	throws SearchException
	{
		ConfigurationDO config = configurationHelperBean.getConfiguration ();
		final String index = config.getElasticCodeSearchIndexName ();
		String apiUri = config.getElasticCodeSearchUrl ();
		IndexMaintenance im = new IndexMaintenance (apiUri);
		im.deleteDocuments (index, repositoryId, null);
	}

	/**
	 * Convenience overload with no extension filters; routing is derived from field and values by
	 * getRouting.
	 */
	public SearchResult search (String queryString, String docType, String field, List<String> values,
								int numFragments, int limit, UserSessionKey... sessionKey)
	throws SearchException, SfApplicationException
	{
		return search (queryString, docType, field, values, null, null, numFragments, limit, sessionKey);
	}

	/**
	 * Turns a language name into extension filters. NOCODE excludes every known extension, and a
	 * listed language includes only its own extensions. An unknown name or null leaves both
	 * filters null, so all files match. Routing is taken as given here, not computed.
	 */
	private SearchResult search (String queryString, String docType, String field, List<String> values, String language,
								 int numFragments, int limit, List<String> routing, UserSessionKey... sessionKey)
	throws SearchException, SfApplicationException
	{
		String[] extensions = null;
		String[] notExtensions = null;
		if (NOCODE.equals(language))
		{
			notExtensions = langExtMap.get(NOCODE);
		}
		else if (language != null) {
			extensions = langExtMap.get(language);
		}
		return search(queryString, docType, field, values, extensions, notExtensions, numFragments, limit, routing, sessionKey);
	}

	/**
	 * Returns routing keys, or null for no routing. A repositoryId field with at most 20 values
	 * routes straight to them. A projectId field with one to five projects lists their searchable
	 * repositories and routes to their ids, but only if there are at most 20; three projects
	 * holding 25 repositories give null.
	 */
	private List<String> getRouting (String field, List<String> values, UserSessionKey... sessionKey)
	throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException
	{
		List<String> routing = null;
		if ("repositoryId".equals(field) && values.size() <= ROUTING_LIMIT)
		{
			routing = values;
		}
		else if ("projectId".equals(field) && values != null &&
				 !values.isEmpty () && values.size () <= ROUTING_PROJECT_LIMIT)
		{
			// List repositories for given projects
			int i = 0;
			ProjectPath[] projectPaths = new ProjectPath[values.size()];
			for (String projectId : values)
			{
				ProjectPath projectPath = coreService.getProjectPath (new ProjectKey(projectId), sessionKey);
				projectPaths[i++] = projectPath;
			}
			// Uses the SCM service listing directly rather than this class's role-path filtered
			// listing; visibility of individual hits is handled in sanitizeResult.
			RepositoryList repos = scmService.listSearchableRepositories (projectPaths, sessionKey);
			if (repos.size() <= ROUTING_LIMIT)
			{
				routing = new ArrayList<String> (repos.size());
				for (Object rRowObj : repos)
				{
					RepositoryRow rRow = (RepositoryRow) rRowObj;
					// Routing keys are repository GUIDs, the same form as the ids used for
					// repositoryId routing.
					routing.add (rRow.getId().getGuid());
				}
			}
		}

		return routing;
	}

	/**
	 * Public overload with explicit include and exclude extension arrays; it computes routing
	 * first, so getRouting's service calls run before the search.
	 */
	public SearchResult search (String queryString, String docType, String field, List<String> values,
								String[] extensions, String[] notExtensions, int numFragments, int limit,
								UserSessionKey... sessionKey)
	throws SearchException, SfApplicationException
	{
		List<String> routing = getRouting (field, values, sessionKey);
		return search (queryString, docType, field, values, extensions, notExtensions, numFragments, limit, routing, sessionKey);
	}

	/*
	 * Sanitizes (i.e. filters) result for given user.
	 */
	private SearchResult search (String queryString, String docType, String field, List<String> values,
								 String[] extensions, String[] notExtensions, int numFragments, int limit,
								 List<String> routing, UserSessionKey... sessionKey)
	throws SearchException, SfApplicationException
	{
		// A new searcher is built per call, and it throws InactiveFeatureException when no valid
		// URL is configured, before any user lookup.
		Searcher searcher = createSearcher();

		// Ensure role paths are taken into account
		User user = authService.getCurrentUserPOJO (sessionKey);
		SearchResult result;

		// A limit of 0, or a non-super user searching on any other field, takes the else branch: a
		// count-only query that returns no hits.
		if (limit != 0 && (user.isSuperUser () || "repositoryId".equals(field) || "projectId".equals(field)))
		{
			// restrict repository values to those the user may view
			values = filterValues (field, values, user, sessionKey);

			// if specific project then filter result after search
			boolean isPostSanitizeLimit = limit > 0 && ! user.isSuperUser () && "projectId".equals (field);

			// A negative limit means no caller limit and is mapped to 10000 hits; for example,
			// limit -1 asks for up to 10000.
			int localFragments = numFragments;
			int localLimit = (limit > 0) ? limit : 10000;

			// For a non-super user searching by project, hits are removed only after the search.
			// So the search fetches up to 10000 hits without highlights (-1 fragments), the
			// caller's limit is applied while sanitizing, and highlights are then fetched for the
			// remaining hits only.
			if (isPostSanitizeLimit) {
				localFragments = -1;
				localLimit = 10000;
			}
			result = searcher.search (getIndexName (), docType, queryString, field, values,
									  extensions, notExtensions, localFragments, localLimit, routing);
			// The caller's original limit is passed on, so in project searches sanitizeResult both
			// drops hidden repositories and trims to the limit.
			sanitizeResult (result, field, values, user, limit, sessionKey);

			if (isPostSanitizeLimit)
			{
				// Reload highlights for the filtered set of hits:
				Collection<SearchHit> hits = result.getHits();
				List<String> documentIds = new ArrayList<String> (hits.size());
				for (SearchHit hit : hits) {
					documentIds.add(hit.getId());
				}

				// A negative fragment count means the caller wants no highlights, so the second
				// request is skipped.
				if (numFragments >= 0)
				{
					SearchResult highlights = searcher.getHighlights (getIndexName (),
																	  documentIds, queryString,
																	  field, values, extensions,
																	  notExtensions, numFragments, routing);
					Map<String, Collection<String>> highlightMap = new HashMap<String, Collection<String>> (hits.size());
					// Create lookup-table for easy access:
					for (SearchHit hit : highlights.getHits())
					{
						highlightMap.put (hit.getId(), hit.getContentExcerpts());
					}
					// Assign highlights to original hits:
					for (SearchHit hit : hits) {
						// Hits missing from the highlight response get null excerpts, which
						// createRow treats as an empty snippet list.
						hit.setContentExcerpts (highlightMap.get(hit.getId()));
					}
				}
			}
		}
		else
		{
			// Nothing but total count
			result = searcher.search (getIndexName (), null, null, "no_field", null, -1, 0, null);
		}

		return result;
	}


	/*
	 * Returns values for given field in case of repositoryId field - only those
	 * which given user is allowed to view.
	 */
	private List<String> filterValues (String field, List<String> values, User user, UserSessionKey... sessionKey)
	throws NoSuchObjectException, RBACPermissionDeniedException, InvalidUsernameException
	{
		// Only non-super users searching by repository are filtered here; project ids and super
		// users pass through unchanged, because project searches are filtered on the hits instead.
		if ("repositoryId".equals (field) && !user.isSuperUser ())
		{
			String username = user.getUsername ();
			List<String> allValues = values;
			// A new list is built, so the caller's list is not modified.
			values = new ArrayList<String> (values.size ());
			for (String id : allValues)
			{
				RepositoryKey repoKey = new RepositoryKey (id);
				RepositoryDO repo = scmService.getRepositoryData (repoKey, sessionKey);
				ProjectPath projectPath = repo.getPath ().getProjectPath ();
				// Any return value of the view check is ignored; only an exception from it stops
				// the filtering, and that exception leaves this method.
				accessControlService.checkPermission (username, projectPath, RepositoryType.CATEGORY_VIEW.VIEW, repoKey, sessionKey);
				// With the fine-grained permission, the repository is kept only if no role on the
				// project has a 'none' path for it; without that permission it is kept outright.
				if (accessControlService.hasPermission (username, projectPath, RepositoryType.CATEGORY_FGP.FGP, repoKey, sessionKey))
				{
					if (checkRolePaths (repoKey, projectPath, sessionKey))
					{
						values.add (id);
					}
				}
				else
				{
					values.add (id);
				}
			}
		}

		return values;
	}


	/**
	 * Filters hits in place for non-super users searching by project. Hits from repositories the
	 * user cannot search are removed, and once limit hits are kept the rest are removed too; a
	 * limit of 0 or below keeps all visible hits. Other fields, super users and an empty total
	 * leave the result untouched.
	 */
	private void sanitizeResult (SearchResult result, String field, List<String> values, User user, int limit, UserSessionKey... sessionKey)
	throws NoSuchObjectException, RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException
	{
		// Nothing to filter for super-user
		if (result.getTotalCount () > 0 && ! user.isSuperUser ())
		{
			String username = user.getUsername ();

			if ("projectId".equals (field))
			{
				  ProjectPath[] projects = new ProjectPath[values.size ()];

				  int i = 0;
				  for (String id : values)
				  {
					  ProjectKey key = new ProjectKey (id);
					  // Each project id is resolved to its path because the repository listing
					  // works on paths.
					  projects[i++] = coreService.getProjectPath (key, sessionKey);
				  }

				  // Filter list of hits and remove all from repositories the given user is not allowed
				  // to get
				  Set<String> repoIds = getSearchableRepositoryIds (projects, username, sessionKey);
				  Collection<SearchHit> hits = result.getHits ();
				  int count = 0;

				  for (Iterator<SearchHit> iter = hits.iterator (); iter.hasNext (); )
				  {
					  SearchHit hit = iter.next ();
					  // The count grows only for kept hits. With limit 2 and hits from
					  // repositories A, hidden, A, A, the first and third stay and the other two
					  // are removed.
					  if ((limit > 0 && count >= limit) || ! repoIds.contains (hit.getRepositoryId ()))
					  {
						  // Removal goes through the iterator, so the hit collection must support
						  // removal.
						  iter.remove ();
					  }
					  else
					  {
						  ++count;
					  }
				  }
			}
		}
	}

	/**
	 * Returns highlight text for the specified snippets in the code-search index
	 */
	public SearchResult getHighlights (List<String> documentIds, String query, String field, List<String> values, String[] extensions, String[] notExtensions, int numFragments, UserSessionKey... sessionKey)
	throws SearchException, SfApplicationException
	{
		// Routing is derived from the same field and values used for filtering, matching how
		// search computes it.
		List<String> routing = getRouting (field, values, sessionKey);
		return getHighlights (documentIds, query, field, values, extensions, notExtensions, numFragments, routing, sessionKey);
	}

	/**
	 * Fetches excerpts for the given document ids after limiting repository values to those the
	 * user may view. It then filters the hits like a search with limit -1, so no hit is dropped
	 * because of its position.
	 */
	private SearchResult getHighlights (List<String> documentIds, String query, String field, List<String> values, String[] extensions, String[] notExtensions, int numFragments, List<String> routing, UserSessionKey... sessionKey)
	throws SearchException, SfApplicationException
	{
		// Ensure role paths are taken into account
		User user = authService.getCurrentUserPOJO (sessionKey);
		values = filterValues (field, values, user, sessionKey);

		Searcher searcher = createSearcher ();

		SearchResult result = searcher.getHighlights (getIndexName (), documentIds, query, field, values,
													  extensions, notExtensions, numFragments, routing);
		sanitizeResult (result, field, values, user, -1, sessionKey);

		return result;
	}

	/**
	 * The index name comes from configuration on each call rather than being stored in the bean.
	 */
	private String getIndexName ()
	{
		ConfigurationDO config = configurationHelperBean.getConfiguration ();
		return config.getElasticCodeSearchIndexName ();
	}

	/**
	 * Builds a searcher from the configured URL; a missing URL and a malformed one both end in
	 * InactiveFeatureException, with different messages.
	 */
	private Searcher createSearcher() throws InactiveFeatureException
	{
		String apiUri = configurationHelperBean.getConfiguration ().getElasticCodeSearchUrl ();
		if (apiUri != null)
		{
			try
			{
				return new ElasticSearcher (new URI (apiUri));
			}
			catch (URISyntaxException e)
			{
				throw new InactiveFeatureException ("Code search index API URI not configured correctly: " + apiUri);
			}
		}
		else
		{
			throw new InactiveFeatureException ("Codesearch index API URI is not configured.");
		}
	}

	/**
	 * Narrows the SCM service's list for the given projects to the repositories the user may
	 * search. Each repository is kept under the project whose path string equals its own, and the
	 * same fine-grained role-path rule as in filterValues is applied. Each repository is fetched
	 * again once per project, so the cost is projects times repositories lookups.
	 */
	private RepositoryList listSearchableRepositories (ProjectPath[] projectPaths, UserSessionKey... sessionKey)
	throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException, NoSuchObjectException
	{
		RepositoryList viewableRepositories = scmService.listSearchableRepositories (projectPaths, sessionKey);
		User user = authService.getCurrentUserPOJO (sessionKey);
		String username = user.getUsername ();
		RepositoryList searchableRepositories = new RepositoryList ();

		for (ProjectPath projectPath : projectPaths)
		{
			for (Iterator iter = viewableRepositories.iterator (); iter.hasNext (); )
			{
				RepositoryRow row = (RepositoryRow) iter.next ();
				RepositoryKey repoKey = (RepositoryKey) row.getId ();
				ProjectPath repoProjectPath = scmService.getRepositoryData (repoKey, sessionKey).getPath ().getProjectPath ();
				if (! projectPath.getPathString ().equals (repoProjectPath.getPathString ()))
				{
					continue;
				}
				if (accessControlService.hasPermission (username, projectPath, RepositoryType.CATEGORY_FGP.FGP, repoKey, sessionKey))
				{
					if (checkRolePaths (repoKey, projectPath, sessionKey))
					{
						searchableRepositories.add (row);
					}
				}
				else
				{
					searchableRepositories.add (row);
				}
			}
		}

		return searchableRepositories;
	}

	/**
	 * Collapses the listing into a set of repository GUIDs, so sanitizeResult can test each hit's
	 * repository id with a set lookup.
	 */
	private Set<String> getSearchableRepositoryIds (ProjectPath[] projectPaths, String username, UserSessionKey... sessionKey)
	throws RBACPermissionDeniedException, InvalidUsernameException, SearchQuerySyntaxException, NoSuchObjectException
	{
		RepositoryList repositories = listSearchableRepositories (projectPaths, sessionKey);
		Set<String> result = new HashSet<String> ();

		for (Iterator iter = repositories.iterator (); iter.hasNext (); )
		{
			RepositoryRow row = (RepositoryRow) iter.next ();
			result.add (row.getId ().getGuid ());
		}

		return result;
	}

	/**
	 * Returns false as soon as any role listed for the project has a path of type 'none' on the
	 * repository, and both loops stop at that point. A project with no roles or no role paths
	 * yields true.
	 */
	private boolean checkRolePaths (RepositoryKey repositoryKey, ProjectPath projectPath, UserSessionKey... sessionKey)
	throws NoSuchObjectException
	{
		boolean result = true;

		RoleList roleList = rbacService.listRolesByProject (projectPath, true, sessionKey);
		for (Iterator iter = roleList.iterator (); iter.hasNext () && result; )
		{
			RoleKey roleKey = ((RoleRow) iter.next()).getId();
			RolePathList fgpList = rbacService.listRolePaths (roleKey, repositoryKey, false, false, sessionKey);
			for (Iterator iter2 = fgpList.iterator (); iter2.hasNext () && result; )
			{
				RolePathRow row = (RolePathRow) iter2.next ();
				if ("none".equals (row.getType()))
				{
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the head commit ids recorded in the index for one repository. It uses the repository's
	 * GUID as routing, together with its system GUID and the last part of its repository path.
	 * Returns null when the index lookup throws IndexingException, which is logged only at debug
	 * level.
	 */
	public Map<String, String> getIndexData(RepositoryDO repo, UserSessionKey... sessionKey)
	throws SfApplicationException
	{
		Map<String, String> commitIds = null;

		String indexName = configurationHelperBean.getConfiguration ().getElasticCodeSearchIndexName ();
		// try-with-resources closes the manager when the block ends; a null resource is allowed
		// there, close is skipped for it, and null is checked right after.
		try ( IndexManager manager = createIndexManager() ) {
			if (manager == null)
			{
				throw new InactiveFeatureException ("codesearch is not configured");
			}
			Index index = manager.openIndex(indexName);
			String routing = repo.getId().getGuid();
			// Only the directory name is used, so /data/repos/proj.git becomes proj.git.
			String repositoryDirectory = new File(repo.getRepositoryPath()).getName();
			try
			{
				commitIds = index.getHeadCommitIds(routing, repo.getSystemId().getGuid(), repositoryDirectory);
			}
			catch (IndexingException e)
			{
				smLogger.debug("Unable to lookup head commit IDs", e);
			}
		} catch (SfApplicationException e) {
			throw e;
		} catch (Exception e) {
			throw new SfApplicationException("Error retrieving head commit IDs", e) {
				private static final long serialVersionUID = 0L;
			};
		}

		return commitIds;
	}

	/**
	 * Returns null instead of throwing when the URL is missing or malformed, so callers must check
	 * for null, as getIndexData does before closing the manager through try-with-resources.
	 */
	public IndexManager createIndexManager (UserSessionKey... sessionKey)
	{
		ConfigurationDO config = configurationHelperBean.getConfiguration ();
		String apiUri = config.getElasticCodeSearchUrl ();
		if (apiUri != null)
		{
			try
			{
				// Single-threaded executor for the index manager
				ThreadPoolExecutor executor = new ThreadPoolExecutor (
					1, 1,
					0L, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable> (1, true),
					threadFactory
				);
				// The executor has one thread and a fair queue with one slot, so one task runs and
				// one waits; a third task submitted meanwhile is refused by the default abort
				// policy with RejectedExecutionException. Threads come from the container's
				// managed factory.
				return new IndexManagerImpl (apiUri,
											 config.getElasticCodeSearchShardCount(),
											 config.getElasticCodeSearchReplicaCount(),
											 executor);
			}
			catch (URISyntaxException e)
			{
				smLogger.warn ("URISyntaxException: Code search index API URI not configured.");
				return null;
			}
		}
		else
		{
			smLogger.warn ("Codesearch index API URI is not configured.");
			return null;
		}
	}
}
