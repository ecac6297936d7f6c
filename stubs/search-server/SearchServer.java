/*
 * Stand-in for the search index server that the program calls over RMI (not in this repository): one object bound as
 * "SearchIndexServer" and "SearchQueryServer" in an RMI registry on localhost. It indexes the objects' exports that
 * SearchEventListener sends (IndexRequest with the export as XML: <export><row><column name=".."> rows) with Lucene
 * from Maven Central, and answers SearchHelperBean's queries (Lucene's query syntax; default field: all the text of an
 * object) with the keys of the objects found. Run by bin/start:
 *   java -cp <Lucene>:<the program's classes> stubs/search-server/SearchServer.java <port> <index directory>
 */

import com.jalvinex.sf.phoenix.search.SearchIndexServer;
import com.jalvinex.sf.phoenix.search.SearchQueryServer;
import com.jalvinex.sf.server.apps.search.IndexRequest;
import com.jalvinex.sf.server.apps.search.SearchResults;
import com.jalvinex.sf.server.apps.search.SearchServerException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.AttachmentType;
import com.jalvinex.sf.server.types.CommentType;
import com.jalvinex.sf.server.types.ObjectType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One object serves both indexing and queries and is exported over RMI under both registry names.
 * It uses a single Lucene IndexWriter with a SearcherManager built on it, so a search sees a
 * change only after maybeRefresh has run. processIndexRequest is synchronized and turns an
 * export's column elements into a document. That document can be searched by column name and
 * through the shared contents field, and it is keyed by a uid made of the type string and the
 * GUID. It commits and refreshes after each request that succeeds. Comment and attachment entries
 * sent with the add action are appended instead of replacing the uid's entry, so one item can hold
 * several of them. findFieldValues ORs the object, comment and attachment queries it is asked for,
 * each limited by a term filter on a type field, and ANDs an optional access query. It then maps
 * each hit's stored key to its return field, or to the key itself when that field is absent.
 */
public class SearchServer implements SearchIndexServer, SearchQueryServer {

    private static final String UID = "uid";
    private static final String KEY = "key";
    private static final String TYPE = "objectType";
    private static final String ITEM_TYPE = "itemType";
    private static final String CONTENTS = "contents";

    private static SearchServer smServer;

    private final StandardAnalyzer mAnalyzer = new StandardAnalyzer();
    private final IndexWriter mWriter;
    private final SearcherManager mSearchers;

    private SearchServer(String indexDir) throws IOException {
        mWriter = new IndexWriter(FSDirectory.open(Paths.get(indexDir)), new IndexWriterConfig(mAnalyzer));
        mWriter.commit();
        mSearchers = new SearcherManager(mWriter, null);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "localhost");
        smServer = new SearchServer(args[1]);
        Registry registry = LocateRegistry.createRegistry(Integer.parseInt(args[0]));
        java.rmi.Remote stub = UnicastRemoteObject.exportObject(smServer, 0);
        registry.rebind("SearchIndexServer", stub);
        registry.rebind("SearchQueryServer", stub);
        System.out.println("search server on port " + args[0] + ", index in " + args[1]);
    }

    public void ping() {
    }

    /** Deletes, or replaces, the object's entry; the comments and attachments added to an item add entries. */
    public synchronized void processIndexRequest(String id, Serializable request) throws SearchServerException {
        IndexRequest indexRequest = (IndexRequest) request;
        System.out.println(id + " " + indexRequest);
        String typeString = indexRequest.getObjectType().getTypeString();
        String guid = indexRequest.getObjectKey().getGuid();
        Term uid = new Term(UID, typeString + ":" + guid);
        try {
            if ("delete".equals(indexRequest.getIndexAction()) || indexRequest.getObjectData() == null) {
                mWriter.deleteDocuments(uid);
            } else {
                Document document = new Document();
                document.add(new StringField(UID, uid.text(), Field.Store.NO));
                document.add(new StringField(TYPE, typeString, Field.Store.NO));
                document.add(new StringField(ITEM_TYPE, indexRequest.getObjectKey().getObjectType().getTypeString(),
                        Field.Store.NO));
                document.add(new StringField(indexRequest.getKeyFieldName(), guid, Field.Store.YES));
                document.add(new StoredField(KEY, guid));
                NodeList columns = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                        new ByteArrayInputStream(indexRequest.getObjectData().getContent().getBytes(
                                StandardCharsets.UTF_8))).getElementsByTagName("column");
                for (int i = 0; i < columns.getLength(); i++) {
                    Element column = (Element) columns.item(i);
                    // a "file" column holds the path of a stored file, whose content is indexed
                    String text = "file".equals(column.getAttribute("type"))
                            ? new String(Files.readAllBytes(Paths.get(column.getTextContent())), StandardCharsets.UTF_8)
                            : column.getTextContent();
                    document.add(new TextField(column.getAttribute("name"), text, Field.Store.NO));
                    document.add(new TextField(CONTENTS, text, Field.Store.NO));
                }
                boolean partOfItem = typeString.equals(CommentType.getType().getTypeString())
                        || typeString.equals(AttachmentType.getType().getTypeString());
                if (partOfItem && "add".equals(indexRequest.getIndexAction())) {
                    mWriter.addDocument(document);
                } else {
                    mWriter.updateDocument(uid, document);
                }
            }
            mWriter.commit();
            mSearchers.maybeRefresh();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SearchServerException(e);
        }
    }

    public boolean isEmptySearchIndexQueue() {
        return true;
    }

    /** The keys of the objects found, each with the value of returnFieldName (or the key where it has none). */
    public SearchResults findFieldValues(String queryStringObject, String queryStringCommentAndAttachment,
            String queryStringRBAC, ObjectType objectType, String keyFieldName, String returnFieldName,
            boolean searchObject, boolean searchComments, boolean searchAttachments, boolean increaseNumHits)
            throws SearchQuerySyntaxException {
        String partQuery = queryStringCommentAndAttachment == null ? queryStringObject
                : queryStringCommentAndAttachment;
        BooleanQuery.Builder any = new BooleanQuery.Builder();
        if (searchObject) {
            any.add(typed(TYPE, objectType, parse(queryStringObject, objectType)), Occur.SHOULD);
        }
        if (searchComments) {
            any.add(typed(ITEM_TYPE, objectType, typed(TYPE, CommentType.getType(), parse(partQuery, objectType))),
                    Occur.SHOULD);
        }
        if (searchAttachments) {
            any.add(typed(ITEM_TYPE, objectType, typed(TYPE, AttachmentType.getType(), parse(partQuery, objectType))),
                    Occur.SHOULD);
        }
        BooleanQuery.Builder all = new BooleanQuery.Builder().add(any.build(), Occur.MUST);
        if (queryStringRBAC != null && queryStringRBAC.trim().length() > 0) {
            all.add(parse(queryStringRBAC, objectType), Occur.MUST);
        }
        HashMap<String, String> results = new HashMap<>();
        try {
            IndexSearcher searcher = mSearchers.acquire();
            try {
                ScoreDoc[] hits = searcher.search(all.build(), increaseNumHits ? 5000 : 500).scoreDocs;
                for (ScoreDoc hit : hits) {
                    Document document = searcher.doc(hit.doc);
                    String value = document.get(returnFieldName);
                    results.put(document.get(KEY), value == null ? document.get(KEY) : value);
                }
            } finally {
                mSearchers.release(searcher);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("find " + objectType + " [" + queryStringObject + "]: " + results.keySet());
        return new SearchResults(results, results.size());
    }

    public void validateQueryString(String queryStringObject, String queryStringCommentAndAttachment,
            boolean searchComments, boolean searchAttachments) throws SearchQuerySyntaxException {
        parse(queryStringObject, null);
        if ((searchComments || searchAttachments) && queryStringCommentAndAttachment != null) {
            parse(queryStringCommentAndAttachment, null);
        }
    }

    public boolean waitForRefreshedSearcher() {
        try {
            mSearchers.maybeRefreshBlocking();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Query parse(String queryString, ObjectType objectType) throws SearchQuerySyntaxException {
        try {
            return new QueryParser(CONTENTS, mAnalyzer).parse(queryString);
        } catch (ParseException e) {
            throw new SearchQuerySyntaxException(queryString, objectType);
        }
    }

    private static Query typed(String field, ObjectType type, Query query) {
        return new BooleanQuery.Builder().add(new TermQuery(new Term(field, type.getTypeString())), Occur.FILTER)
                .add(query, Occur.MUST).build();
    }
}
