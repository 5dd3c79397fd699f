package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.Intrinsics;

/**
 * A contract that launches the given intent and wraps the returned result code
 * and data into an {@link ActivityResult}.
 */
public final class StartActivityForResultContract
    extends ResultContract<Intent, ActivityResult> {

    public static final Companion Companion = new Companion();

    /**
     * The caller's intent is launched unchanged. The base class answers null synchronously, so
     * this contract always launches.
     */
    @Override
    public Intent createIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // Any result code is wrapped, including cancellation, and a null intent is passed through.
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
