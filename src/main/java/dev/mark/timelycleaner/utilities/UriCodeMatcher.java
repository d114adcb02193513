/*
 * Stores URI-to-code pairs in a HashMap and answers match by Uri equality. A URI that was never
 * added gets the no-match code given at construction.
 */
package dev.mark.timelycleaner.utilities;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps whole URIs to integer codes. Only a URI equal to a registered one matches, so a URI with an
 * appended row id gets the no-match code.
 */
public final class UriCodeMatcher {

    private final Map<Uri, Integer> codes = new HashMap<>();
    private final int noMatch;

    /**
     * @param noMatch the code match returns for a URI that was never added
     */
    public UriCodeMatcher(int noMatch) {
        this.noMatch = noMatch;
    }

    /**
     * Adding the same URI again replaces its code.
     */
    public void addUri(Uri uri, int code) {
        codes.put(uri, code);
    }

    public int match(Uri uri) {
        Integer code = codes.get(uri);
        // E.g. with noMatch -1, an unregistered URI gives -1, while a registered one gives its
        // stored code.
        return code != null ? code : noMatch;
    }
}
