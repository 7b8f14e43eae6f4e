/*
 * Checks, under Robolectric, that ImChannelsDb rows kept through the ImChannelsDbDAO from
 * PTDDatabase.getDatabase are keyed by channel id. A second add with an existing id replaces that
 * row, while distinct ids accumulate.
 */
package com.taldarel.roomSql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PTDDatabaseTest {

    @After
    public void tearDown() {
        PTDDatabase.destroyInstance();
    }

    @Test
    public void channelIsStoredAndReplacedById() {
        ImChannelsDbDAO channels = PTDDatabase.getDatabase(RuntimeEnvironment.getApplication()).ImChannelsDbModel();
        // A fixed instant, so the stored Date and the one read back compare equal by value.
        Date lastMessage = new Date(1700000000000L);

        channels.addImChannel(new ImChannelsDb("t4c7", "Coach", lastMessage, "k1,k2", true));
        channels.addImChannel(new ImChannelsDb("g12", "Group", null, "", false));
        // Same id as the first add, with a new name and keys; the assertions below expect one row
        // carrying these values, not the first add's.
        channels.addImChannel(new ImChannelsDb("t4c7", "Coach Ann", lastMessage, "k2", true));

        List<ImChannelsDb> stored = channels.getChannel("t4c7");
        assertEquals(1, stored.size());
        assertEquals("Coach Ann", stored.get(0).name);
        assertEquals(lastMessage, stored.get(0).lastMessageTime);
        assertEquals("k2", stored.get(0).unseenMessageKeysImploded);
        assertTrue(stored.get(0).enabled);
        assertFalse(channels.getChannel("g12").get(0).enabled);
        assertEquals(2, channels.getAllChannels().size());
        // An id never added gives an empty list rather than null.
        assertTrue(channels.getChannel("g99").isEmpty());
    }
}
