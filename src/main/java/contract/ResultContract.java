package contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Contract that turns an input into an {@link Intent} to launch and parses the
 * returned result into an output.
 *
 * @param <I> Input type required to make the call.
 * @param <O> Output/Result type you get from the call.
 */
public abstract class ResultContract<I, O> {
    /**
     * Create the intent to launch for the given input.
     *
     * @param context Context for starting this call.
     * @param input Input required for this call.
     * @return The intent used to launch an activity.
     */
    public abstract Intent createIntent(Context context, I input);

    /**
     * Returns a result without launching an intent, or null if the intent has to be launched.
     */
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        // By default every call launches the intent; subclasses override this to answer without
        // starting an activity.
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    /**
     * Parse the result returned by the launched activity.
     *
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param intent An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     * @return The result from the call.
     */
    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * A type-safe way for synchronous ResultContracts to return a value without launching an Intent.
     */
    public static final class SynchronousResult<T> {
        /**
         * Stored as given; a null value is not rejected here.
         */
        private final T value;
        public SynchronousResult(T value) {
            this.value = value;
        }

        /**
         * A non-null SynchronousResult means "skip the launch", even when the value it holds is
         * null.
         */
        public final T getValue() {
            return value;
        }
    }
}
