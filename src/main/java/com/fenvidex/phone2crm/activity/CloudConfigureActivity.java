package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RadioGroup;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Prefs;
import com.google.android.gms.common.AccountPicker;

/**
 * Where voice records go ("crm" or Google Drive) and the Google account that Drive uses, saved
 * under "accountName".
 */
public class CloudConfigureActivity extends BaseActivity {
    private static final int ACCOUNT_REQUEST_CODE = 4003;
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String GDRIVE = "gdrive";
    private Button btnAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_configure);
        Prefs prefs = Prefs.getPrefsPtr();

        RadioGroup rgCloud = findViewById(R.id.rgCloud);
        rgCloud.check("crm".equalsIgnoreCase(prefs.getVoiceCloud()) ? R.id.rbCrm : R.id.rbGDrive);
        rgCloud.setOnCheckedChangeListener((group, checkedId) ->
                prefs.savePrefsByKey(Prefs.PREFS_VOICE_CLOUD, checkedId == R.id.rbCrm ? "crm" : GDRIVE));

        btnAccount = findViewById(R.id.btnAccount);
        showAccount();
        btnAccount.setOnClickListener(v -> startActivityForResult(AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, true, null, null, null, null), ACCOUNT_REQUEST_CODE));
    }

    private void showAccount() {
        String account = Prefs.getPrefsPtr().getPrefsByKey(PREF_ACCOUNT_NAME);
        btnAccount.setText(TextUtils.isEmpty(account) ? getString(R.string.choose_account) : account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACCOUNT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Prefs.getPrefsPtr().savePrefsByKey(PREF_ACCOUNT_NAME, data.getStringExtra("authAccount"));
            showAccount();
        }
    }
}
