// Stand-in for the Readium SDK (org.readium.sdk.android, no registry serves it): only the members
// RDMWebViewController calls, written from that caller. A Package is the EPUB's OPF: its manifest
// and spine, and its files read from the zip by a path relative to the OPF's folder (getBasePath).
package org.readium.sdk.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Package {

    private final ZipFile mZip;
    private final String mBasePath;
    private final Map<String, ManifestItem> mItemsByHref = new HashMap<String, ManifestItem>();
    private final List<SpineItem> mSpineItems = new ArrayList<SpineItem>();

    Package(ZipFile zip, String opfPath) throws IOException {
        mZip = zip;
        int slash = opfPath.lastIndexOf('/');
        mBasePath = slash < 0 ? "" : opfPath.substring(0, slash + 1);

        Document opf = parse(zip, opfPath);
        Map<String, String> hrefsById = new HashMap<String, String>();
        NodeList items = opf.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String href = item.getAttribute("href");
            hrefsById.put(item.getAttribute("id"), href);
            mItemsByHref.put(href, new ManifestItem(item.getAttribute("media-type")));
        }
        NodeList itemrefs = opf.getElementsByTagNameNS("*", "itemref");
        for (int i = 0; i < itemrefs.getLength(); i++) {
            String idref = ((Element) itemrefs.item(i)).getAttribute("idref");
            mSpineItems.add(new SpineItem(idref, hrefsById.get(idref)));
        }
    }

    static Document parse(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new IOException("Missing " + path);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unparseable " + path, e);
        }
    }

    public List<SpineItem> getSpineItems() {
        return mSpineItems;
    }

    /** The folder of the OPF inside the zip, ending in "/" (empty when the OPF is at the top). */
    public String getBasePath() {
        return mBasePath;
    }

    public ManifestItem getManifestItem(String relativePath) {
        return mItemsByHref.get(relativePath);
    }

    /** The file's bytes, or null when the package has no such file. */
    public byte[] getContent(String relativePath) {
        InputStream in = getInputStream(relativePath);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** A stream of the file, or null when the package has no such file. */
    public InputStream getInputStream(String relativePath) {
        ZipEntry entry = mZip.getEntry(mBasePath + relativePath);
        try {
            return entry == null ? null : mZip.getInputStream(entry);
        } catch (IOException e) {
            return null;
        }
    }
}
