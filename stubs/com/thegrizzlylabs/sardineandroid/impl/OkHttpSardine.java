// Stand-in for com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine (not served by a reachable
// registry): a WebDAV client on okhttp. list() sends PROPFIND and reads the multistatus answer,
// get() sends GET with the caller's headers.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OkHttpSardine implements Sardine {
    private static final String DAV = "DAV:";
    /**
     * The library's list sends an allprop PROPFIND that asks for every property, while this body
     * asks only for resourcetype and getcontentlength.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/></D:prop></D:propfind>";

    private OkHttpClient client;

    public OkHttpSardine() {
        client = new OkHttpClient();
    }

    @Override
    public void setCredentials(String username, String password, boolean preemptive) {
        String credential = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
        OkHttpClient.Builder builder = client.newBuilder()
                .authenticator((route, response) ->
                        // give up when these credentials were already refused
                        credential.equals(response.request().header("Authorization")) ? null
                                : response.request().newBuilder().header("Authorization", credential).build());
        if (preemptive) {
            builder.addInterceptor(chain -> chain.proceed(
                    chain.request().newBuilder().header("Authorization", credential).build()));
        }
        client = builder.build();
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        return list(url, 1);
    }

    @Override
    public List<DavResource> list(String url, int depth) throws IOException {
        Request request = new Request.Builder().url(url)
                .header("Depth", depth < 0 ? "infinity" : Integer.toString(depth))
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, MediaType.get("text/xml; charset=utf-8")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new SardineException("PROPFIND " + url + " failed", response.code(), response.message());
            }
            return parseMultistatus(response.body().byteStream());
        }
    }

    @Override
    public InputStream get(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        Response response = client.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException("GET " + url + " failed", response.code(), response.message());
        }
        return response.body().byteStream();
    }

    private static List<DavResource> parseMultistatus(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("Not a WebDAV multistatus answer", e);
        }
        List<DavResource> resources = new ArrayList<>();
        NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = text(response, "href");
            if (href == null) continue;
            String length = text(response, "getcontentlength");
            Long contentLength = -1L;
            try {
                if (length != null) contentLength = Long.parseLong(length);
            } catch (NumberFormatException ignored) {
                // left unknown
            }
            resources.add(new DavResource(href, contentLength));
        }
        return resources;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(DAV, name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
