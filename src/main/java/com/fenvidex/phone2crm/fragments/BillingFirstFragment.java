package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import org.json.JSONObject;

/**
 * Personal plan: the SKU radio buttons (each SKU id in its tag) and the subscribe button, whose
 * click the activity handles.
 */
public class BillingFirstFragment extends Fragment {
    private static final String LOG_TAG = "BillingFirstFragment";
    private final int[] skuLabels = {R.string.sku_month, R.string.sku_year};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_billing_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshPrices();
    }

    /** Shows the prices cached under BillingActivity.PREFS_SKU_PRICE on the SKU buttons. */
    public void refreshPrices() {
        if (getView() == null)
            return;
        RadioGroup rgSku = getView().findViewById(R.id.rgSku);
        try {
            String cached = Prefs.getPrefsPtr().getPrefsByKey(BillingActivity.PREFS_SKU_PRICE);
            JSONObject prices = new JSONObject(TextUtils.isEmpty(cached) ? "{}" : cached);
            for (int i = 0; i < rgSku.getChildCount(); i++) {
                RadioButton rb = (RadioButton) rgSku.getChildAt(i);
                String price = prices.optString(String.valueOf(rb.getTag()), "");
                String label = getString(skuLabels[i]);
                rb.setText(TextUtils.isEmpty(price) ? label : label + " - " + price);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshPrices E: " + e.getMessage());
        }
    }
}
