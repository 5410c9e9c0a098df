// Stand-in for the Readium SDK (org.readium.sdk.android, no registry serves it): only the members
// RDMWebViewController calls, written from that caller. A Container is an opened EPUB file; its
// default package is the first rootfile named in META-INF/container.xml.
package org.readium.sdk.android;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

public class Container {

    private final ZipFile mZip;
    private Package mDefaultPackage;

    public Container(String epubPath) throws IOException {
        mZip = new ZipFile(epubPath);
    }

    public Package getDefaultPackage() {
        if (mDefaultPackage == null) {
            try {
                Element rootfile = (Element) Package.parse(mZip, "META-INF/container.xml")
                        .getElementsByTagNameNS("*", "rootfile").item(0);
                mDefaultPackage = new Package(mZip, rootfile.getAttribute("full-path"));
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable EPUB container: " + mZip.getName(), e);
            }
        }
        return mDefaultPackage;
    }
}
