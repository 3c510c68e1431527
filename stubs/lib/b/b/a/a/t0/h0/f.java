package b.b.a.a.t0.h0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls. The DASH source reads its
 * manifest (MPD XML) and hands the player the first Representation's BaseURL; a manifest it
 * cannot read goes to the player as it is, which ends in the player's error.
 */

import android.net.Uri;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import b.b.a.a.t0.v;
import b.b.a.a.w0.k;

/** A DASH stream, given by the address of its manifest. */
public class f implements v {

    private final Uri uri;

    f(Uri uri) {
        this.uri = uri;
    }

    /** The media of the manifest's first representation, read anew on each call as a live stream's is. */
    @Override
    public Uri getUri() {
        try (InputStream in = new URL(uri.toString()).openStream()) {
            Element representation = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("Representation").item(0);
            String media = representation.getElementsByTagName("BaseURL").item(0).getTextContent().trim();
            return Uri.parse(URI.create(uri.toString()).resolve(media).toString());
        } catch (Exception e) {
            return uri;
        }
    }

    /** Makes DASH sources. */
    public static class d_2 {

        public d_2(i.a_2 chunkSourceFactory, k.a_2 manifestDataSourceFactory) {
        }

        public f a(Uri manifestUri) {
            return new f(manifestUri);
        }
    }
}
