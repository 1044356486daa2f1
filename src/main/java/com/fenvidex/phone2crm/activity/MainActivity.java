package com.fenvidex.phone2crm.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.fragments.SmsHistoryFragment;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the call history, and the menu to the other screens.
 */
public class MainActivity extends BaseActivity {
    public static boolean active = false;
    private static final int PERMISSIONS_REQUEST = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null)
            show(CallHistoryFragment.newInstance());

        startService(new Intent(this, Phone2CrmService.class));

        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);

        Prefs.getPrefsPtr().isAuthAndRequestIfNeed();
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call history re-reads the call log once it may.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            sendBroadcast(new Intent(CallHistoryFragment.BROADCAST_ACTION_NEED_REFRESH));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_calls)
            show(CallHistoryFragment.newInstance());
        else if (id == R.id.menu_sms)
            show(SmsHistoryFragment.newInstance());
        else if (id == R.id.menu_connection)
            startActivity(new Intent(this, ConnectionActivity.class));
        else if (id == R.id.menu_billing)
            startActivity(new Intent(this, BillingActivity.class));
        else if (id == R.id.menu_about)
            startActivity(new Intent(this, AboutActivity.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
