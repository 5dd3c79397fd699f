/*
 * Requests several runtime permissions at once and produces a map from permission name to granted
 * flag. createIntent builds the REQUEST_PERMISSIONS intent that carries the names.
 * getSynchronousResult avoids launching it when the input is empty or every permission is already
 * granted. parseResult pairs the returned names with their grant codes.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissionsContract
    extends ResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion();

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.createIntent(input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(
        Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // An empty request yields an empty map at once, so nothing is launched.
        if (input.length == 0) {
            return new SynchronousResult<>(MapsKt.emptyMap());
        }

        boolean allGranted = true;
        for (String permission: input) {
            // The loop stops at the first permission not granted, and the method then returns
            // null, which tells the caller to launch the intent.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            // The capacity is mapCapacity of the input length, raised to at least 16, so three
            // permissions still get a capacity of 16.
            Map<String, Boolean> result = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));

            for (String permission : input) {
                result.put(permission, Boolean.TRUE);
            }
            return new SynchronousResult<>(result);
        }

        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled or failed launch yields an empty map rather than a map of false values.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }
        List<Boolean> resultList = new ArrayList<>(grantResults.length);
        for (int result : grantResults) {
            resultList.add(result == PackageManager.PERMISSION_GRANTED);
        }
        // zip stops at the shorter list, so surplus names or codes are dropped; if a name repeats,
        // toMap keeps the last pairing, so ["A","A"] with [granted, denied] gives A=false.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), resultList));
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }
    }
}
