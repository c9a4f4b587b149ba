/*
 * Binds DeletedItem entries to chat rows that show the contact name, its first letter, the
 * formatted time and a message count. Rows whose id is in the selection list get a highlight
 * colour and a visible delete button. The constructor keeps the caller's own list objects, so ids
 * the caller adds to or removes from the selection list are read on the next bind of each row.
 * Every row gets the same do-nothing click listener.
 */
package com.galdenor.whatsdeleted.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdenor.whatsdeleted.R;
import com.galdenor.whatsdeleted.database.MessageDatabase;
import com.galdenor.whatsdeleted.model.DeletedItem;
import com.galdenor.whatsdeleted.utils.PermissionUtils;

import java.util.ArrayList;

public final class ChatAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ArrayList<DeletedItem> messages;
    /**
     * Each bind checks membership with contains, a linear scan of this list.
     */
    private ArrayList<String> selectedIds;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single row layout, so viewType is ignored.
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindViewHolder((ChatAdapter.ChatViewHolder)holder, position);
    }

    public ChatAdapter.ChatViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_items_home, parent, false);
        return new ChatAdapter.ChatViewHolder(itemView);
    }

    public void bindViewHolder(ChatAdapter.ChatViewHolder holder, int position) {
        // Position must lie in 0 to size minus 1, or ArrayList.get throws
        // IndexOutOfBoundsException.
        DeletedItem rowItem = this.messages.get(position);
        holder.getNameText().setText(rowItem.getName());
        // The name must not be null, since length() and charAt are called on it.
        String name = rowItem.getName();
        // An empty name shows no letter.
        if(name.length() > 0) {
            // For example, a name "Maria" shows "M" in the letter view.
            holder.getLetterText().setText(String.valueOf(rowItem.getName().charAt(0)));
        } else {
            holder.getLetterText().setText("");
        }

        // The stored time is a string that must hold a whole number, or Long.parseLong throws
        // NumberFormatException before the row is finished.
        holder.getTimeText().setText(PermissionUtils.checker.formatTime(Long.parseLong(rowItem.getTime())));
        MessageDatabase db = new MessageDatabase(this.context);
        db.open();
        db.close();
        // Both branches set the background and the button visibility, so a recycled row loses any
        // earlier selection state.
        if(this.selectedIds.contains(rowItem.getId())) {
            holder.getChatLayout().setBackgroundColor(this.context.getResources().getColor(R.color.select_multi_bg));
            holder.getDeleteButton().setVisibility(View.VISIBLE);
        } else {
            holder.getDeleteButton().setVisibility(View.GONE);
            holder.getChatLayout().setBackgroundColor(this.context.getResources().getColor(R.color.white));
        }

        // For example, a count of 3 is shown as "3 messages - ".
        holder.getCountText().setText(rowItem.getCount() + " messages - ");
        // One shared listener makes a click on the whole row do nothing.
        holder.getFullLayout().setOnClickListener(NoOpClickListener.INSTANCE);
    }

    @Override
    public int getItemCount() {
        // The row count always follows the current size of the caller's message list.
        return this.messages.size();
    }

    public ChatAdapter(Context context, ArrayList<DeletedItem> messagesModelArrayList, ArrayList<String> selectedIdsArray) {
        super();
        this.context = context;
        this.messages = messagesModelArrayList;
        this.selectedIds = selectedIdsArray;
    }

    /**
     * Looks up each child view once when the row is created, so binding reuses the cached views
     * instead of searching the layout each time.
     */
    public static final class ChatViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout fullLayout;
        private TextView nameText;
        private TextView timeText;
        private TextView countText;
        private TextView letterText;
        private ImageButton deleteButton;
        private RelativeLayout chatLayout;

        public final LinearLayout getFullLayout() {
            return this.fullLayout;
        }

        public final TextView getNameText() {
            return this.nameText;
        }

        public final TextView getTimeText() {
            return this.timeText;
        }

        public final TextView getCountText() {
            return this.countText;
        }

        public final TextView getLetterText() {
            return this.letterText;
        }

        public final ImageButton getDeleteButton() {
            return this.deleteButton;
        }

        public final RelativeLayout getChatLayout() {
            return this.chatLayout;
        }

        public ChatViewHolder(View rootView) {
            super(rootView);
            // Each cast assumes the layout uses that view type at that id; a different type throws
            // ClassCastException, and an id missing from the layout leaves the field null.
            View view = rootView.findViewById(R.id.layoutFull);
            this.fullLayout = (LinearLayout)view;
            view = rootView.findViewById(R.id.textViewName);
            this.nameText = (TextView)view;
            view = rootView.findViewById(R.id.timeHome);
            this.timeText = (TextView)view;
            view = rootView.findViewById(R.id.textNumberOfmsgs);
            this.countText = (TextView)view;
            view = rootView.findViewById(R.id.letterText);
            this.letterText = (TextView)view;
            view = rootView.findViewById(R.id.delete_button);
            this.deleteButton = (ImageButton)view;
            view = rootView.findViewById(R.id.homeChatsLayout);
            this.chatLayout = (RelativeLayout)view;
        }
    }
}
