package com.velneria.accountbook.network.webdav;

import android.net.Uri;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A WebDAV PROPFIND answer (multistatus): one ResponseBean per listed folder or file.
 */
@Root(name = "multistatus", strict = false)
public class DavBean {
    /**
     * required = false lets Simple leave this null when no response is listed, instead of failing,
     * so check before iterating.
     */
    @ElementList(entry = "response", inline = true, required = false)
    private List<ResponseBean> list;

    public List<ResponseBean> getList() {
        return list;
    }

    @Root(name = "response", strict = false)
    public static class ResponseBean {
        /**
         * href is required: a response without one fails the whole parse.
         */
        @Element(name = "href")
        private String href;
        @ElementList(entry = "propstat", inline = true, required = false)
        private List<PropStat> propStats;

        /**
         * The server path, percent-encoded, e.g. "/dav/AccountBook/2024-05/".
         */
        public String getHref() {
            return href;
        }

        /**
         * The name the server gives, else the last part of the path.
         */
        public String getDisplayName() {
            Prop prop = getProp();
            if (prop != null && prop.displayName != null && !prop.displayName.isEmpty()) {
                return prop.displayName;
            }
            // getLastPathSegment decodes, so "a%20b.cdb" gives "a b.cdb"; for a folder href ending
            // in "/" it gives the segment before the slash.
            return Uri.parse(href).getLastPathSegment();
        }

        public boolean isDir() {
            Prop prop = getProp();
            return prop != null && prop.resourceType != null && prop.resourceType.collection != null;
        }

        public boolean isCdb() {
            // Locale.ROOT folds case the same on every device, so ".CDB" also matches.
            return !isDir() && href != null && href.toLowerCase(Locale.ROOT).endsWith(".cdb");
        }

        public long getContentLength() {
            Prop prop = getProp();
            // contentLength is a primitive, so an absent element reads as 0, as do folders.
            return prop != null ? prop.contentLength : 0;
        }

        /**
         * The time of the last change (RFC 1123 text on the wire); the epoch when the server gives none.
         */
        public Date getLastModifiedDate() {
            Prop prop = getProp();
            if (prop != null && prop.lastModified != null) {
                try {
                    // A new SimpleDateFormat per call, since one instance is not thread-safe;
                    // Locale.US keeps English day and month names parseable whatever the device
                    // language.
                    return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(prop.lastModified);
                } catch (ParseException ignored) {
                    // falls back to the epoch
                }
            }
            // The epoch is earlier than every real date, so an entry without a usable date
            // compares as the oldest.
            return new Date(0);
        }

        // The properties found (status 200) come first; servers list missing ones in another propstat.
        private Prop getProp() {
            if (propStats == null) {
                return null;
            }
            for (PropStat propStat : propStats) {
                // A propstat without status is taken as found. " 200 " with its spaces matches
                // "HTTP/1.1 200 OK" but not a code such as 2000.
                if (propStat.prop != null && (propStat.status == null || propStat.status.contains(" 200 "))) {
                    return propStat.prop;
                }
            }
            return null;
        }
    }

    @Root(name = "propstat", strict = false)
    static class PropStat {
        @Element(name = "prop", required = false)
        Prop prop;
        @Element(name = "status", required = false)
        String status;
    }

    @Root(name = "prop", strict = false)
    static class Prop {
        @Element(name = "displayname", required = false)
        String displayName;
        @Element(name = "getcontentlength", required = false)
        long contentLength;
        @Element(name = "getlastmodified", required = false)
        String lastModified;
        @Element(name = "resourcetype", required = false)
        ResourceType resourceType;
    }

    @Root(name = "resourcetype", strict = false)
    static class ResourceType {
        /**
         * Only presence counts: isDir tests this for non-null.
         */
        @Element(name = "collection", required = false)
        Collection collection;
    }

    /**
     * The empty element that marks a folder.
     */
    @Root(name = "collection", strict = false)
    static class Collection {
    }
}
