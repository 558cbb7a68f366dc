/*
 * Binds UserNotification items to rows of the notification_item layout for a RecyclerView, showing
 * sender, title and a body cut to at most 100 characters. The list can be given in the constructor
 * or swapped later with setUserNotificationList, after which the caller must notify the adapter
 * for the rows to change. Taps on a row go through the Viewholder to the ClickListener set on this
 * adapter, together with the row's position.
 */
package brirerio.com.peekeasy.notifications.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.model.UserNotification;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Viewholder> {
    private List<UserNotification> userNotificationList;
    /**
     * Each page's adapter has its own listener, so a tap reaches the page it was made on.
     */
    private ClickListener clickListener;
    private int colorIndex;

    /********* Provide a suitable constructor (depends on the kind of dataset) *********/
    public NotificationAdapter(List<UserNotification> userNotificationList) {
        this.userNotificationList = userNotificationList;
    }

    /**
     * Starts with an empty list, so getItemCount returns 0 until a list is set.
     */
    public NotificationAdapter() {
        this.userNotificationList = new ArrayList<>();
    }

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(final Viewholder viewholder, int position) {
        UserNotification userNotification = userNotificationList.get(position);
        // A null field empties its view, so a recycled row keeps no text of another notification.
        if (userNotification.getSenderUsername() != null) {
            viewholder.sender.setText(userNotification.getSenderUsername());
        } else {
            viewholder.sender.setText("");
        }
        if (userNotification.getTitle() != null) {
            viewholder.title.setText(userNotification.getTitle());
        } else {
            viewholder.title.setText("");
        }
        if (userNotification.getBody() != null) {
            String textMessag = "";
            // Bodies of up to 100 characters show whole; longer ones keep the first 100 and get
            // "...", so a 150-character body shows as 103 characters.
            if (userNotification.getBody().length() <= 100) {
                textMessag = userNotification.getBody();
            } else {
                textMessag = userNotification.getBody().substring(0, 100) + "...";
            }
            viewholder.body.setText(textMessag);
        } else {
            viewholder.body.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return userNotificationList.size();
    }

    public class Viewholder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView sender;
        private TextView title;
        private TextView body;

        public Viewholder(View itemView) {
            super(itemView);
            sender = itemView.findViewById(R.id.notification_sender);
            title = itemView.findViewById(R.id.notification_title);
            body = itemView.findViewById(R.id.notification_body);
            // The whole row takes the tap, not just its text views.
            itemView.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View v) {
            // setOnItemClickListener must have been called before a row is tapped, since the
            // listener is used without a check; the position is read from the adapter at tap time.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

    /**
     * Replaces the list reference only; the caller then calls notifyDataSetChanged, as
     * NotificationTools does.
     */
    public void setUserNotificationList(List<UserNotification> userNotificationList) {
        this.userNotificationList = userNotificationList;
    }

    public List<UserNotification> getUserNotificationList() {
        return userNotificationList;
    }

    public void setItemBackgroudColor(int colorIndex) {
    }
}
