package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import e1.h_2;
import e1.l_2;

import f1.a_2;
import f1.w_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import p1.e_2;
import p1.g_2;

import s1.d_2;

public final class RequestMultiplePermissionsContract
    extends ResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        g_2.e(context, "context");
        g_2.e(input, "input");
        return Companion.createIntent(input);
    }

    /**
     * Returns a result without launching only when the input is empty or every permission is
     * already granted. Otherwise it returns null and the request intent is launched.
     */
    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(
        Context context, String[] input) {
        g_2.e(context, "context");
        g_2.e(input, "input");
        if (input.length == 0) {
            return new SynchronousResult<>(w_2.d());
        }

        // Stops at the first permission not reported as PERMISSION_GRANTED, since one denial is
        // enough to require the launch.
        boolean allGranted = true;
        for (String permission: input) {
            if (androidx.core.content.a_2.a(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            // LinkedHashMap keeps the keys in input order. Duplicate permissions collapse into one
            // entry.
            Map<String, Boolean> result = new LinkedHashMap<>(d_2.a(w_2.a(input.length), 16));

            for (String input2 : input) {
                h_2 pair = l_2.a((String) input2, Boolean.TRUE);
                result.put((String) pair.c(), (Boolean) pair.d());
            }
            return new SynchronousResult<>(result);
        }

        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled request, a missing intent and missing extras all return the same fallback
        // value as empty input.
        if (resultCode != Activity.RESULT_OK) {
            return w_2.d();
        }
        if (intent == null) {
            return w_2.d();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return w_2.d();
        }
        List<Boolean> resultList = new ArrayList<>(grantResults.length);
        for (int result : grantResults) {
            resultList.add(result == PackageManager.PERMISSION_GRANTED);
        }
        // Permissions and grant results are paired by position; a code equal to PERMISSION_GRANTED
        // maps to true.
        return w_2.g(f1.g_2.m(a_2.d(permissions), resultList));
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent createIntent(String[] input) {
            g_2.e(input, "input");
            // parseResult reads the permissions back under this same extra key, so both must stay
            // identical.
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            g_2.d(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return intent;
        }

        public Companion(e_2 defaultConstructorMarker) {
            this();
        }
    }
}
