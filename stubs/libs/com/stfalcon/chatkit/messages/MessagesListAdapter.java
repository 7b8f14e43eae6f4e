/*
 * Stands in for ChatKit's (com.github.stfalcon:chatkit) MessagesListAdapter, which no registry
 * here serves. Holds the messages newest first (the list draws them bottom up), binds each through
 * the holder MessageHolders picks, and tells the user's own messages (getUser().getId() equal to
 * senderId) from incoming ones.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder> {

    private String senderId;
    private MessageHolders holders;
    private List<MESSAGE> items = new ArrayList<>();
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, MessageHolders holders) {
        this.senderId = senderId;
        this.holders = holders;
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    public MessageHolders.BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.createViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder holder, int position) {
        holder.onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Replaces the message with the same id and rebinds its row.
     */
    public void update(MESSAGE message) {
        for (int j = 0; j < items.size(); j++) {
            if (items.get(j).getId().equals(message.getId())) {
                items.set(j, message);
                notifyItemChanged(j);
                return;
            }
        }
    }
}
