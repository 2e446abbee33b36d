package app.ipc.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

/**
 * Registers receivers on every platform level, giving an explicit export flag where the platform
 * asks for one.
 */
public final class ReceiverRegistrationCompat extends ContextCompat {

  @ResultIgnorabilityUnspecified
  @Deprecated
  public static Intent registerReceiverCompat(
      Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (!PlatformVersion.isAtLeastT()) {
      return context.registerReceiver(receiver, filter);
    }

    // Reached only on T or later, so the condition always yields RECEIVER_EXPORTED.
    return context.registerReceiver(receiver, filter,
        PlatformVersion.isAtLeastT()
            ? Context.RECEIVER_EXPORTED
            : 0);
  }
}
