/*
 * Stand-in for the maker's common library: a url with query parameters (kept in order, and
 * encoded when the url is built), plus the content type and file parts of a multipart request.
 */
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.List;

public class UriBuilder {

    private static final class Param {
        final String name;
        String value;

        Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private static final class Part {
        final String name;
        final String mimeType;
        final String fileName;
        final byte[] data;

        Part(String name, String mimeType, String fileName, byte[] data) {
            this.name = name;
            this.mimeType = mimeType;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private final String baseUrl;
    private final String fragment;
    private final List<Param> params = new ArrayList<>();
    private final List<Part> parts = new ArrayList<>();
    private String contentType;

    /**
     * Takes a url; the parameters of its query are kept (decoded) and more can be added.
     */
    public UriBuilder(String url) {
        String u = url == null ? "" : url;
        int hash = u.indexOf('#');
        fragment = hash >= 0 ? u.substring(hash + 1) : null;
        if (hash >= 0) {
            u = u.substring(0, hash);
        }
        int q = u.indexOf('?');
        baseUrl = q >= 0 ? u.substring(0, q) : u;
        if (q >= 0) {
            for (String pair : u.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                params.add(new Param(UrlUtils.decode(name), UrlUtils.decode(value)));
            }
        }
    }

    // ---- adding parameters (a null value is left out) ----

    public UriBuilder addParam(String name, Object value) {
        if (value != null) {
            params.add(new Param(name, String.valueOf(value)));
        }
        return this;
    }

    public UriBuilder addParameter(String name, Object value) {
        return addParam(name, value);
    }

    public UriBuilder addQueryParameter(String name, Object value) {
        return addParam(name, value);
    }

    public UriBuilder appendQueryParameter(String name, Object value) {
        return addParam(name, value);
    }

    public UriBuilder appendParameter(String name, Object value) {
        return addParam(name, value);
    }

    public UriBuilder append(String name, Object value) {
        return addParam(name, value);
    }

    public UriBuilder a(String name, Object value) {
        return addParam(name, value);
    }

    /**
     * Replaces every value of the parameter with this one (adds it when missing).
     */
    public UriBuilder setQueryParameter(String name, Object value) {
        List<Param> kept = new ArrayList<>();
        for (Param p : params) {
            if (!p.name.equals(name)) {
                kept.add(p);
            }
        }
        params.clear();
        params.addAll(kept);
        return addParam(name, value);
    }

    /**
     * The first value of the parameter, or null.
     */
    public String getQueryParameter(String name) {
        for (Param p : params) {
            if (p.name.equals(name)) {
                return p.value;
            }
        }
        return null;
    }

    public String b(String name) {
        return getQueryParameter(name);
    }

    // ---- multipart ----

    public UriBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public UriBuilder addPart(String name, byte[] data, String mimeType, String fileName) {
        parts.add(new Part(name, mimeType, fileName, data));
        return this;
    }

    public UriBuilder addFileParam(String name, String mimeType, String fileName, byte[] data) {
        return addPart(name, data, mimeType, fileName);
    }

    /** The content type set for the request, or null. */
    public String getContentType() {
        return contentType;
    }

    /** The file parts, each as {name, mime type, file name, data}. */
    public List<Object[]> getParts() {
        List<Object[]> out = new ArrayList<>();
        for (Part p : parts) {
            out.add(new Object[]{p.name, p.mimeType, p.fileName, p.data});
        }
        return out;
    }

    /** The parameters, each as {name, value}, in the order added. */
    public List<String[]> getParams() {
        List<String[]> out = new ArrayList<>();
        for (Param p : params) {
            out.add(new String[]{p.name, p.value});
        }
        return out;
    }

    // ---- the url ----

    /**
     * The url without its query.
     */
    public String getUrl() {
        return baseUrl;
    }

    /**
     * The url with every parameter, encoded as UTF-8.
     */
    public String build() {
        StringBuilder sb = new StringBuilder(baseUrl);
        char sep = '?';
        for (Param p : params) {
            sb.append(sep).append(UrlUtils.encode(p.name)).append('=').append(UrlUtils.encode(p.value));
            sep = '&';
        }
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    public String buildString() {
        return build();
    }

    public String toUrlString() {
        return build();
    }

    public String toUrl() {
        return build();
    }

    public String toUriString() {
        return build();
    }

    public String p() {
        return build();
    }

    @Override
    public String toString() {
        return build();
    }
}
