/*
 * Checks three activity-result contracts: how each builds its request intent, when it answers
 * synchronously without launching anything, and how it turns a result code and intent into a
 * value. Permission results are read from the androidx extras named in the two constants, so the
 * tests build result intents by hand.
 */
package contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
	private static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
	private static final String EXTRA_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void requestPermissionAsksOnlyUntilGranted() {
		RequestPermission contract = new RequestPermission();
		Intent request = contract.createIntent(context, Manifest.permission.CAMERA);
		assertEquals(Manifest.permission.CAMERA, request.getStringArrayExtra(EXTRA_PERMISSIONS)[0]);
		// Before the grant there is no synchronous result, so the request would have to be
		// launched. Once the permission is granted, the contract answers true at once.
		assertNull(contract.getSynchronousResult(context, Manifest.permission.CAMERA));
		shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
		assertEquals(Boolean.TRUE, contract.getSynchronousResult(context, Manifest.permission.CAMERA).getValue());

		// Result code -1 (RESULT_OK) with grant result 0 (granted) gives true. A grant result of
		// -1 (denied) gives false, and so does result code 0 (cancelled), even with a granted
		// entry.
		assertEquals(Boolean.TRUE, contract.parseResult(-1, new Intent().putExtra(EXTRA_RESULTS, new int[] {0})));
		assertEquals(Boolean.FALSE, contract.parseResult(-1, new Intent().putExtra(EXTRA_RESULTS, new int[] {-1})));
		assertEquals(Boolean.FALSE, contract.parseResult(0, new Intent().putExtra(EXTRA_RESULTS, new int[] {0})));
	}

	@Test
	public void requestMultiplePermissionsPairsNamesWithResults() {
		RequestMultiplePermissions contract = new RequestMultiplePermissions();
		String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
		// An empty permission array is answered at once with an empty map. Real permissions give
		// null while none is granted, and a map of every name to true once both are.
		assertEquals(Collections.emptyMap(), contract.getSynchronousResult(context, new String[0]).getValue());
		assertNull(contract.getSynchronousResult(context, permissions));
		shadowOf(context).grantPermissions(permissions);
		Map<String, Boolean> granted = new HashMap<>();
		granted.put(permissions[0], true);
		granted.put(permissions[1], true);
		assertEquals(granted, contract.getSynchronousResult(context, permissions).getValue());

		// Names and results are paired by index, so {0, -1} grants BLUETOOTH_CONNECT and denies
		// BLUETOOTH_SCAN. A result code other than -1 gives an empty map.
		Intent result = new Intent().putExtra(EXTRA_PERMISSIONS, permissions).putExtra(EXTRA_RESULTS, new int[] {0, -1});
		granted.put(permissions[1], false);
		assertEquals(granted, contract.parseResult(-1, result));
		assertEquals(Collections.emptyMap(), contract.parseResult(0, result));
	}

	@Test
	public void passThroughHandsTheIntentOnAndBack() {
		// The same Intent instance comes back from createIntent, and the result code and data are
		// wrapped unchanged in an ActivityResult.
		PassThroughContract contract = new PassThroughContract();
		Intent intent = new Intent("pick");
		assertSame(intent, contract.createIntent(context, intent));
		ActivityResult result = contract.parseResult(-1, intent);
		assertEquals(-1, result.getResultCode());
		assertSame(intent, result.getData());
	}
}
