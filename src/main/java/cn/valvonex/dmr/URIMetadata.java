/*
 * Converts DIDL-Lite item metadata between jUPnP Item objects and flat, public string fields. The
 * res field holds a whole DIDL document wrapping a single resource, not a URL. encodeRes builds
 * that document from a Res, and toRes parses it back. Both constructors set url from the first
 * resource, and nothing recomputes it if res is reassigned later. parse takes DIDL text to its
 * first Item and then to the Item constructor, while toDidlXml rebuilds an Item from the fields
 * and generates DIDL again.
 */
package cn.valvonex.dmr;

import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

/**
 * The DIDL-Lite metadata of one item as plain strings: read from an Item or from DIDL text, and
 * written back as DIDL text for SetAVTransportURI and SetNextAVTransportURI.
 */
public class URIMetadata {
  private static final String logTag = URIMetadata.class.getSimpleName();

  public String id;
  /**
   * The item id again; playlist items are looked up by it.
   */
  public String itemId;
  public String parentId;
  public String title;
  public String artist;
  public String album;
  public String creator;
  public String year;
  public String genre;
  public String albumArtUri;
  public String trackNumber;
  /**
   * The first resource, as encodeRes writes it.
   */
  public String res;
  public String upnpClass;
  /**
   * The value of the first resource.
   */
  public String url;

  /**
   * url comes from parsing res through toRes, so res must be in encodeRes form. Text that yields
   * no item leaves url null.
   */
  public URIMetadata(String id, String parentId, String title, String artist, String album, String creator, String year, String genre, String albumArtUri, String trackNumber, String res, String upnpClass) {
    this.id = id;
    this.itemId = id;
    this.parentId = parentId;
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.creator = creator;
    this.year = year;
    this.genre = genre;
    this.albumArtUri = albumArtUri;
    this.trackNumber = trackNumber;
    this.res = res;
    this.upnpClass = upnpClass;
    Res r = toRes();
    this.url = r != null ? r.getValue() : null;
  }

  public URIMetadata(Item item) {
    this.id = item.getId();
    this.itemId = item.getId();
    this.parentId = item.getParentID();
    this.title = item.getTitle();
    this.creator = item.getCreator();
    PersonWithRole person = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);
    // Without an upnp:artist the creator stands for the artist.
    this.artist = person != null ? person.getName() : item.getCreator();
    this.album = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
    this.genre = item.getFirstPropertyValue(DIDLObject.Property.UPNP.GENRE.class);
    URI art = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
    this.albumArtUri = art != null ? art.toString() : null;
    Integer track = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER.class);
    this.trackNumber = track != null ? track.toString() : null;
    String date = item.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
    // dc:date is "YYYY[-MM-DD]"; only the year is kept.
    this.year = date != null && date.length() >= 4 ? date.substring(0, 4) : date;
    // A null class leaves upnpClass null, and toDidlXml then writes "object.item".
    this.upnpClass = item.getClazz() != null ? item.getClazz().getValue() : null;
    Res r = item.getFirstResource();
    // encodeRes returns null if generation fails, so res can be null here while url is still set
    // from r.
    this.res = r != null ? encodeRes(r) : null;
    this.url = r != null ? r.getValue() : null;
  }

  /**
   * Null for empty or unreadable DIDL text and for DIDL without an item.
   */
  public static URIMetadata parse(String didl) {
    if (TextUtils.isEmpty(didl)) {
      return null;
    }
    try {
      List<Item> items = new DIDLParser().parse(didl).getItems();
      // Only the first item is used; any further items in the document are dropped.
      return items.isEmpty() ? null : new URIMetadata(items.get(0));
    } catch (Exception e) {
      Log.w(logTag, "parse(): " + e);
      return null;
    }
  }

  /**
   * Writes the resource, with all its attributes, as the DIDL text of an otherwise empty item.
   */
  public static String encodeRes(Res res) {
    // The id "0", parent "-1" and empty title only make the item writable. toRes reads back
    // nothing but the first resource.
    Item holder = new Item("0", "-1", "", null, new DIDLObject.Class("object.item"));
    holder.addResource(res);
    DIDLContent content = new DIDLContent();
    content.addItem(holder);
    try {
      return new DIDLParser().generate(content);
    } catch (Exception e) {
      Log.w(logTag, "encodeRes(): " + e);
      return null;
    }
  }

  public Res toRes() {
    if (TextUtils.isEmpty(res)) {
      return null;
    }
    try {
      // Mirrors encodeRes by taking the first item's first resource.
      List<Item> items = new DIDLParser().parse(res).getItems();
      return items.isEmpty() ? null : items.get(0).getFirstResource();
    } catch (Exception e) {
      Log.w(logTag, "toRes(): " + e);
      return null;
    }
  }

  /**
   * An empty string when the item cannot be written.
   */
  public String toDidlXml() {
    Item item = new Item();
    // A null id is written as empty and a null parent as "-1", the same parent that encodeRes
    // uses.
    item.setId(id != null ? id : "");
    item.setParentID(parentId != null ? parentId : "-1");
    item.setTitle(title != null ? title : "");
    item.setCreator(creator);
    item.setRestricted(true);
    item.setClazz(new DIDLObject.Class(upnpClass != null ? upnpClass : "object.item"));
    // Empty strings count as absent, so these properties are left out rather than written empty.
    if (!TextUtils.isEmpty(artist)) {
      item.replaceFirstProperty(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(artist)));
    }
    if (!TextUtils.isEmpty(album)) {
      item.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM(album));
    }
    if (!TextUtils.isEmpty(genre)) {
      item.replaceFirstProperty(new DIDLObject.Property.UPNP.GENRE(genre));
    }
    if (!TextUtils.isEmpty(year)) {
      // The year goes out as dc:date, so "2019-05-01" read in comes back out as "2019".
      item.replaceFirstProperty(new DIDLObject.Property.DC.DATE(year));
    }
    try {
      // A malformed art URI, or a non-numeric track number such as "3/12", only drops that one
      // property. The rest of the item is still written.
      if (!TextUtils.isEmpty(albumArtUri)) {
        item.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(albumArtUri)));
      }
    } catch (URISyntaxException e) {
      Log.w(logTag, "toDidlXml(): " + e);
    }
    try {
      if (!TextUtils.isEmpty(trackNumber)) {
        item.replaceFirstProperty(new DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER(Integer.valueOf(trackNumber)));
      }
    } catch (NumberFormatException e) {
      Log.w(logTag, "toDidlXml(): " + e);
    }
    // The resource is parsed again from res on every call; if res is empty or unreadable, the item
    // is written without a resource.
    Res r = toRes();
    if (r != null) {
      item.addResource(r);
    }
    DIDLContent content = new DIDLContent();
    content.addItem(item);
    try {
      return new DIDLParser().generate(content);
    } catch (Exception e) {
      Log.w(logTag, "toDidlXml(): " + e);
      // Failure yields "" rather than null, unlike encodeRes and parse.
      return "";
    }
  }
}
