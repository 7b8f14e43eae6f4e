/*
 * Stands in for ChatKit's (com.github.stfalcon:chatkit) MessageHolders, which no registry here
 * serves. It picks the view holder and item layout for each message: plain text by default, or a
 * registered content type when its checker claims the message, each in an incoming and an
 * outgoing form. Holders are built from their (View) constructor. The item layouts and the ids
 * messageText and messageTime are the app's (res/layout/im_*_message.xml), as the library's own
 * resources are not here.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.taldarel.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MessageHolders {

    private ArrayList<ContentType> contentTypes = new ArrayList<>();

    public MessageHolders registerContentType(byte type,
                                              Class<? extends BaseMessageViewHolder> incomingHolder, int incomingLayout,
                                              Class<? extends BaseMessageViewHolder> outcomingHolder, int outcomingLayout,
                                              ContentChecker contentChecker) {
        contentTypes.add(new ContentType(type, incomingHolder, incomingLayout, outcomingHolder, outcomingLayout, contentChecker));
        return this;
    }

    /**
     * Twice the row (0 = text, then each registered type in order), plus 1 when the message is
     * the sender's own.
     */
    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        int row = 0;
        for (int j = 0; j < contentTypes.size(); j++) {
            ContentType contentType = contentTypes.get(j);
            if (contentType.checker.hasContentFor(message, contentType.type)) {
                row = j + 1;
                break;
            }
        }
        boolean outcoming = message.getUser().getId().equals(senderId);
        return row * 2 + (outcoming ? 1 : 0);
    }

    BaseMessageViewHolder createViewHolder(ViewGroup parent, int viewType) {
        int row = viewType / 2;
        boolean outcoming = viewType % 2 == 1;
        Class<? extends BaseMessageViewHolder> holderClass;
        int layout;
        if (row == 0) {
            holderClass = TextMessageViewHolder.class;
            layout = outcoming ? R.layout.im_outgoing_text_message : R.layout.im_incoming_text_message;
        } else {
            ContentType contentType = contentTypes.get(row - 1);
            holderClass = outcoming ? contentType.outcomingHolder : contentType.incomingHolder;
            layout = outcoming ? contentType.outcomingLayout : contentType.incomingLayout;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            return holderClass.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new RuntimeException("Cannot build " + holderClass.getName(), e);
        }
    }

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static class ContentType {
        byte type;
        Class<? extends BaseMessageViewHolder> incomingHolder;
        int incomingLayout;
        Class<? extends BaseMessageViewHolder> outcomingHolder;
        int outcomingLayout;
        ContentChecker checker;

        ContentType(byte type, Class<? extends BaseMessageViewHolder> incomingHolder, int incomingLayout,
                    Class<? extends BaseMessageViewHolder> outcomingHolder, int outcomingLayout, ContentChecker checker) {
            this.type = type;
            this.incomingHolder = incomingHolder;
            this.incomingLayout = incomingLayout;
            this.outcomingHolder = outcomingHolder;
            this.outcomingLayout = outcomingLayout;
            this.checker = checker;
        }
    }

    /**
     * Every message item shows its time (HH:mm of getCreatedAt) in the TextView with id
     * messageTime.
     */
    public static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected TextView time;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.messageTime);
        }

        public void onBind(MESSAGE message) {
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }

    public static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The default holder for both directions: the text in messageText and the time.
     */
    public static class TextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView text;

        public TextMessageViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            text.setText(message.getText());
        }
    }
}
