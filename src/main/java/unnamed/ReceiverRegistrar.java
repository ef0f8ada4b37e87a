/*
 * Static helpers that register broadcast receivers with a Context and start a foreground service.
 * The general method accepts any BroadcastReceiver. Three typed methods take the receivers of the
 * lifecycle, ladder and VPN acceptance tests, and all four register with the same flag.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Every receiver is registered as exported.
public abstract class ReceiverRegistrar {
   public static void registerReceiver(
      Context context,
      BroadcastReceiver broadcastReceiver,
      IntentFilter intentFilter
   ) {
      context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
   }

   /**
    * Passes the intent straight to Context.startForegroundService; the platform requires the
    * started service to call startForeground shortly after it starts.
    */
   public static void startForegroundService(Context context, Intent intent) {
      context.startForegroundService(intent);
   }

   /**
    * The typed variants differ only in parameter type, so any change to the flag has to be
    * repeated in every method to keep them consistent.
    */
   public static void registerLifecycleReceiver(
      Context context,
      BroadcastReceiver lifecycleReceiver,
      IntentFilter filter
   ) {
      context.registerReceiver(lifecycleReceiver, filter, Context.RECEIVER_EXPORTED);
   }

   public static void registerLadderReceiver(
      Context context,
      BroadcastReceiver ladderReceiver,
      IntentFilter filter
   ) {
      context.registerReceiver(ladderReceiver, filter, Context.RECEIVER_EXPORTED);
   }

   public static void registerVpnResultReceiver(
      Context context,
      BroadcastReceiver resultReceiver,
      IntentFilter intentFilter
   ) {
      context.registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_EXPORTED);
   }
}
