/*
 * Tests DlnaUtils and URIMetadata with no network. It checks how renderer time strings are parsed
 * and formatted, and how a renderer's sink formats decide whether a MIME type is sent as is. It
 * also checks that a server's DIDL item survives conversion to a MediaItem and back to renderer
 * metadata, and that unreadable or empty input gives null or an empty list.
 */
package cn.valvonex.dmr;

import androidx.media3.common.MediaItem;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.ModelUtil;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.item.Item;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DlnaUtilsTest {
    /**
     * A server's item with id 42 under parent 7, with title, creator, artist, album, track 3,
     * class and one audio/mpeg resource; the round-trip test checks each field.
     */
    private static final String SERVER_ITEM = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"42\" parentID=\"7\" restricted=\"1\"><dc:title>Song</dc:title><dc:creator>Band</dc:creator>"
            + "<upnp:artist>Band</upnp:artist><upnp:album>Album</upnp:album><upnp:originalTrackNumber>3</upnp:originalTrackNumber>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1:9/song.mp3</res></item></DIDL-Lite>";

    @Test
    public void renderersTimesReadAndWriteBack() {
        // 1 h, 2 min and 3 s is 3600000 + 120000 + 3000 = 3723000 ms; the hour needs no leading
        // zero, and ".250" adds 250 ms.
        assertEquals(3723000L, DlnaUtils.parseTimeToMillis("01:02:03"));
        assertEquals(3723250L, DlnaUtils.parseTimeToMillis("1:02:03.250"));
        // jUPnP's own time string for 3723 s must parse back to the same milliseconds.
        assertEquals(3723000L, DlnaUtils.parseTimeToMillis(ModelUtil.toTimeString(3723)));
        // Text that is not a time, or a time with only two fields, gives 0 rather than an error.
        assertEquals(0L, DlnaUtils.parseTimeToMillis("NOT_IMPLEMENTED"));
        assertEquals(0L, DlnaUtils.parseTimeToMillis("02:03"));
        // Milliseconds are dropped rather than rounded: 3723999 ms is 3723 s, so 01:02:03, and 999
        // ms is 00:00:00.
        assertEquals("01:02:03", DlnaUtils.formatTime(3723999L));
        assertEquals("00:00:00", DlnaUtils.formatTime(999L));
        assertEquals("01:02:05", DlnaUtils.formatSeconds(3725L));
        // Hours are not limited to two digits: 360000 s is 100 h.
        assertEquals("100:00:00", DlnaUtils.formatSeconds(360000L));
    }

    @Test
    public void rendererSinkFormatsDecideWhetherAFileIsSentAsIs() {
        // Wildcard subtypes accept any audio or video type, while an exact format rejects a
        // different subtype.
        ProtocolInfos wildcard = new ProtocolInfos("http-get:*:audio/*:*,http-get:*:video/*:*");
        assertTrue(DlnaUtils.isMimeSupported(wildcard, "audio/mpeg"));
        assertTrue(DlnaUtils.isMimeSupported(wildcard, "video/mp4"));
        assertFalse(DlnaUtils.isMimeSupported(new ProtocolInfos("http-get:*:audio/mpeg:*"), "audio/flac"));
        assertFalse(DlnaUtils.isMimeSupported(wildcard, null));
        // With no sink list, the test expects audio/wav to be accepted and audio/mpeg to be
        // rejected.
        assertTrue(DlnaUtils.isMimeSupported(null, "audio/wav"));
        assertFalse(DlnaUtils.isMimeSupported(null, "audio/mpeg"));
    }

    @Test
    public void serverItemKeepsItsMetadataOnTheWayToTheRenderer() throws Exception {
        DIDLContent content = new DIDLParser().parse(SERVER_ITEM);
        List items = DlnaUtils.toMediaItems(content.getItems());
        MediaItem mediaItem = (MediaItem) items.get(0);
        assertEquals("http://127.0.0.1:9/song.mp3", cn.valvonex.player2.Utils.getUri(mediaItem).toString());
        // The mediaId starts with the server's id and a colon, and the parsed DIDL item keeps its
        // own id unchanged.
        assertTrue(mediaItem.mediaId.startsWith("42:"));
        assertEquals("42", ((Item) content.getItems().get(0)).getId());

        // The item goes back through URIMetadata's XML, as a renderer receives it; the id sent is
        // the whole mediaId, not 42.
        Item sent = DlnaUtils.toDlnaItem(mediaItem);
        URIMetadata metadata = URIMetadata.parse(new URIMetadata(sent).toDidlXml());
        assertEquals(mediaItem.mediaId, metadata.id);
        assertEquals("Song", metadata.title);
        assertEquals("Band", metadata.artist);
        assertEquals("Album", metadata.album);
        assertEquals("3", metadata.trackNumber);
        assertEquals("object.item.audioItem.musicTrack", metadata.upnpClass);
        assertEquals("http://127.0.0.1:9/song.mp3", metadata.url);
        assertEquals("audio/mpeg", metadata.toRes().getProtocolInfo().getContentFormat());
    }

    @Test
    public void anItemWithoutExtrasGoesToTheRenderer() {
        // An item with only an id and a URI still converts, and its id passes through unchanged.
        MediaItem plain = new MediaItem.Builder().setMediaId("a").setUri("http://127.0.0.1:9/a.mp3").build();
        assertEquals("a", DlnaUtils.toDlnaItem(plain).getId());
    }

    @Test
    public void unreadableMetadataGivesNoItem() {
        // parse gives null for null input, for text that is not DIDL and for DIDL with no item;
        // toMediaItems maps null to null.
        assertNull(URIMetadata.parse(null));
        assertNull(URIMetadata.parse("0"));
        assertNull(URIMetadata.parse("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"></DIDL-Lite>"));
        assertNull(DlnaUtils.toMediaItems(null));
        assertEquals(Collections.emptyList(), DlnaUtils.toMediaItems(Collections.emptyList()));
    }
}
