// Stand-in for the Branch referral SDK's link builder / link properties (obfuscated a.a.a.a_2), as the app calls it.
package a.a.a;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public class a_2 {
    /** Host of the generated links; a setting, so a run can point it elsewhere. */
    static String linkBase() {
        return System.getProperty("branch.link_base", "https://links.example/r/");
    }

    /**
     * Generates a share link from the content object and the current identity; the link's path is a
     * short code derived from its parameters, so the same content and identity give the same link.
     */
    public void a(Context context, a.a.b.b.b_2 content, a.a.b.e.b_2 callback) {
        a.a.b.e branch = a.a.b.e.a();
        if (context == null || content == null) {
            a.a.b.e.deliver(() -> callback.a(null, new a.a.b.i("Link creation needs a context and content")));
            return;
        }
        Uri.Builder query = new Uri.Builder();
        for (Map.Entry<String, String> param : content.params().entrySet()) {
            query.appendQueryParameter(param.getKey(), param.getValue());
        }
        String identity = branch != null ? branch.identity() : null;
        if (identity != null) {
            query.appendQueryParameter("referrer", identity);
        }
        String params = query.build().getEncodedQuery();
        // This stub builds the link locally from a hash of the package name and query, without any
        // network call; the real SDK obtains short links from its link server.
        String code = Integer.toHexString((context.getPackageName() + "?" + params).hashCode());
        String url = linkBase() + code + (params == null ? "" : "?" + params);
        a.a.b.e.deliver(() -> callback.a(url, null));
    }
}
