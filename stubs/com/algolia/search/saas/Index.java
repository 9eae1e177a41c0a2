// Stands in for the search client's index: asks the stub server's search route over HTTPS.
package com.algolia.search.saas;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Index {
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "search-client");
        t.setDaemon(true);
        return t;
    });

    private final Client client;
    private final String indexName;

    Index(Client client, String indexName) {
        this.client = client;
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    /** Runs the search off the main thread and answers the handler on the main thread. */
    public void searchAsync(Query query, CompletionHandler handler) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            JSONObject content = null;
            AlgoliaException error = null;
            try {
                content = search(query);
            } catch (AlgoliaException e) {
                error = e;
            } catch (Exception e) {
                error = new AlgoliaException(String.valueOf(e.getMessage()), e);
            }
            JSONObject c = content;
            AlgoliaException err = error;
            main.post(() -> handler.requestCompleted(c, err));
        });
    }

    private JSONObject search(Query query) throws Exception {
        // Here every search goes to one fixed route on the stub server, named by the index. The
        // library's client instead sends searches to the search service's own hosts.
        URL url = new URL("https://portal.example/search/" + indexName + "?" + query.toQueryString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("X-Algolia-Application-Id", client.appId);
        connection.setRequestProperty("X-Algolia-API-Key", client.apiKey);
        try {
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) throw new AlgoliaException(body.isEmpty() ? "HTTP " + status : body, status);
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }
}
