/*
 * Fills a Subscription from server JSON plus a separate subscription id, then checks what it sends
 * back. toJsonWithTpId must return the server's id, type, status and isSample and add the id as
 * "tpSubscriptionId". The CAN_SHARE_TO_SERVER flag is read through canShareToServer, and
 * toJson(true) leaves "type" out.
 */
package com.tordenex.bookshelf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookshelf sends each book's subscriptions back to the server in the form it got them. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void serverSubscriptionGoesBackWithItsFields() throws Exception {
        Subscription subscription = new Subscription();
        subscription.populate(new JSONObject("{\"id\":\"s1\",\"type\":\"library\",\"status\":\"active\","
                + "\"expiry\":\"2030-01-01\",\"isSample\":true,\"CAN_SHARE_TO_SERVER\":false}"), "tp-1");

        JSONObject sent = subscription.toJsonWithTpId();
        assertEquals("s1", sent.getString("id"));
        assertEquals("library", sent.getString("type"));
        assertEquals("active", sent.getString("status"));
        assertTrue(sent.getBoolean("isSample"));
        assertEquals("tp-1", sent.getString("tpSubscriptionId"));
        assertFalse(subscription.canShareToServer());
        // With true, toJson produces a form without the "type" field, unlike toJsonWithTpId above.
        assertFalse(subscription.toJson(true).has("type"));
    }
}
