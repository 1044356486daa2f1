package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.ExAdapter;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.cache.CallsList;
import com.fenvidex.phone2crm.tools.Log;

/**
 * One tab of the call or SMS history: the day groups of its "list" argument, all expanded. A call
 * tab ("maxclky" above 0) offers the next 50 calls while more remain than were read.
 */
public class CallHistoryBaseFragment extends Fragment {
    private static final String LOG_TAG = "CallHistoryBaseFragment";
    private ExpandableListView exList;
    private View btnLoadMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_tab, container, false);
        exList = view.findViewById(R.id.exList);
        btnLoadMore = view.findViewById(R.id.btnLoadMore);
        btnLoadMore.setOnClickListener(v -> loadMore());
        showList();
        return view;
    }

    private void showList() {
        Bundle args = requireArguments();
        CallsList list = args.getParcelable("list");
        Log.hd(LOG_TAG, "showList tab " + args.getInt("taborder") + " groups " + list.callListHistories.size());
        ExAdapter adapter = new ExAdapter(getActivity(), list.callListHistories);
        exList.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++)
            exList.expandGroup(i);
        boolean more = args.getInt("maxclky") > 0
                && CallHistoryFragment.getOrderCallsValue() < CallHistoryFragment.getCallsTotal();
        btnLoadMore.setVisibility(more ? View.VISIBLE : View.GONE);
    }

    private void loadMore() {
        CallHistoryFragment history = CallHistoryFragment.getInstance();
        if (history == null)
            return;
        // getCalls refills the CallsList objects that the tabs hold as their arguments.
        history.getCalls(CallHistoryFragment.getOrderCallsValue() + 50);
        showList();
    }
}
