/*
 * Receives Parse push broadcasts and turns each key of the push's JSON payload into an action.
 * onReceive hands the intent to processPush, which handles only the Parse RECEIVE action. For that
 * action it parses the "com.parse.Data" extra and dispatches per key: "customdata" posts a simple
 * notification, "launch" opens MainActivity, "broadcast" re-sends the value locally, and any other
 * key posts a custom-layout notification titled "Peekeasy". A payload with several keys therefore
 * triggers several of these. The notifManager and mChannel fields are shared state that only the
 * custom-notification path fills in.
 */
package brirerio.com.peekeasy.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.parse.ParsePushBroadcastReceiver
import org.json.JSONException
import org.json.JSONObject
import brirerio.com.peekeasy.MainActivity
import brirerio.com.peekeasy.R

class NotificationHandlerService : ParsePushBroadcastReceiver() {

    private val TAG = "NotificationHandler"
    /**
     * Parse delivers pushes with this action. The same string is reused as the action of the local
     * broadcast, so in-app receivers can register for it.
     */
    private val intentAction = "com.parse.push.intent.RECEIVE"


    /**
     * A fixed id means each "customdata" notification replaces the previous one instead of
     * stacking.
     */
    val NOTIFICATION_ID = 45


    /**
     * super.onReceive is not called, so the base receiver's own push handling never runs;
     * everything goes through processPush.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            Log.d(TAG, "Receiver intent null")
        } else {
            processPush(context, intent)
        }
    }

    private fun processPush(context: Context, intent: Intent) {
        val action = intent.action!!
        Log.d(TAG, "got action " + action)
        // Intents with any other action are ignored.
        if (action == intentAction) {
            val channel = intent.extras!!.getString("com.parse.Channel")
            try {
                // A malformed payload throws JSONException, which the catch below handles, so no
                // key is acted on.
                val dataJSON = JSONObject(intent.extras!!.getString("com.parse.Data")!!)
                Log.d(TAG, "got action " + action + " on channel " + channel + " with:")
                // Each key is handled on its own. For example, {"launch":"x","alert":"Hi"} both
                // opens MainActivity with data "x" and posts a Peekeasy notification reading "Hi",
                // because "alert" falls to the catch-all branch.
                val keys = dataJSON.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val datavalue = dataJSON.getString(key)
                    Log.d(TAG, "..." + key + " => " + datavalue)
                    if (key == "customdata") {
                        createNotification(context, datavalue)
                    } else if (key == "launch") {
                        launchSomeActivity(context, datavalue)
                    } else if(key == "broadcast") {
                        triggerBroadcastToActivity(context, datavalue)
                    }else {
                        displayCustomNotificationForOrders(context, "Peekeasy", datavalue)
                    }
                }
            } catch (e: JSONException) {
                // An exception partway through the loop skips the remaining keys, while actions
                // for keys already dispatched have already happened.
                Log.d(TAG, "JSON failed!")
            }

        }
    }

    /**
     * Posts a plain notification titled "Notification: " plus the value on the "default" channel.
     * Building before the channel exists is fine, because the channel only matters when notify is
     * called.
     */
    private fun createNotification( context : Context,  datavalue : String) {

        val notification = NotificationCompat.Builder(context, "default")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Notification: " + datavalue)
            .setContentText("Pushed!")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a notification needs a channel: the "default" one of the other branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT))
        notificationManager.notify(NOTIFICATION_ID, notification.build())

    }

    private fun launchSomeActivity( context : Context,  datavalue : String) {
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is required because the start comes from a receiver's context rather than an
        // activity. MainActivity receives the value as the "data" extra.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("data", datavalue)
        context.applicationContext.startActivity(intent)
    }

    private fun triggerBroadcastToActivity( context : Context,  datavalue : String) {
        val intent = Intent(intentAction)
        intent.putExtra("data", datavalue)
        // LocalBroadcastManager delivers only to receivers registered with it in this process, so
        // the intent does not come back to this manifest receiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }


    /**
     * Fills the R.layout.notification RemoteViews with the current time, title and description,
     * then posts it. On Android O and later it uses the high-importance channel "0" with id 0;
     * earlier versions use id 1251. Each branch replaces its own previous notification.
     */
    private fun displayCustomNotificationForOrders(
        context: Context, title: String, description: String
    ) {

        // This assigns the lateinit field, so it is set before the channel calls below use it.
        notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val contentView =
            RemoteViews(context.packageName, R.layout.notification)
        contentView.setTextViewText(
            R.id.timestamp,
            DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME)
        )
        contentView.setTextViewText(R.id.content_title, title)
        contentView.setTextViewText(R.id.content_text, description)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val defaultChannel = NotificationChannel("default", "Default", importance)
            // This also registers the "default" channel that createNotification posts to.
            notifManager.createNotificationChannel(defaultChannel)
            val mBuilder = NotificationCompat.Builder(
                context, "0"
            )
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Channel "0" is recreated on every push, with the title as its name. Once a channel
            // exists, Android keeps its original importance and updates only its name and
            // description.
            mChannel = NotificationChannel("0", title, NotificationManager.IMPORTANCE_HIGH)
            // Configure the notification channel.
            mChannel.description = description
            mChannel.enableVibration(true)
            notifManager.createNotificationChannel(mChannel)

            // This assignment replaces the flags added above. SINGLE_TOP | CLEAR_TOP brings a
            // running MainActivity forward and delivers the intent to it instead of opening a
            // second copy.
            notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // FLAG_ONE_SHOT lets this PendingIntent fire only once. Request code 1251 matches the
            // pre-O branch.
            val pendingIntent = PendingIntent.getActivity(context, 1251, notificationIntent, PendingIntent.FLAG_ONE_SHOT)

            mBuilder.setContentTitle(title)
                .setCustomContentView(contentView)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(description)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            val notification = mBuilder.build()
            mBuilder.priority = Notification.PRIORITY_HIGH
            notifManager.notify(0, notification)

        } else {
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent = PendingIntent.getActivity(
                context, 1251, notificationIntent, PendingIntent.FLAG_ONE_SHOT)

            var soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // This builder takes no channel id, since channels do not exist before Android O.
            // BigTextStyle lets a long description expand when the notification is opened.
            val mBuilder = NotificationCompat.Builder(context)
                .setCustomContentView(contentView)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setSound(soundUri)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(description))

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mBuilder.setPriority(Notification.PRIORITY_HIGH)
            manager.notify(1251, mBuilder.build())
        }
    }

    /**
     * These are set only inside displayCustomNotificationForOrders, and mChannel only on Android O
     * and later. Reading either before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notifManager: NotificationManager
    private lateinit var mChannel: NotificationChannel
}
