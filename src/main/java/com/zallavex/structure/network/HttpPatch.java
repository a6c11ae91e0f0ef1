/*
 * Sends PATCH requests with a body: HttpPost supplies the entity handling, and getMethod reports
 * PATCH.
 */
package com.zallavex.structure.network;

import org.apache.http.client.methods.HttpPost;

public class HttpPatch extends HttpPost {
  public static final String METHOD_PATCH = "PATCH";

  public HttpPatch(String url) {
      super(url);
  }

  @Override
  public String getMethod() { return METHOD_PATCH; }
}
