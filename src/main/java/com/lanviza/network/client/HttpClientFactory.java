/*
 * Makes HttpClients that all share one appToken and differ only in base URL.
 */
package com.lanviza.network.client;

public class HttpClientFactory {
    private final String appToken;

    public HttpClientFactory(String appToken) {
        this.appToken = appToken;
    }

    public HttpClient create(String baseUrl) {
        return new HttpClient(appToken, baseUrl);
    }
}
