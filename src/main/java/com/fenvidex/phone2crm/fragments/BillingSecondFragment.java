package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.PaymentStatus;

/**
 * Corporate plan: the key field and its buttons, whose clicks the activity handles. A stored key
 * shows as active.
 */
public class BillingSecondFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billing_second, container, false);
        String key = PaymentStatus.getCorporateKey();
        if (!TextUtils.isEmpty(key)) {
            EditText etCorpKey = view.findViewById(R.id.etCorpKey);
            etCorpKey.setText(key);
            etCorpKey.setEnabled(false);
            view.findViewById(R.id.btn_activate).setVisibility(View.GONE);
            view.findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_deactivate).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
