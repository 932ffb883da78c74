/*
 * Defines a contract that turns an input into a launch Intent and turns a result code plus Intent
 * back into an output. getSynchronousResult lets a subclass answer at once; by default it checks
 * the context and returns null.
 */
package contract;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

@SuppressWarnings({"UnknownNullness", "unused"})
public abstract class ActivityResultContract {

    public ContractResult getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract Intent createIntent(Context context, Object input);

    public abstract Object parseResult(int resultCode, Intent intent);

    // Wraps an immediate answer, so a wrapped null value can be told apart from a null return that
    // gives no answer.
    public static final class ContractResult {

        private final Object value;

        public ContractResult(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return this.value;
        }
    }
}
