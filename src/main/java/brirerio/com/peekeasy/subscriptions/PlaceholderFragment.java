/*
 * Renders one page of the subscription state pager, with the page chosen by a section index stored
 * in the fragment arguments: 0 shows the current subscription and 1 shows the credit balance. Page
 * 0 asks PurchaseHandlerTools for the active subscription purchase and looks its SKU up in the
 * cached subscription inventory for price and period. Page 1 calls the getUserBalanceById cloud
 * function in the background and fills the balance bar and label from a UserBalance when the
 * result arrives. Each page's button restarts MainActivity with a different
 * INTENT_KEY_GO_TO_FRAGMENT value and finishes the hosting activity.
 */
package brirerio.com.peekeasy.subscriptions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.MainActivity;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.Toolkit;
import brirerio.com.peekeasy.model.UserBalance;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private final String TAG =  PlaceholderFragment.class.getCanonicalName();


    /**
     * Defaults to 1, so a fragment created without arguments shows the credits page. Only 0 and 1
     * are handled anywhere below.
     */
    private int mIndex = 1;

    private BillingClient billingClient;

    /**
     * The container, label and progress fields are assigned only in the index 0 branch of
     * onViewCreated, so setNoSubscrition and setBeforeRequest can only run on that page.
     */
    private LinearLayout loaderContainer;
    private LinearLayout detailContainer;
    private LinearLayout headerContainer;
    private TextView submitionTypeLbl;
    private TextView submitionType;

    private ProgressBar progressBarAPI;
    private TextView resultMessage;


    public PlaceholderFragment() {
    } /// END PlaceholderFragment()




    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceholderFragment newInstance(int index) {


        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        // The index is kept in the arguments Bundle, which Fragment retains when it is recreated;
        // onCreate reads it back from there.
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);

        return fragment;

    } ///END newInstance()



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments mIndex keeps its default of 1.
        if (getArguments() != null) {
            mIndex = getArguments().getInt(ARG_SECTION_NUMBER);
        }
    } /// END onCreate()


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = null;

        // Two separate checks: any index other than 0 or 1 returns a null view, and in that case
        // the fragment has no UI and onViewCreated is not called.
        if(mIndex == 0)
            view = inflater.inflate(R.layout.fragment_subscription_state, container, false);

        if(mIndex == 1)
            view = inflater.inflate(R.layout.fragment_credits_state, container, false);

        return view;

    } ///END onCreateView()



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        final Activity activity = getActivity();
        billingClient = Application.getBillingClient();

        // Built for both pages but only sent with the cloud call in the index 1 branch.
        HashMap<String, Object> params = PurchaseHandlerTools.getParamsGetUserBalanceById();


        if(mIndex == 0) {

            detailContainer = view.findViewById(R.id.detail_container);
            loaderContainer = view.findViewById(R.id.loader_container);
            headerContainer = view.findViewById(R.id.header_container);

            submitionTypeLbl = view.findViewById(R.id.submition_type_label);
            submitionType = view.findViewById(R.id.submition_type);

            TextView submitionCost = view.findViewById(R.id.submition_cost);
            TextView submitionFreq = view.findViewById(R.id.submition_freq);

            TextView startDateValue = view.findViewById(R.id.subscription_state_start_date_value);
            TextView autoRenewalFreq = view.findViewById(R.id.subscription_state_auto_renewal_freq);
            TextView autoRenewalValue = view.findViewById(R.id.subscription_state_auto_renewal_value);


            progressBarAPI = view.findViewById(R.id.progressBarAPI);
            resultMessage = view.findViewById(R.id.result_message);
            // Shows the header and the details and hides the loader; setNoSubscrition may hide the
            // details again a few lines later.
            setBeforeRequest();



            // Final so the cancel button listener below can capture it.
            final Purchase finalCurrSubscription = PurchaseHandlerTools.synchronizeSubscrition();

            if(finalCurrSubscription != null){

                //Controllo se ho una inventory
                List<SkuDetails> inAppSub = Application.getSubscritionInventory();
                SkuDetails currSubscrition = null;

                //SYNC ID SUBSCRITION PURCHASE WITH ID SBUSCRITION IN INVENTORY
                for(SkuDetails inventory : inAppSub){
                    if(inventory.getSku().equals(finalCurrSubscription.getSku())){
                        currSubscrition = inventory;
                    }
                }

                // An inventory without the purchased SKU (an empty one too) counts as no
                // subscription even when a purchase exists, because price and period come from
                // the matching inventory entry.
                if(currSubscrition == null){

                    setNoSubscrition();

                } else {

                    submitionTypeLbl.setText(activity.getString(R.string.subscription_state_type));
                    submitionType.setVisibility(View.VISIBLE);
                    detailContainer.setVisibility(View.VISIBLE);

                    // Keywords are tested in order and the first one found wins; for example a SKU
                    // containing both "business" and "pro" is labelled Business. If no keyword
                    // matches, the label is an empty string.
                    String subTypeDecoded = "";
                    if(finalCurrSubscription.getSku().contains("business"))subTypeDecoded= activity.getString(R.string.subscription_state_type_value, Toolkit.toUpperCaseFirstOnly("business"));
                    else if(finalCurrSubscription.getSku().contains("pro"))subTypeDecoded= activity.getString(R.string.subscription_state_type_value, Toolkit.toUpperCaseFirstOnly("pro"));
                    else if(finalCurrSubscription.getSku().contains("plus"))subTypeDecoded= activity.getString(R.string.subscription_state_type_value, Toolkit.toUpperCaseFirstOnly("plus"));
                    else if(finalCurrSubscription.getSku().contains("light"))subTypeDecoded= activity.getString(R.string.subscription_state_type_value, Toolkit.toUpperCaseFirstOnly("light"));
                    else if(finalCurrSubscription.getSku().contains("medium"))subTypeDecoded= activity.getString(R.string.subscription_state_type_value, Toolkit.toUpperCaseFirstOnly("medium"));
                    else if(finalCurrSubscription.getSku().contains("large"))subTypeDecoded= activity.getString(R.string.subscription_state_type_value, Toolkit.toUpperCaseFirstOnly("large"));
                    submitionType.setText(Html.fromHtml(subTypeDecoded));

                    // Drops the last two characters of the formatted price, so "9,99 €" becomes
                    // "9,99". The same string is reused below as the auto-renewal amount.
                    String costValue = currSubscrition.getPrice().substring(0, currSubscrition.getPrice().length() - 2);
                    submitionCost.setText(activity.getString(R.string.subscription_state_cost_value, costValue));
                    PurchaseHandlerTools.setSubscritionFrequency(submitionFreq, currSubscrition.getSubscriptionPeriod());
                    // The purchase time (epoch milliseconds from the Purchase) is shown as
                    // day.month.year.
                    startDateValue.setText(Toolkit.parseDateTimeFromFormat(finalCurrSubscription.getPurchaseTime(), "dd.MM.yyyy"));
                    autoRenewalFreq.setText(PurchaseHandlerTools.freqDecoder(currSubscrition.getSubscriptionPeriod()).toLowerCase());
                    autoRenewalValue.setText(costValue);

                }

            } else {
                setNoSubscrition();
            }


            ///TAP CANCELLA SUBSCRITION
            Button cancelButton = view.findViewById(R.id.subscription_state_cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // MainActivity is reopened on fragment 2 and this activity finished first, so
                    // after the user leaves the store page they land on the main screen instead of
                    // this one.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("INTENT_KEY_GO_TO_FRAGMENT", 2);
                    activity.startActivity(intent);
                    activity.finish();

                    // Opens the Play Store subscriptions page for this SKU and package. If no app
                    // can handle the link, the exception is ignored and only the MainActivity
                    // navigation takes effect.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + finalCurrSubscription.getSku() + "&package=" + finalCurrSubscription.getPackageName())));

                    } catch (ActivityNotFoundException e) {
                    }
                }
            });



        } else if(mIndex == 1) {

            // The callback runs after the fragment has already returned from onViewCreated, and it
            // fills the views through the captured view.
            ParseCloud.callFunctionInBackground("getUserBalanceById", params, new FunctionCallback<Object>() {



                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {

                        LinearLayout dateContainer = view.findViewById(R.id.date_container);
                        try {
                            // A reply that arrives but cannot be turned into a UserBalance hides
                            // the date container. A failed call takes the else branch and shows
                            // zeros instead.
                            UserBalance userBalance = new UserBalance(object);
                            showUserCredit(activity, view, userBalance);

                        } catch (Exception ex) {

                            Log.e(TAG, ex.getMessage());
                            dateContainer.setVisibility(View.INVISIBLE);
                        }

                    } else {

                        // On a failed call the bar and label show a zero balance rather than
                        // staying empty.
                        UserBalance userBalance = new UserBalance(0.0, 0.0, 0);
                        showUserCredit(activity, view, userBalance);

                        Log.e(getContext().getClass().getSimpleName(), e.getMessage());

                    }
                }
            });
            //// END ParseCloud.callFunctionInBackground


            ///TAP RITORNA AD ACQUISTO
            Button buyButton = view.findViewById(R.id.credit_buy_new_btn);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, MainActivity.class);
                    // Value 1 sends MainActivity to a different fragment than the cancel button's
                    // 2.
                    intent.putExtra("INTENT_KEY_GO_TO_FRAGMENT", 1);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

        }
    }


    /**
     * Shows the balance as a share of the total credit. The bar uses rounded whole numbers: a
     * credit of 49.6 and a balance of 12.4 give a maximum of 50 and a progress of 12. The label
     * keeps the unrounded balance with two decimals and a comma separator, so 12.4 becomes
     * "12,40".
     */
    private void showUserCredit(Activity activity, View view, UserBalance userBalance) {

        int totalCredit = (int) Math.round(userBalance.getTotalCredit());
        int totalBalance = (int) Math.round(userBalance.getTotalBalance());

        LinearLayout dateContainer = view.findViewById(R.id.date_container);
        dateContainer.setVisibility(View.VISIBLE);

        ProgressBar progress = view.findViewById(R.id.progressBar);
        progress.setMax(totalCredit);
        progress.setProgress(totalBalance);

        Log.e("CREDIT", "totalCredit: " + totalCredit);
        Log.e("CREDIT", "totalBalance: " + totalBalance);


        TextView balanceLbl = view.findViewById(R.id.balance_label);
        // String.format uses the default locale; the replace changes a dot into a comma and has no
        // effect where the locale already uses a comma.
        String balanceValue = String.format("%.02f", userBalance.getTotalBalance()).replace(".", ",");
        balanceLbl.setText(activity.getString(R.string.credit_balance_value, balanceValue));

    }

    /**
     * Shows the label with the no-subscription text and hides the type value and the detail block.
     * Used both when there is no purchase and when the purchased SKU is missing from the
     * inventory.
     */
    private void setNoSubscrition(){

        submitionTypeLbl.setText(getActivity().getString(R.string.subscription_state_type_none));
        submitionTypeLbl.setVisibility(View.VISIBLE);
        submitionType.setVisibility(View.GONE);
        detailContainer.setVisibility(View.GONE);
    }

    private void setBeforeRequest(){
        loaderContainer.setVisibility(View.GONE);
        headerContainer.setVisibility(View.VISIBLE);
        detailContainer.setVisibility(View.VISIBLE);
    }

    private void setAfterRequest(){
        loaderContainer.setVisibility(View.VISIBLE);
        progressBarAPI.setVisibility(View.VISIBLE);
        resultMessage.setVisibility(View.GONE);

        headerContainer.setVisibility(View.GONE);
        detailContainer.setVisibility(View.GONE);
    }

    private void setRequesResult(String msg){
        loaderContainer.setVisibility(View.VISIBLE);
        progressBarAPI.setVisibility(View.GONE);
        resultMessage.setVisibility(View.VISIBLE);
        headerContainer.setVisibility(View.GONE);
        detailContainer.setVisibility(View.GONE);
        resultMessage.setText(msg);
    }



}
