/*
 * Wraps Android's Uri.Builder so that an explicitly empty fragment survives into the string form.
 * The wrapper remembers when the fragment was set to, or started as, an empty string, and toString
 * then appends a bare '#'. The other setters pass straight through and return this for chaining.
 */
package com.mivorio.dev19570.app221280;

import android.net.Uri;

public final class UriBuilder {
    Uri.Builder builder;
    public static final String NAME = "do";
    private boolean hasEmptyFragment;

    public UriBuilder() {
        this.builder = new Uri.Builder();
    }

    /**
     * Keeps the flag for an empty fragment already in the given uri; a null uri starts an empty
     * builder with the flag false.
     */
    private UriBuilder(Uri uri) {
        this.builder = uri != null ? uri.buildUpon() : new Uri.Builder();
        if (uri != null) {
            String currentFragment = uri.getEncodedFragment();
            this.hasEmptyFragment = currentFragment != null && currentFragment.isEmpty();
        }
    }

    public static UriBuilder of(Uri uri) {
        return new UriBuilder(uri);
    }

    public final UriBuilder scheme(String scheme) {
        this.builder.scheme(scheme);
        return this;
    }

    public final UriBuilder encodedQuery(String encodedQuery) {
        this.builder.encodedQuery(encodedQuery);
        return this;
    }

    public final UriBuilder fragment(String fragment) {
        // Null clears both the flag and the fragment; the text is passed on as already encoded.
        this.hasEmptyFragment = fragment != null && fragment.isEmpty();
        this.builder.encodedFragment(fragment);
        return this;
    }

    @Override
    public final String toString() {
        return this.hasEmptyFragment
                // Uri.Builder won't encode a hash if the result of fragment is empty string
                ? this.builder.toString() + "#"
                : this.builder.toString();
    }

}
