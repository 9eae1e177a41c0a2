// Stands in for the hosted search service's Android client: searches the stub server's catalogue.
package com.algolia.search.saas;

public class Client {
    final String appId;
    final String apiKey;

    public Client(String appId, String apiKey) {
        this.appId = appId;
        this.apiKey = apiKey;
    }

    public Index getIndex(String indexName) {
        return new Index(this, indexName);
    }
}
