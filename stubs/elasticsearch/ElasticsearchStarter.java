// Starts the Elasticsearch 5.6 server from Maven Central (see pom.xml beside this file) as one node on localhost, with
// the Netty 4 HTTP transport: java -cp <class path> ElasticsearchStarter.java <home directory> <http port> <transport port>
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchStarter {
    public static void main(String[] args) throws Exception {
        Settings settings = Settings.builder().put("path.home", args[0]).put("network.host", "127.0.0.1")
                .put("http.port", args[1]).put("transport.tcp.port", args[2]).put("cluster.name", "codesearch").build();
        new Node(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class)) {
        }.start();
        // the node's threads are daemons: the main thread keeps the server running
        Thread.currentThread().join();
    }
}
