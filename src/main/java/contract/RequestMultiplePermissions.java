/*
 * Contract for asking for several permissions at once. The Companion builds the request Intent,
 * carrying the names under a fixed extra, and RequestPermission reuses it for single requests.
 * getSynchronousResult answers without a launch only when the array is empty or every permission
 * is already held; otherwise it returns null. parseResult rebuilds a map of names to granted flags
 * from the returned Intent's extras.
 */
package contract;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions extends ActivityResultContract {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final Intent buildRequestIntent(String[] permissions) {
            Intrinsics.checkNotNullParameter(permissions, "input");
            // parseResult reads the permission names back from this same extra key.
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (String[]) input);
    }

    @Override
    public ContractResult getSynchronousResult(Context context, Object input) {
        return checkPermissions(context, (String[]) input);
    }

    public Intent buildIntent(Context context, String[] permissions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "input");
        return Companion.buildRequestIntent(permissions);
    }

    public ContractResult checkPermissions(Context context, String[] permissions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "input");
        // An empty request needs no prompt, so it resolves at once to an empty map.
        if (permissions.length == 0) {
            return new ContractResult(MapsKt.emptyMap());
        }
        // One permission that is not held is enough to return null, so the request must be
        // launched; this method never builds a partial map.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        // Each name gets a slot, with a floor of 16; for example, three names give mapCapacity 5,
        // which is raised to 16. LinkedHashMap keeps the input order, and a duplicate name just
        // rewrites its own true entry.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(permissions.length), 16);
        Map<String, Boolean> granted = new LinkedHashMap<>(capacity);
        for (String permission : permissions) {
            granted.put(permission, Boolean.TRUE);
        }
        return new ContractResult(granted);
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Anything but OK, such as a cancel, yields an empty map.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        // Both extras are needed; if either is missing the result is an empty map, not a partial
        // one.
        if (grantResults != null && permissions != null) {
            ArrayList<Boolean> granted = new ArrayList<>(grantResults.length);
            for (int grantResult : grantResults) {
                granted.add(grantResult == PackageManager.PERMISSION_GRANTED);
            }
            // filterNotNull drops null names before zip, and zip stops at the shorter list. For
            // example, names [A, null, B] with results [granted, denied, granted] give A=true and
            // B=false, and the third result stays unpaired.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), granted));
        }
        return MapsKt.emptyMap();
    }
}
