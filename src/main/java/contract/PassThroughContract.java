/*
 * Contract whose input is already a complete Intent. createIntent hands it back unchanged after
 * null checks, and parseResult pairs the result code and returned Intent in an ActivityResult
 * without reading either.
 */
package contract;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

@SuppressWarnings({"UnknownNullness", "unused"})
public final class PassThroughContract extends ActivityResultContract {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // The cast throws ClassCastException if input is not an Intent.
        return passThrough(context, (Intent) input);
    }

    public Intent passThrough(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The label "input" is the parameter name that appears in the exception message when
        // intent is null.
        Intrinsics.checkNotNullParameter(intent, "input");
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
