// Stand-in for the Branch referral SDK's universal (content) object (obfuscated a.a.b.b.b_2), as the app calls it.
package a.a.b.b;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b_2 {
    String identifier;
    String title;
    final Map<String, String> metadata = new LinkedHashMap<>();
    final List<String> keywords = new ArrayList<>();

    /** Canonical identifier of the shared content. */
    public b_2 b(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public b_2 a(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public b_2 d(String title) {
        this.title = title;
        return this;
    }

    public b_2 a(String keyword) {
        keywords.add(keyword);
        return this;
    }

    /** The link parameters this object carries, in a stable order. */
    public Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        if (identifier != null) params.put("id", identifier);
        if (title != null) params.put("title", title);
        params.putAll(metadata);
        if (!keywords.isEmpty()) params.put("keywords", String.join(",", keywords));
        return params;
    }
}
