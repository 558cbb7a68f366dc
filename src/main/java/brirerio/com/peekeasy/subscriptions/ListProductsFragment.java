/*
 * Shows the products that can be bought, either subscriptions or credit packs depending on the
 * app-wide purchase item type, and sends the tapped one to PurchaseActivity. All the work happens
 * in onResume, so the screen is rebuilt each time the fragment comes back into view. The list
 * starts empty and is handed, together with a new adapter built around it, to
 * PurchaseHandlerTools.queryInventoryAsync, which queries the billing client for the chosen SKU
 * list. If Application reports a finished purchase, the flag is cleared and
 * SubscriptionStateActivity is opened.
 */
package brirerio.com.peekeasy.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.subscriptions.adapters.SubscriptionAdapter;

public class ListProductsFragment extends Fragment {


    String TAG = this.getClass().getCanonicalName();
    private Context context;


    private BillingClient billingClient;
    private List<SkuDetails> inventoryAsyncSub;
    private List<String> skuList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = Application.getContext();

        ///INIT
        billingClient = Application.getBillingClient();
        // One list instance is shared by the adapter and the click listener and is only cleared in
        // place, so the adapter position given to onItemClick indexes the same entries the adapter
        // shows.
        inventoryAsyncSub = new ArrayList<>();
        skuList = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_premium_subscriptions, container, false);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();


        // The flag is reset before the activity starts, so the next resume of this fragment does
        // not open the state screen a second time.
        if(Application.getIsPurchaseDone()){
            Application.setIsPurchaseDone(false);

            //Ho effettuato un Acquisto Start Activity oggetto dell'acquisto
            Intent intent = new Intent(getActivity(), SubscriptionStateActivity.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }


        TextView presentationText = getActivity().findViewById(R.id.presentation_text);
        // Emptied before the new query, so entries from an earlier resume do not stay in the list
        // next to freshly queried ones.
        inventoryAsyncSub.clear();

        // The item type chooses both the presentation text and the SKU list, and the same type is
        // passed to the inventory query below, so the query and the text always match.
        if(Application.getPurchaseItemType().equals(BillingClient.SkuType.SUBS)){
            presentationText.setText(getActivity().getString(R.string.subscription_purchase_presentation));
            skuList = Application.getSubscritionsSkuList();
        } else{
            presentationText.setText(getActivity().getString(R.string.credits_purchase_presentation));
            skuList = Application.getCreditsSkuList();
        }


        ///TAP Sul prezzo
        TextView priceDetailText = getActivity().findViewById(R.id.link_to_price_details);
        priceDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/services-6"));
                // ACTION_VIEW hands the page to whatever app on the device handles web links.
                startActivity(intent);
            }
        });



        ///RECYCLER
        RecyclerView view = getActivity().findViewById(R.id.SubscritionsList);
        view.setLayoutManager(new LinearLayoutManager(getActivity()));

        SubscriptionAdapter adapter = new SubscriptionAdapter(
                context.getApplicationContext(),
                getActivity(),
                inventoryAsyncSub
        );



        adapter.setOnItemClickListener( new SubscriptionAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Log.e(TAG, "Click! " + position);
                // The chosen SkuDetails goes through Application rather than the intent;
                // PurchaseActivity reads it back in its onResume.
                Application.setCurrItemToPurchase(inventoryAsyncSub.get(position));
                Intent intent = new Intent(context, PurchaseActivity.class);
                startActivity(intent);
            }
        });


        view.setAdapter(adapter);



        ///ADD ITEM TO LIST
        PurchaseHandlerTools.queryInventoryAsync(Application.getBillingClient(), Application.getPurchaseItemType(), skuList, inventoryAsyncSub, adapter);

    } ///END onResume()


}
