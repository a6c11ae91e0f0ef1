/*
 * Sends DELETE requests that can carry a body: it reuses HttpPost's entity support while reporting
 * DELETE as its method.
 */
package com.zallavex.structure.network;

import org.apache.http.client.methods.HttpPost;

public class HttpDelete extends HttpPost {
    public static final String METHOD_DELETE = "DELETE";

    public HttpDelete(String url) {
        super(url);
    }
    
    @Override
    public String getMethod() { return METHOD_DELETE; }
}
