/*
 * Shows the details of the item selected in the product list and starts the Google Play purchase
 * for it. onResume reads the selected SkuDetails from Application every time the activity comes to
 * the front and fills the title, price and description. The app-wide item type decides whether the
 * billing period is shown and which navbar title and dialog texts are used. purchaseItem, which
 * has the signature of a layout click handler, queries existing purchases, records this activity
 * in Application and launches the billing flow for the item read in onResume.
 */
package brirerio.com.peekeasy.subscriptions;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;

public class PurchaseActivity extends AppCompatActivity {


    String TAG = this.getClass().getCanonicalName();

    private BillingClient billingClient;
    private Integer position;
    private List<SkuDetails> inventoryAsyncSub;


    private SkuDetails currItemToPurchase;
    private String dialogMessage = "";
    private String dialogTitle = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_management);


        inventoryAsyncSub = new ArrayList<>();
        billingClient = Application.getBillingClient();

        ///TAP BACK
        Button backButton = findViewById(R.id.activity_back_button);
        // Finishing with the same slide animation as the list screen keeps the transition
        // consistent when going back.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });





    } ///END onCreate




    @Override
    public void onResume() {
        super.onResume();


        // Read on every resume instead of once in onCreate, so a different selection made in the
        // list shows up when this activity returns to the front.
        currItemToPurchase = Application.getCurrItemToPurchase();


        // With no selected item the views keep their inflated content.
        if(currItemToPurchase != null){

            Log.d(TAG, currItemToPurchase.getOriginalJson());

            TextView navbarTitle = findViewById(R.id.navbarTitle);

            //Titolo
            TextView itemTitle = findViewById(R.id.item_title);
            PurchaseHandlerTools.setItemTitle(this, itemTitle, currItemToPurchase.getTitle());


            //getDetailPriceBox
            LinearLayout detailPriceBox = findViewById(R.id.detail_prices_box);


            //PREZZO BASE
            TextView price = detailPriceBox.findViewById(R.id.item_price);
            price.setText(currItemToPurchase.getPrice());

            TextView separator = detailPriceBox.findViewById(R.id.separator);
            TextView subcriptionFrequency = detailPriceBox.findViewById(R.id.subcription_frequency);

            // Subscriptions show the separator and the billing period next to the price; credit
            // packs hide both.
            if(Application.getPurchaseItemType().equals(BillingClient.SkuType.SUBS)){

                navbarTitle.setText(getString(R.string.menu_btn_abbonamenti));

                PurchaseHandlerTools.setSubscritionFrequency(subcriptionFrequency, currItemToPurchase.getSubscriptionPeriod());
                separator.setVisibility(View.VISIBLE);
                subcriptionFrequency.setVisibility(View.VISIBLE);

                dialogMessage = getString(R.string.subscription_cant_purchase_message);
                dialogTitle = getString(R.string.subscription_cant_purchase_title);

            } else{
                navbarTitle.setText(getString(R.string.menu_btn_pacchetti));

                separator.setVisibility(View.GONE);
                subcriptionFrequency.setVisibility(View.GONE);

                dialogMessage = getString(R.string.credits_cant_purchase_message);
                dialogTitle = getString(R.string.credits_cant_purchase_title);
            }






            //NOTE
            TextView itemDescription = findViewById(R.id.item_description);
            itemDescription.setText(currItemToPurchase.getDescription());

        }

    } ///END onResume()







    ///ON TAP ACQUISTA
    public void purchaseItem(View view){

        // Runs before launchBillingFlow on each tap; the item type passed is the same one that
        // chose the labels in onResume.
        PurchaseHandlerTools.queryPurchases(billingClient, Application.getPurchaseItemType());
        Application.setCurrActivity(this);



        // The params carry the SkuDetails read in onResume, so purchaseItem depends on onResume
        // having found a selected item. The purchase result does not come back here; the billing
        // library reports it to the client's purchases update listener.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(currItemToPurchase)
                .build();

        billingClient.launchBillingFlow( this, flowParams);

    }


}
