/*
 * Binds DeletedItem messages to chat bubble rows. A message whose text matches the app's
 * deleted-message string shows only a deletion marker. Every other message shows its text and
 * formatted time in a bubble. getMessages returns the same list the adapter reads, so the caller
 * and the adapter share one list.
 */
package com.galdenor.whatsdeleted.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.whatsdeleted.R;
import com.galdenor.whatsdeleted.model.DeletedItem;
import com.galdenor.whatsdeleted.utils.PermissionUtils;

import java.util.ArrayList;

public final class MessageAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ArrayList<DeletedItem> messages;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindViewHolder((MessageAdapter.MessageViewHolder)holder, position);
    }

    public MessageAdapter.MessageViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_chats, parent, false);
        return new MessageAdapter.MessageViewHolder(itemView);
    }

    public void bindViewHolder(MessageAdapter.MessageViewHolder holder, int position) {
        DeletedItem rowItem = this.messages.get(position);
        String message = rowItem.getMessage();
        // The label is read from resources on each bind, so it follows the current locale.
        String deletedLabel = this.context.getResources().getString(R.string.deleted_msg);
        // Compared ignoring case. Both views are set on
        // every bind, so a recycled row never shows the bubble and the marker together.
        if(deletedLabel.equalsIgnoreCase(message)) {
            holder.getBubbleLayout().setVisibility(View.GONE);
            holder.getDeletedText().setVisibility(View.VISIBLE);
        } else {
            holder.getBubbleLayout().setVisibility(View.VISIBLE);
            holder.getDeletedText().setVisibility(View.GONE);
            holder.getMessageText().setText(rowItem.getMessage());
            // Only bubble rows parse the time; the stored time must be a numeric string, or
            // parseLong throws NumberFormatException.
            holder.getTimeText().setText(PermissionUtils.checker.formatTime(Long.parseLong(rowItem.getTime())));
        }

    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * Returns the list itself, not a copy, so edits the caller makes change what the adapter
     * shows.
     */
    public final ArrayList<DeletedItem> getMessages() {
        return this.messages;
    }

    public MessageAdapter(Context context, ArrayList<DeletedItem> messagesModelArrayList) {
        super();
        this.context = context;
        this.messages = messagesModelArrayList;
    }

    public static final class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView messageText;
        private TextView timeText;
        private TextView deletedText;
        private LinearLayout bubbleLayout;

        public final TextView getMessageText() {
            return this.messageText;
        }

        public final TextView getTimeText() {
            return this.timeText;
        }

        public final TextView getDeletedText() {
            return this.deletedText;
        }

        public final LinearLayout getBubbleLayout() {
            return this.bubbleLayout;
        }

        /**
         * Looks up the four child views once per row; a missing id leaves its field null.
         */
        public MessageViewHolder(View rootView) {
            super(rootView);
            View view = rootView.findViewById(R.id.message_text);
            this.messageText = (TextView)view;
            view = rootView.findViewById(R.id.txt_time);
            this.timeText = (TextView)view;
            view = rootView.findViewById(R.id.text_deleted);
            this.deletedText = (TextView)view;
            view = rootView.findViewById(R.id.bubble_layout);
            this.bubbleLayout = (LinearLayout)view;
        }
    }
}
