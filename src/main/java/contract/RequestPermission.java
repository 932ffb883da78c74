/*
 * Single-permission form of the permission contract. The request Intent is the multi-permission
 * one with a one-element array. The synchronous check gives TRUE only when the permission is
 * already held and null otherwise, and parseResult reduces the returned grant results to one
 * Boolean.
 */
package contract;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class RequestPermission extends ActivityResultContract {
    @Override
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (String) input);
    }

    @Override
    public ContractResult getSynchronousResult(Context context, Object input) {
        return checkPermission(context, (String) input);
    }

    public Intent buildIntent(Context context, String input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // Wrapping the name in an array keeps the Intent in the exact format that
        // RequestMultiplePermissions builds and reads.
        return RequestMultiplePermissions.Companion.buildRequestIntent(new String[]{input});
    }

    public ContractResult checkPermission(Context context, String input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // When the permission is not held, this returns null rather than FALSE, so no immediate
        // answer is given and the request has to be launched.
        return ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED ? new ContractResult(Boolean.TRUE) : null;
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        // A missing Intent, or any code other than OK such as a cancel, counts as denied.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return Boolean.FALSE;
        }
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null) {
            return Boolean.FALSE;
        }
        // True as soon as any permission is granted; an empty array gives false.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
