/*
 * Builds the account screen inside a HomeActivity host. It shows the merchant name, merchant id
 * and terminal id from the TerminalParameters singleton, and a two-row menu whose taps go to the
 * host's support and about dialogs. The close icon swaps the host back to a HomeFragment and
 * resyncs its bottom navigation. The logout row asks for confirmation, then logs out through
 * PaymentManager, opens PaymentActivity and finishes the host. All views are looked up and all
 * listeners wired in onCreateView, so they are rebuilt each time the view is recreated.
 */
package in.raltevik.payment.sdk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountFragment extends Fragment {

    TextView merchantName , merchantId , terminalId;
    LinearLayout logout;
    View dummyview;
    ListView accountNavList ;
    ImageView imgview_close;
    TextView title;

    int flag = 0 ;

    public String TAG = this.getClass().getSimpleName() ;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.raltevik_fragment_account, container, false) ;

        merchantName = view.findViewById(R.id.merchantName);
        merchantId = view.findViewById(R.id.merchantId);
        terminalId = view.findViewById(R.id.terminalId);
        logout = view.findViewById(R.id.logout);
        dummyview = view.findViewById(R.id.dummyview);

        // INVISIBLE hides this view but keeps its space in the layout, unlike GONE.
        dummyview.setVisibility(View.INVISIBLE);

        accountNavList = view.findViewById(R.id.accountNavList);

        imgview_close = view.findViewById(R.id.imgview_close);
        title = view.findViewById(R.id.title);

        imgview_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast needs the host to be a HomeActivity; any other host throws
                // ClassCastException on tap.
                HomeActivity activity  = ((HomeActivity) getActivity());
                activity.loadFragment(new HomeFragment()) ;
                activity.setBottomNavigationSelection();
            }
        });

        merchantName.setText(TerminalParameters.getInstance().getMerchantName());
        merchantId.setText(TerminalParameters.getInstance().getMid());
        terminalId.setText(TerminalParameters.getInstance().getTid());
        title.setText("Account");

        // The same list object is given to the adapter and read by the click handler. A click
        // position i maps to listItems.get(i) as long as the adapter keeps that order. Each map's
        // id string is what the handler matches on.
        ArrayList<HashMap<String,Object>> listItems = new ArrayList<>();

        HashMap<String,Object> temp = new HashMap<>();
        temp.put("id","support");
        temp.put("image", R.drawable.raltevik_ic_headset_primary);
        temp.put("text","Support");

        listItems.add(temp);

        temp = new HashMap<>();
        temp.put("id","about");
        temp.put("image", R.drawable.raltevik_ic_info_primary);
        temp.put("text","About Us");

        listItems.add(temp);

        NavListAdapter adapter = new NavListAdapter(listItems, getContext());

        accountNavList.setAdapter(adapter);

        accountNavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes listItems directly. For example, a tap at position 1 yields
                // the about entry and calls showAboutDialog.
                HashMap<String, Object> temp = listItems.get(i);
                if (temp.get("id").equals("support")) {
                    ((HomeActivity) getActivity()).showServiceSupportDialog();
                }
                if (temp.get("id").equals("about")) {
                    ((HomeActivity) getActivity()).showAboutDialog();
                }

                if (temp.get("id").equals("load_card_parameters")){
                    final ProgressDialog progressDialog = new ProgressDialog(AccountFragment.this.getContext());
                    progressDialog.setMessage("Loading...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            KeyManager.getInstance().loadCardParametersFromFile();
                            progressDialog.dismiss();
                        }
                    }).start();
                }
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing changes until the user confirms; the no button passes a null listener,
                // so it only closes the dialog.
                new AlertDialog.Builder(AccountFragment.this.getContext())
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PaymentManager.getInstance().logout();
                        // PaymentActivity is started before finish(), so the host leaves the back
                        // stack and back does not return to the account screen.
                        Intent intent=new Intent(getActivity(), PaymentActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }})
                .setNegativeButton(android.R.string.no, null).show();
            }
        });





        return view ;
    }


}
