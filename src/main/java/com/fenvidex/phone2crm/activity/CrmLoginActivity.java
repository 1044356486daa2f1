package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;

/**
 * CRM login: the CRM's URL and its API key (the security key). Both are needed.
 */
public class CrmLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_login);
        EditText edtUrl = findViewById(R.id.edtCrmUrl);
        EditText edtKey = findViewById(R.id.edtSecurityKey);
        edtUrl.setText(CrmData.getCrmUrl());
        edtKey.setText(CrmData.getCrmSecurityKey());

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            String url = edtUrl.getText().toString().trim();
            String key = edtKey.getText().toString().trim();
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            CrmData.saveCrmAccountInfo(url, CrmData.getCrmUserName(), CrmData.getCrmPassword(), "", key, CrmData.isDebugMode());
            CrmData.setLogged(true);
            finish();
        });
    }
}
