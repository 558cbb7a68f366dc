/*
 * Lets a new user choose between personal and entity registration, and opens the matching sign-up
 * form. The screen closes itself when an in-app broadcast reports that registration finished. The
 * receiver is registered in onCreate and removed in onDestroy, so it only listens while this
 * screen exists.
 */
package brirerio.com.peekeasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class RegisterActivity extends AppCompatActivity {

    private Button backButton;
    RegisterActivity context;
    CustomListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = this;

        backButton = (Button)findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition( R.anim.push_right_in, R.anim.push_right_out );
            }
        });

        listView = (CustomListView)findViewById(R.id.publishedContentsListView);
        // Position 0 opens AddModifyUserActivity and position 1 opens AddModifyEntityActivity. The
        // adapter's icon switch relies on the same order.
        ArrayList<String> menuItemsList = new ArrayList<>();
        menuItemsList.add("Personale");
        menuItemsList.add("Ente");

        UserTypeListAdapter adapter = new UserTypeListAdapter(context, menuItemsList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:
                    {
                        // The form is started without a result code. This screen learns that
                        // registration finished only through the broadcast below.
                        Intent intent = new Intent(context, AddModifyUserActivity.class);
                        startActivity(intent);
                        overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                    }
                    break;
                    case 1:
                    {
                        Intent intent = new Intent(context, AddModifyEntityActivity.class);
                        startActivity(intent);
                        overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                    }
                    break;
                }


            }

        });

        // Only in-process broadcasts with action "internalEvent" reach the receiver. The matching
        // unregister in onDestroy keeps the receiver from outliving the activity.
        LocalBroadcastManager.getInstance(context).registerReceiver(localNotificationsReceiver,
                new IntentFilter("internalEvent"));

    }


    @Override
    public void onDestroy() {

        // The receiver is removed before the superclass teardown, so no message reaches an
        // activity being destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localNotificationsReceiver);
        super.onDestroy();
    }

    /**
     * Reads the "message" extra and compares it ignoring case. "userRegistered" or
     * "USERREGISTERED" closes the screen, while a missing or different message is ignored.
     */
    private BroadcastReceiver localNotificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("message");

            if(action!=null) {
                if(action.equalsIgnoreCase("userRegistered")){
                    finish();
                }
            }
        }
    };

    /**
     * Builds the two rows of the type menu, with an icon chosen by position.
     */
    private class UserTypeListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<String> objectsList;
        private Context context;

        public UserTypeListAdapter(Context context, ArrayList<String> usersList) {
            objectsList = usersList;
            layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return objectsList.size();
        }

        @Override
        public Object getItem(int position) {
            return objectsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row on every call and ignores convertView, which is fine for a
            // two-row list.
            convertView = layoutInflater.inflate(R.layout.publish_content_list_item, null);
            String item = objectsList.get(position);
            TextView contentsTextView = (TextView)convertView.findViewById(R.id.itemTextView);
            ImageView iconImageView = (ImageView)convertView.findViewById(R.id.iconImage);
            contentsTextView.setText(item);

            // The icon cases match the label order: 0 personal, 1 entity. Other positions keep the
            // layout's default image.
            switch (position) {
                case 0:
                {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.user_profile,null));
                }
                break;
                case 1:
                {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.activity_profile,null));
                }
                break;
            }


            return convertView;
        }

    }
}
