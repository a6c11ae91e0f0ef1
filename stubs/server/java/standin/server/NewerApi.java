/*
 * The newer app's API on the stand-in server: its root document.
 */
package standin.server;

import org.json.JSONObject;

final class NewerApi {
    static final String HOST = "api.runplan.example";

    private NewerApi() {
    }

    static void register(StandInServer server) {
        server.route(HOST, "GET", "/?", new StandInServer.Route() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject root = new JSONObject();
                root.put("user_link", "/my");
                root.put("registration_url", "/registrations");
                root.put("site_url", "https://" + HOST + "/site");
                root.put("products_link", "/products");
                root.put("l10n_text_link", "/l10n");
                root.put("oauth_access_token_endpoint_url", "//" + HOST + "/oauth/token");
                root.put("plan_preview_link", "/plan_previews");
                root.put("courses_link", "/courses");
                root.put("password_reset_link", "/password_resets");
                return new StandInServer.Response(200, root.toString());
            }
        });
    }
}
