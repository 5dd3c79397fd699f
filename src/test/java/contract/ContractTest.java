/*
 * Pins the behaviour of the package's two result contracts. For permissions it covers the request
 * Intent and its AndroidX action and extra names, the immediate answer when everything is already
 * granted, and how grant results are parsed. The start-for-result contract must pass Intents and
 * results through unchanged.
 */
package contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContractTest {
    static final String CAMERA = Manifest.permission.CAMERA;
    static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    final RequestMultiplePermissionsContract permissions = new RequestMultiplePermissionsContract();
    final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void permissionRequestIntentCarriesActionAndPermissions() {
        Intent intent = permissions.createIntent(context, new String[] {CAMERA, LOCATION});
        // The names are written out as literal strings, so any change to them in the contract
        // fails here.
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.getAction());
        assertEquals(LOCATION, intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")[1]);
    }

    @Test
    public void synchronousResultOnlyWhenAllAreGranted() {
        shadowOf(context).grantPermissions(LOCATION);
        // With one of two granted the answer is null, so the request must really be made.
        assertNull(permissions.getSynchronousResult(context, new String[] {LOCATION, CAMERA}));

        shadowOf(context).grantPermissions(CAMERA);
        // The duplicate LOCATION becomes one key, and the map keeps the order of first appearance:
        // LOCATION, then CAMERA.
        Map<String, Boolean> granted = permissions.getSynchronousResult(context, new String[] {LOCATION, CAMERA, LOCATION}).getValue();
        assertEquals("{" + LOCATION + "=true, " + CAMERA + "=true}", granted.toString());
        // An empty array gives an empty map, not null.
        assertEquals(0, permissions.getSynchronousResult(context, new String[0]).getValue().size());
    }

    @Test
    public void parseResultPairsPermissionsWithGrants() {
        Intent answer = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[] {CAMERA, LOCATION})
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Grants pair with permissions by index: DENIED goes to CAMERA and GRANTED to LOCATION.
        assertEquals("{" + CAMERA + "=false, " + LOCATION + "=true}", permissions.parseResult(Activity.RESULT_OK, answer).toString());
        // A cancelled result, or an Intent without the extras, gives an empty map rather than
        // null.
        assertEquals(0, permissions.parseResult(Activity.RESULT_CANCELED, answer).size());
        assertEquals(0, permissions.parseResult(Activity.RESULT_OK, new Intent()).size());
    }

    @Test
    public void startActivityForResultWrapsAnyResult() {
        StartActivityForResultContract contract = new StartActivityForResultContract();
        Intent data = new Intent("answer");
        // createIntent returns the given Intent itself, not a copy.
        assertSame(data, contract.createIntent(context, data));
        ActivityResult result = contract.parseResult(42, data);
        assertEquals(42, result.getResultCode());
        assertSame(data, result.getData());
        // A null Intent is wrapped too and gives null data.
        assertNull(contract.parseResult(Activity.RESULT_CANCELED, null).getData());
    }
}
