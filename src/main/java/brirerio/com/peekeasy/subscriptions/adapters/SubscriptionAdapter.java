/*
 * Binds a list of billing SkuDetails to subscription_card rows in a RecyclerView, filling in the
 * title, description and price. The billing frequency is shown only when the app-wide purchase
 * item type is not "inapp". Row taps are forwarded through a static ClickListener set with
 * setOnItemClickListener, so that listener is shared by every instance of the adapter and has to
 * be set before a row is tapped.
 */
package brirerio.com.peekeasy.subscriptions.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.Viewholder> {

    private List<SkuDetails> InventoryAsyncSub;
    /**
     * Static, so the last listener set on any adapter instance receives the taps from every
     * instance's rows.
     */
    private static ClickListener clickListener;
    private Context context;
    private Activity activity;

    public SubscriptionAdapter(Context context, Activity activity, List<SkuDetails> InventoryAsyncSub){
        this.context = context;
        this.activity = activity;
        this.InventoryAsyncSub = InventoryAsyncSub;
    }
    @Override
    public SubscriptionAdapter.Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscrition_card,parent,false);
        return new Viewholder(v);
    }

    @Override
    public void onBindViewHolder(Viewholder holder, int position) {
        // position indexes straight into the list given to the constructor, and getItemCount
        // reports that same list's size.
        SkuDetails item = InventoryAsyncSub.get(position);
        PurchaseHandlerTools.setItemTitle(activity, holder.name, item.getTitle());
        holder.description.setText(item.getDescription());

        LinearLayout box = holder.pricesBox;
        ((TextView) box.findViewById(R.id.item_price)).setText(item.getPrice());
        TextView separator = box.findViewById(R.id.separator);
        TextView subscription_frequency_txt = box.findViewById(R.id.subcription_frequency);


        // For one-time "inapp" items the separator and frequency text are hidden; any other item
        // type shows the frequency built from getSubscriptionPeriod.
        if(Application.getPurchaseItemType().equals("inapp")){
            separator.setVisibility(View.GONE);
            subscription_frequency_txt.setVisibility(View.GONE);
        }else{
            PurchaseHandlerTools.setSubscritionFrequency(subscription_frequency_txt,item.getSubscriptionPeriod());
        }
    }

    @Override
    public int getItemCount() {
        return InventoryAsyncSub.size();
    }
    public class Viewholder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name, description;
        private LinearLayout pricesBox;

        public Viewholder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.submition_name);
            description = itemView.findViewById(R.id.submition_description);
            pricesBox = itemView.findViewById(R.id.purchase_btn);
            // The holder itself handles taps anywhere on the row, not just on a single child view.
            itemView.setOnClickListener(this::onClick);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current adapter position, which is passed along
            // with the tapped view to the shared listener.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        SubscriptionAdapter.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }
}
