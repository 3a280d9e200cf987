/*
 * Unit tests of link parsing. handler.parseLink turns a link into a JSONObject, and
 * DeeplinkData.parseJson reads that object into the values the bookshelf routes on. The first test
 * covers query links and how the screen name follows from the keys present. The second covers
 * fragment links laid out as a screen followed by key/value path segments. The third covers which
 * key DeeplinkData reads when two keys name the same value.
 */
package com.tordenex.datascheme.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tordenex.datascheme.DeeplinkData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which a link becomes the screen and values that the bookshelf routes on. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkParsingTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own handler.
     */
    private final DeeplinkHandler handler = new DeeplinkHandler();

    /**
     * Chains both steps, link to JSON to DeeplinkData, on a new data object each time.
     */
    private DeeplinkData parse(String link) {
        DeeplinkData data = new DeeplinkData();
        data.parseJson(handler.parseLink(link));
        return data;
    }

    @Test
    public void queryLinksNameTheirScreenByTheKeysTheyHold() {
        DeeplinkData book = parse("ereader://open?bookId=b100&spineId=s2&pos=p3");
        assertEquals("book", book.getScreenName());
        assertEquals("b100", book.getBookId());
        assertEquals("s2", book.getSpine());
        assertEquals("p3", book.getPosition());

        // A book key wins over a recovery code; a success flag means registration; else the shelf.
        assertEquals("book", parse("ereader://x?isbn=1&recoveryCode=2").getScreenName());
        // With no book key and no success flag, a recovery code makes the screen "regenerate".
        DeeplinkData reset = parse("ereader://reset?recoveryCode=K7&useremail=bob@example.com");
        assertEquals("regenerate", reset.getScreenName());
        assertEquals("K7", reset.getRecoveryCode());
        // A value keeps the '=' signs it holds, as a padded code does.
        assertEquals("K7==", parse("ereader://reset?recoveryCode=K7==&useremail=bob@example.com").getRecoveryCode());
        assertEquals("registration", parse("ereader://x?activateSuccess=true").getScreenName());
        assertEquals("bookshelf", parse("ereader://x?planId=p1").getScreenName());
        // A screenName parameter overrides the derived one.
        assertEquals("myGroupsActivity", parse("ereader://x?screenName=myGroupsActivity&bookId=b1").getScreenName());
    }

    @Test
    public void fragmentLinksAreScreenThenKeyValuePairs() throws Exception {
        // After the screen name, segments are read in pairs; the last one, "dangling", has no
        // value and is dropped.
        JSONObject json = handler.parseLink("ereader://open?#myGroupsActivity/bookId/b100/groupId/g501/dangling");
        assertEquals("myGroupsActivity", json.getString("screenName"));
        assertEquals("b100", json.getString("bookId"));
        assertEquals("g501", json.getString("groupId"));
        assertFalse(json.has("dangling"));
    }

    @Test
    public void linkDataFallsBackToItsSecondKeys() throws Exception {
        DeeplinkData data = new DeeplinkData();
        // Both keys of each pair are given. The getters below show which one wins: password for
        // the recovery code, spineId over spine, pos over position, and activateSuccess false over
        // success true.
        data.parseJson(new JSONObject("{\"userId\":\"u1\",\"password\":\"c9\",\"spine\":\"a\",\"spineId\":\"b\","
                + "\"position\":\"x\",\"pos\":\"y\",\"isbn\":\"978\",\"activateSuccess\":false,\"success\":true}"));
        assertEquals("u1", data.getUserId());
        assertEquals("c9", data.getRecoveryCode());
        assertEquals("b", data.getSpine());
        assertEquals("y", data.getPosition());
        assertEquals("978", data.getIsbn());
        assertFalse(data.isActivated());

        // A second parse on the same object: user beats userId and book beats bookId.
        data.parseJson(new JSONObject("{\"user\":\"u2\",\"userId\":\"u1\",\"book\":\"b7\",\"bookId\":\"b8\"}"));
        assertEquals("u2", data.getUserId());
        assertEquals("b7", data.getBookId());
        // The recovery code from the first parse is gone, so each parseJson replaces the earlier
        // values instead of merging with them.
        assertEquals(null, data.getRecoveryCode());
    }
}
