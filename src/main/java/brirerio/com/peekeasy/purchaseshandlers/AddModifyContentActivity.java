/*
 * Base activity for adding or modifying content: it sets up Google Places and runs a dialog flow
 * where the user picks who to notify about the content, sees a cost preview, and then either sends
 * the notification or leaves. showNotificationChoices starts the flow. A real choice calls
 * billingPreview, then userBalance, which opens askProceedToSendNotification or
 * notEnoughCreditConfirmition. Those dialogs lead to requireConfirmition, and its OK button calls
 * goAhead, which finishes the activity or calls notifyContent. The steps share notificationChoice,
 * mpParams, loadingDialog and contentId, and each step is started from the callback of the one
 * before.
 */
package brirerio.com.peekeasy.purchaseshandlers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import brirerio.com.peekeasy.CentralController;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.model.BillingPreview;
import brirerio.com.peekeasy.model.UserBalance;
import brirerio.com.peekeasy.model.UserNotification;
import brirerio.com.peekeasy.parentactivity.LocalizationActivity;

/**
 *
 * This class has the location setup and the notification flow
 * shared by the activities that add or modify content.
 *
 */
public class AddModifyContentActivity extends LocalizationActivity {
    /**
     * Target code sent to the server as "target". showNotificationChoices sets it back to "NONE"
     * each time the list is shown.
     */
    protected String notificationChoice="";
    //used to create the AutoComplete View for google places
    protected AutocompleteSupportFragment autocompletePositionFragment;
    /**
     * Built in onCreate to ask only for the NAME field of the current place.
     */
    protected FindCurrentPlaceRequest request;
    /**
     * Each showLauncRequestLoader call replaces it. It is dismissed when a billing dialog opens or
     * when an error is shown.
     */
    protected ProgressDialog loadingDialog;

    /**
     * billingPreview reads this when it runs and sends it as the "contentId" parameter.
     */
    public String contentId;
    private String mTitle="";
    private String mNegativeButtonLabel="";

    /**
     * Filled by billingPreview and reused without change by notifyContent, so the send uses the
     * same userId, contentId, target and platform that were priced.
     */
    HashMap<String,Object> mpParams=new HashMap<String,Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.notificatin_flow_title);
        mNegativeButtonLabel=getString(R.string.notificatin_flow_negative_button);
        mpParams= new HashMap<>();
        // Places keeps one client per process, so it is only initialized if no earlier activity
        // has done it.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.google_geo_api_key));
        }
        request=FindCurrentPlaceRequest.builder(Arrays.asList(Place.Field.NAME)).build();
    }

    ///////////////////////////////////////NOTIFICATION SPECIFIY AREA/////////////////
    public void goAhead(int flowChannel){
        // Channel 0 closes the activity with RESULT_OK, and channel 1 sends the notification. Any
        // other value does nothing.
        switch (flowChannel) {
            case 0:
                goToAllContents();
                break;
            case 1:
                    notifyContent();
                    break;
            default:
                break;

        }
    }
    /**
     * Returns an empty result Intent. overridePendingTransition comes right after finish so the
     * slide animation applies to this exit.
     */
    private void goToAllContents(){
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(
                R.anim.push_right_in,
                R.anim.push_right_out);
    }


    /**
     * Entry point of the flow. The recalculate button, the negative button of a confirmation, and
     * the OK button of the low-credit dialog all bring the user back here.
     */
    public void showNotificationChoices(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mTitle).setPositiveButton(R.string.notificatin_flow_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Any choice other than NONE goes on to a cost preview. NONE only asks to confirm
                // leaving without a notification, on channel 0.
                if (!notificationChoice.equals("NONE")) {
                    billingPreview();
                } else {
                    requireConfirmition(getString(R.string.notificatin_flow_confirmition_message), 0);
                }
            }
        })
                .setNegativeButton(mNegativeButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling the choice works like picking NONE: it asks for confirmation
                        // and then exits on channel 0.
                        requireConfirmition(getString(R.string.notificatin_flow_confirmition_message), 0);
                        // User cancelled the dialog
                    }
                });
        String choiceLabels[]=new String[]{  getString(R.string.notificatin_flow_type_likes),
                getString(R.string.notificatin_flow_type_followers),
                getString(R.string.notificatin_flow_type_hashtaglocation),
                getString(R.string.notificatin_flow_type_location),
                getString(R.string.notificatin_flow_type_none)};
        // Set to NONE to match the checked index 4, so pressing the positive button without
        // touching the list means no notification.
        notificationChoice="NONE";
        // Index 4 is the "none" label, so it is the option shown as selected.
        builder.setSingleChoiceItems(choiceLabels,4, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Index order must match the choiceLabels array above; an index with no case leaves
                // the previous choice.
                switch (item){
                    case 0:
                        notificationChoice="POST_LIKES";
                        break;
                    case 1:
                        notificationChoice="FOLLOWERS";
                        break;
                    case 2:
                        notificationChoice = "HASHTAGLOCATION";
                        break;
                    case 3:
                        notificationChoice = "LOCATION";
                        break;
                    case 4:
                        notificationChoice = "NONE";
                        break;
                }
                }
        });
        AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog. The back key is not blocked here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a loader and rebuilds mpParams, clearing it first so no old keys remain. It then asks
     * the getBillingPreview cloud function for the cost. On success the loader stays up while
     * userBalance runs. On failure the error is logged and a toast replaces the loader.
     */
    private void billingPreview(){
        showLauncRequestLoader(getString(R.string.notificatin_flow_billong_preview_loading_message));
        mpParams.clear();
        mpParams.put("userId",CentralController.getInstance().currentUser.getObjectId());
        mpParams.put("contentId",contentId);
        mpParams.put("target",notificationChoice);
        mpParams.put("platform","android");

        ParseCloud.callFunctionInBackground("getBillingPreview", mpParams,new FunctionCallback<Object>() {
            public void done(Object value, ParseException e) {
                if (e==null){
                    BillingPreview preview= new BillingPreview(value);
                    userBalance(preview);
                }else{
                    Log.e(AddModifyContentActivity.this.getClass().getSimpleName(),"-getBillingPreview- "+e.getMessage() );
                    showResposeErrorMessagge(getString(R.string.notificatin_flow_error_message));
                }
            }
        });


    }

    /**
     * Fetches the user's balance and compares it with the preview total. The test uses >=, so an
     * exact match is enough. For example, a balance of 5.00 against a total of 5.00 leads to the
     * proceed dialog, while 4.99 leads to the low-credit dialog.
     */
    private void userBalance(BillingPreview billingPreview){
        // The parameters for this call come from PurchaseHandlerTools, not from mpParams.
        ParseCloud.callFunctionInBackground("getUserBalanceById", PurchaseHandlerTools.getParamsGetUserBalanceById(),new FunctionCallback<Object>() {
            public void done(Object value, ParseException e) {
                if (e==null) {
                    UserBalance userBalance = new UserBalance(value);
                    // update the UI
                    if (userBalance.getTotalBalance() >= billingPreview.getTotalBilling()) {
                        askProceedToSendNotification(userBalance, billingPreview);
                    } else {
                        notEnoughCreditConfirmition(userBalance, billingPreview);

                    }
                }else{
                    Log.e(AddModifyContentActivity.this.getClass().getSimpleName(),"-getUserBalanceById- "+e.getMessage() );
                    showResposeErrorMessagge(getString(R.string.notificatin_flow_error_message));
                }
            }
        });
    }



    /**
     * Closes the loader left open by billingPreview, then shows the cost and offers three ways on.
     * OK confirms a send on channel 1, the negative button confirms leaving on channel 0, and the
     * neutral button recalculates by returning to the choice list.
     */
    private void askProceedToSendNotification(UserBalance userBalance, BillingPreview billingPreview){
        if (loadingDialog!= null && loadingDialog.isShowing()){
            loadingDialog.dismiss();

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The arguments must follow the order of the placeholders in the header string: balance,
        // rate, channel count, total. Money values are formatted with "%.02f", so 3.5 becomes
        // "3.50".
        String message=String.format(getString(R.string.notificatin_flow_show_notification_billing_cost_header),
                String.format("%.02f",userBalance.getTotalBalance()),
                billingPreview.getRate().toString(),
                billingPreview.getChannels().size(),
                String.format("%.02f",billingPreview.getTotalBilling()));
        message=message.concat(getString(R.string.notificatin_flow_show_notification_billing_proceed_preview));
        // Not cancelable, so the user must press one of the three buttons.
        builder.setTitle(mTitle).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                requireConfirmition(getString(R.string.notificatin_flow_show_notification_billing_proceed_confirmition), 1);
            }
        })
                .setNegativeButton(mNegativeButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        requireConfirmition(getString(R.string.notificatin_flow_confirmition_message), 0);
                        // User cancelled the dialog
                    }
                }).setNeutralButton(getString(R.string.notificatin_flow_recalculate_nutton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //recalculate
                showNotificationChoices();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Calls the notifyContent cloud function with the mpParams built by the last billingPreview.
     * On success it shows a toast and calls goAhead(0) to close the activity. On failure it logs
     * the error and shows an error toast.
     */
    private void notifyContent(){
        showLauncRequestLoader(getString(R.string.notificatin_flow_notifying_loading_message));

        // The callback type is a list of UserNotification, but only the error is checked.
        ParseCloud.callFunctionInBackground("notifyContent",mpParams,new FunctionCallback<List<UserNotification>>() {

            public void done(List<UserNotification> notificationList, ParseException e) {
                if (e==null){
                    //show success
                    CentralController.showSuccessToast(AddModifyContentActivity.this,getString(R.string.notificatin_flow_success_message));
                    goAhead(0);

                }else{
                    Log.e(AddModifyContentActivity.this.getClass().getSimpleName(),"-notifyContent- "+e.getMessage() );
                    showResposeErrorMessagge(getString(R.string.notificatin_flow_error_message));
                }
            }
        });
    }

    /////////////////////////////// HELPER METHODS  /////////////////////////////
    protected void showLauncRequestLoader(String message){
        // Makes a new ProgressDialog on every call and stores it in loadingDialog, replacing the
        // old reference.
        loadingDialog = new ProgressDialog(AddModifyContentActivity.this);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }
    protected void showResposeErrorMessagge(String message){
        // Dismisses the loader only if one exists and is showing, so calling this before any
        // loader is safe.
        if (loadingDialog!= null && loadingDialog.isShowing()){
            loadingDialog.dismiss();

        }
        CentralController.showErrorToast(AddModifyContentActivity.this,message);
    }
   /**
    * A generic confirmation: OK passes flowChannel to goAhead, and the negative button goes back
    * to the choice list so the user can pick again.
    */
   private void requireConfirmition(String message,final int flowChannel){
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(mTitle).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               goAhead(flowChannel);
           }
       })
               .setNegativeButton(mNegativeButtonLabel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       showNotificationChoices();
                       // User cancelled the dialog
                   }
               });
       AlertDialog dialog = builder.create();
       dialog.show();
    }

    /**
     * Same cost summary as askProceedToSendNotification, with a low-credit message instead of a
     * proceed prompt. OK returns to the choice list to pick another target. The negative button
     * asks to confirm leaving the flow on channel 0.
     */
    private void notEnoughCreditConfirmition(UserBalance userBalance, BillingPreview billingPreview){
        if (loadingDialog!= null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the same header format and argument order as the proceed dialog, so both dialogs
        // show the figures the same way.
        String message=String.format(getString(R.string.notificatin_flow_show_notification_billing_cost_header),
                String.format("%.02f",userBalance.getTotalBalance()),
                billingPreview.getRate().toString(),
                billingPreview.getChannels().size(),
                String.format("%.02f",billingPreview.getTotalBilling()));
        message=message.concat(getString(R.string.notificatin_flow_show_notification_billing_not_enough));
        builder.setTitle(mTitle).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showNotificationChoices();
            }
        })
                .setNegativeButton(mNegativeButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requireConfirmition(getString(R.string.notificatin_flow_escape_flow_message), 0);
                        // User cancelled the dialog
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }




}
