/*
 * Binds UserNotification items to notification_item rows, showing sender, title and a body cut to
 * 100 characters. No constructor sets a list, so setUserNotificationList must be called before the
 * RecyclerView asks for items. Its click listener is static, so one listener serves every instance
 * of this class.
 */
package brirerio.com.peekeasy.notifications.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.model.UserNotification;

public class NotificationToReadAdapter extends RecyclerView.Adapter<NotificationToReadAdapter.Viewholder> {
    private List<UserNotification> userNotificationList;
    /**
     * Static: setting it through any instance replaces it for all, and a tap on any instance's row
     * reaches the most recently set listener.
     */
    private static ClickListener clickListener;
    private int colorIndex;

    @Override
    public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(final NotificationToReadAdapter.Viewholder viewholder, int position) {
        UserNotification userNotification = userNotificationList.get(position);
        // A null field skips its setText, so that view keeps whatever text it held before this
        // bind.
        if (userNotification.getSenderUsername() != null) {
            viewholder.sender.setText(userNotification.getSenderUsername());
        }
        if (userNotification.getTitle() != null) {
            viewholder.title.setText(userNotification.getTitle());
        }
        if (userNotification.getBody() != null) {
            String textMessag = "";
            // A body longer than 100 characters is cut to its first 100 plus "...", so 250
            // characters become 103; shorter bodies show whole.
            if (userNotification.getBody().length() <= 100) {
                textMessag = userNotification.getBody();
            } else {
                textMessag = userNotification.getBody().substring(0, 100) + "...";
            }
            viewholder.body.setText(textMessag);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list given to setUserNotificationList; the field starts out null.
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
            itemView.setOnClickListener(this::onClick);
        }

        @Override
        public void onClick(View v) {
            // Calls the shared static listener with the row position read at tap time.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

    public void setUserNotificationList(List<UserNotification> userNotificationList) {
        this.userNotificationList = userNotificationList;
    }

    public void setItemBackgroudColor(int colorIndex) {
        this.colorIndex = colorIndex;
    }
}
