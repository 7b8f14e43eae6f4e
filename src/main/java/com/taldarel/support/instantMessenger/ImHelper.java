/*
 * Messenger helpers shared by the messenger screen, the home screen and the notification service:
 * the channel list saved from the server's "messenger_channels", the Ably channel names, the video
 * bubble's thumbnail and the unread badge.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.taldarel.support.FileHelper;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;

public class ImHelper {

    Context mContext;
    FileHelper fileHelper;

    public ImHelper(Context mContext) {
        this.mContext = mContext;
        this.fileHelper = new FileHelper(mContext);
    }

    /**
     * The channels of the JSON array MainActivity saved to PTD_channels_data.txt, each merged with
     * its saved row. A missing or unreadable file gives an empty list.
     */
    public ArrayList<ImChannel> loadImChannels() {
        ArrayList<ImChannel> channels = new ArrayList<ImChannel>();
        try {
            JSONArray jsonChannels = new JSONArray(fileHelper.readFromFile("PTD_channels_data.txt"));
            for (int j = 0; j < jsonChannels.length(); j++) {
                channels.add(new ImChannel(mContext, jsonChannels.getJSONObject(j)));
            }
        } catch (Exception e) {
            Log.e("Exception", "Load messenger channels: " + e.toString());
        }
        return channels;
    }

    /**
     * The Ably channel that carries every one to one chat of a user.
     */
    public static String getUserChannel(String userId) {
        return "user_" + userId;
    }

    public static String getGroupChannel(String groupId) {
        return "group_" + groupId;
    }

    /**
     * A widthPx x heightPx black bitmap with the thumbnail scaled to fit and centred on it; all
     * black when there is no thumbnail.
     */
    public static Bitmap getThumbOnBlackForBubble(Bitmap thumb, Integer widthPx, Integer heightPx) {
        Bitmap bubble = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        bubble.eraseColor(Color.BLACK);

        if (thumb != null) {
            float scale = Math.min((float) widthPx / thumb.getWidth(), (float) heightPx / thumb.getHeight());
            int thumbWidth = Math.round(thumb.getWidth() * scale);
            int thumbHeight = Math.round(thumb.getHeight() * scale);
            int left = (widthPx - thumbWidth) / 2;
            int top = (heightPx - thumbHeight) / 2;

            Canvas canvas = new Canvas(bubble);
            canvas.drawBitmap(thumb, null, new Rect(left, top, left + thumbWidth, top + thumbHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return bubble;
    }

    /**
     * Puts the number of unseen messages across all channels on the launcher icon and sends it to
     * the home screen's badge as the local broadcast "unread_message_count".
     */
    public void setBadgeToUnreadMessagesNumber() {
        int count = 0;
        for (ImChannel channel : loadImChannels()) {
            count += channel.getUnseenMessageCount();
        }

        ShortcutBadger.applyCount(mContext, count);

        Intent intent = new Intent("unread_message_count");
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
