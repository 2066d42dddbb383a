package uk.co.beldanor.lib.activities.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.db.account_models.Account;

/**
 * Lists the stored business accounts by name. A tap opens the account; the button adds another.
 */
public class BusinessListFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    public BusinessListFragment() {
        // Required empty public constructor
    }

    public static BusinessListFragment newInstance() {
        return new BusinessListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BusinessAccountsActivity activity = (BusinessAccountsActivity) getActivity();
        activity.drawerHelper.setTitle(R.string.business_accounts);
        final List<Account> accounts = activity.businessAccountsRepository.findAccounts();

        List<String> names = new ArrayList<>();
        for (Account account : accounts) {
            names.add(account.name);
        }

        View parentLayout = inflater.inflate(R.layout.fragment_business_list, container, false);
        ListView list = (ListView) parentLayout.findViewById(R.id.business_list);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onBusinessListFragmentInteraction(accounts.get(position));
            }
        });
        parentLayout.findViewById(R.id.business_list_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onBusinessListFragmentAdd();
            }
        });
        return parentLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onBusinessListFragmentInteraction(Account account);

        void onBusinessListFragmentAdd();
    }
}
