/*
 * Shows the menu of content types a logged-in user can publish, and opens the matching editor.
 * When the screen is started by a share intent carrying an http(s) link, it sends the encoded link
 * to a crawl service and keeps the result in crawledData, which is then passed to whichever editor
 * is picked. Users who are not logged in are sent to the login screen before anything else is set
 * up, and entity accounts see three extra entries. Every editor is started for result 102, and an
 * OK result replaces this screen with MainActivity. The progressDialog field is shared by the
 * network callbacks and onDestroy.
 */
package brirerio.com.peekeasy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import brirerio.com.peekeasy.model.CrawledData;
import brirerio.com.peekeasy.model.SharedContentData;
import brirerio.com.peekeasy.network.APIClient;
import brirerio.com.peekeasy.network.APIClientSharedContent;
import brirerio.com.peekeasy.network.APIInterfaceSharedContent;
import brirerio.com.peekeasy.network.WebService;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;

public class NewContentActivity extends AppCompatActivity {

    private Button backButton;
    /**
     * Holds this activity so the anonymous listeners and callbacks below can pass it wherever a
     * Context is needed.
     */
    NewContentActivity context;
    CustomListView listView;
    /**
     * Reassigned by each network request and dismissed by its callback or by onDestroy, so only
     * the latest dialog is tracked.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_content);
        context = this;


        // Redirects to the login screen. The return stops the share handling and list setup from
        // running on a screen that is already finishing.
        if (!CentralController.getInstance().isLogged) {
            // Start your Log In Activity.
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
            return;
        }

        // The crawl finishes asynchronously, so an item tapped before the answer arrives opens its
        // editor without crawledData.
        getDataFromSharedContent();

        backButton = (Button)findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition( R.anim.push_right_in, R.anim.push_right_out );
            }
        });

        listView = (CustomListView)findViewById(R.id.publishedContentsListView);
        // The order of these labels is the contract for both the click switch and the adapter's
        // icon switch: position 0 is event, 1 news, 2 product, 3 coupon, 4 place. Inserting an
        // entry means changing both switches.
        ArrayList menuItemsList = new ArrayList();
        menuItemsList.add("Pubblica evento");
        menuItemsList.add("Pubblica notizia");

        // Non-entity users get only two rows, so cases 2 to 4 of the click switch can fire only
        // for entities.
        if(CentralController.getInstance().currentUser.getBoolean("isEntity")) {
            menuItemsList.add("Pubblica prodotto");
            menuItemsList.add("Pubblica coupon");
            menuItemsList.add("Pubblica luogo");
        }


        PublishContentsListAdapter adapter = new PublishContentsListAdapter(context, menuItemsList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each case starts a different editor the same way: it adds crawledData when
                // present, uses request code 102 and slides left.
                switch (position) {
                    case 0:
                    {
                        Intent intent = new Intent(context, AddModifyEventActivity.class);

                        // crawledData is still null when there was no shared link, when the crawl
                        // failed, or when the crawl is still pending.
                        if(crawledData!=null) {
                            intent.putExtra("crawledData", crawledData);
                        }

                        // Request code 102 is the one onActivityResult checks to decide whether to
                        // move on to MainActivity.
                        startActivityForResult(intent,102);
                        overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                    }
                    break;
                    case 1:
                    {
                        Intent intent = new Intent(context, AddModifyNewsActivity.class);

                        if(crawledData!=null) {
                            intent.putExtra("crawledData", crawledData);
                        }

                        startActivityForResult(intent,102);
                        overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                    }
                    break;
                    case 2:
                    {
                        Intent intent = new Intent(context, AddModifyProductActivity.class);
                        if(crawledData!=null) {
                            intent.putExtra("crawledData", crawledData);
                        }
                        startActivityForResult(intent,102);
                        overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                    }
                    break;
                    case 3:
                    {
                        Intent intent = new Intent(context, AddModifyCouponActivity.class);
                        if(crawledData!=null) {
                            intent.putExtra("crawledData", crawledData);
                        }
                        startActivityForResult(intent,102);
                        overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                    }
                    break;
                    case 4:
                    {
                        Intent intent = new Intent(context, AddModifyPlaceActivity.class);
                        if(crawledData!=null) {
                            intent.putExtra("crawledData", crawledData);
                        }
                        startActivityForResult(intent,102);
                        overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                    }
                    break;
                }


            }

        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after an editor closes, but only for
        // entity accounts.
        if(CentralController.getInstance().currentUser.getBoolean("isEntity")) {
            PurchaseHandlerTools.synchronizeSubscrition();
        }
    }

    /**
     * A crawl still pending keeps its loader open; it is closed here so that no window is leaked
     * and the late answer finds it already dismissed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any editor that ends with RESULT_OK sends the user to MainActivity and closes this menu.
        // A cancel or any other result leaves the menu showing.
        if(requestCode == 102) {
            if(resultCode == Activity.RESULT_OK){
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Filled by the response callback of getCrawledData. sharedContentData is filled only by the
     * callback of getSharedCOntentData.
     */
    CrawledData crawledData = null;
    SharedContentData sharedContentData = null;

    private void getDataFromSharedContent() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        }
    }

    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            Log.e("Shared text :",sharedText);
            try {
                if(sharedText.startsWith("https://") || sharedText.startsWith("http://")) {
                    getCrawledData(URLEncoder.encode(sharedText, "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(getClass().getCanonicalName(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Expects an already-encoded URL. A blocking progress dialog stays up until one of the two
     * callbacks, or onDestroy, dismisses it.
     */
    void getCrawledData(String sharedText) {

        // Shown before the request is queued and closed only by a callback or onDestroy, so the
        // user cannot act on the menu while the crawl runs.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.Sharing_content_processing));
        progressDialog.show();

        Log.e("Shared text :",sharedText);
        // A fresh Retrofit service is built for each crawl. Nothing is cached between shares.
        WebService webService = new APIClient().getClient().create(WebService.class);

        // Retrofit on Android delivers these callbacks on the main thread, which is what lets them
        // touch the dialog and show toasts directly.
        webService.getCrawledData(sharedText).enqueue(new Callback<CrawledData>() {
            @Override
            public void onResponse(Call<CrawledData> call, Response<CrawledData> response) {
                progressDialog.dismiss();
                // Retrofit gives a null body for a non-2xx status, which leaves crawledData null
                // and is told as an error.
                crawledData = response.body();
                Toast.makeText(context, crawledData != null ? R.string.Sharing_content_acquired : R.string.Sharing_content_error,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<CrawledData> call, Throwable t) {
                // Reached on network errors or when the body cannot be converted. crawledData
                // keeps its previous value, which is null for a fresh screen.
                Log.e(getClass().getCanonicalName(), t.getLocalizedMessage());
                progressDialog.dismiss();
                Toast.makeText(context, R.string.Sharing_content_error,Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Follows the same pattern as getCrawledData, but with a different client and interface,
     * hard-coded English messages, and the result stored in sharedContentData.
     */
    void getSharedCOntentData(String sharedText) {

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Processing....");
        progressDialog.show();


        Log.e("Shared text :",sharedText);

        APIInterfaceSharedContent apiInterface = APIClientSharedContent.getClient().create(APIInterfaceSharedContent.class);

        Call<SharedContentData> call = apiInterface.getSharedContentData(sharedText);
        call.enqueue(new Callback<SharedContentData>() {
            @Override
            public void onResponse(Call<SharedContentData> call, Response<SharedContentData> response) {
                progressDialog.dismiss();
                // The success toast is shown whenever any response arrives, even when a non-2xx
                // status leaves the body null.
                sharedContentData = response.body();
                Toast.makeText(context, "Data acquired",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<SharedContentData> call, Throwable t) {
                Log.e(getClass().getCanonicalName(), t.getLocalizedMessage());
                progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong...Please try later!",Toast.LENGTH_SHORT).show();
            }
        });





    }

    /**
     * A shared image is only logged. Nothing is uploaded, and nothing is passed on to the editors.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            Log.e("Shared imageUri :",imageUri.toString());
        }
    }

    /**
     * Only the number of shared images is logged.
     */
    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            Log.e("Shared imageUris :",""+imageUris.size());
        }
    }


    /**
     * Builds one row per menu label, with an icon chosen by the row's position.
     */
    private class PublishContentsListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<String> objectsList;
        private Context context;

        public PublishContentsListAdapter(Context context, ArrayList<String> menuItemsList) {
            objectsList = menuItemsList;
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

            // A new row is inflated on every call and convertView is ignored, which is cheap for
            // at most five rows.
            convertView = layoutInflater.inflate(R.layout.publish_content_list_item, null);
            String item = objectsList.get(position);
            TextView contentsTextView = (TextView)convertView.findViewById(R.id.itemTextView);
            ImageView iconImageView = (ImageView)convertView.findViewById(R.id.iconImage);
            contentsTextView.setText(item);

            // The icons follow the same position order as the click switch. A position above 4
            // would get the layout's default image.
            switch (position) {
                case 0:
                {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.eventi_icon,null));
                }
                    break;
                case 1:
                {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.news_icon,null));
                }
                    break;
                case 2:
                {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.prodotti_icon,null));
                }
                    break;
                case 3:
                {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.coupon_icon,null));
                }
                    break;
                case 4:
                {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.luoghi_icon,null));
                }
                    break;
            }


            return convertView;
        }

    }
}
