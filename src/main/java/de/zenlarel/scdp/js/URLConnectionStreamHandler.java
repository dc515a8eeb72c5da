package de.zenlarel.scdp.js;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Class to provide a dummy StreamHandler.
 * 
 * Little hack to use a URL connection only for prepare the connection
 * setup a URLConnection and will not connect to a host 
 *
 */
public class URLConnectionStreamHandler extends URLStreamHandler {
    private JsURLConnection  c;
    public URLConnectionStreamHandler(JsURLConnection c) {
        this.c = c;
    }

    /**
     * Delegates to the owning JsURLConnection, so URL.openConnection returns its prepared
     * connection object.
     */
    protected URLConnection openConnection(URL u) throws IOException {
        return c.prepareConnection();
    }
}
