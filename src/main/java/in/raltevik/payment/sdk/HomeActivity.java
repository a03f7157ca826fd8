package in.raltevik.payment.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dashboard host opened after a login. The bottom navigation switches between HomeFragment and
 * AccountFragment; the sales tab and the dashboard options start PaymentActivity with the stored
 * session (token mode) for the transaction type set on PaymentManager.
 */
public class HomeActivity extends AppCompatActivity {

    static final int REQUEST_PAYMENT = 1;

    public BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raltevik_activity_home);

        navigation = findViewById(R.id.navigation);
        // Returning false leaves the highlighted tab as it was, so the sales tab, which opens
        // another screen, never stays selected.
        navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.navigation_home) {
                loadFragment(new HomeFragment());
                return true;
            } else if (item.getItemId() == R.id.navigation_sales) {
                PaymentManager.getInstance().setTransactionType(RaltevikPaymentConstants.PURCHASE);
                startPayment();
            } else if (item.getItemId() == R.id.navigation_account) {
                loadFragment(new AccountFragment());
                return true;
            }
            return false;
        });

        loadFragment(new HomeFragment());
    }

    public void loadFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_frame_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Highlights the home tab without loading it again; callers load HomeFragment themselves.
     */
    public void setBottomNavigationSelection() {
        navigation.getMenu().findItem(R.id.navigation_home).setChecked(true);
    }

    /**
     * Starts PaymentActivity in token mode: the token, TID and MID stored at login stand in for
     * the credentials, and the transaction type is the one last set on PaymentManager.
     */
    public void startPayment() {
        TerminalParameters terminal = TerminalParameters.getInstance();
        RaltevikPaymentConstants constants = RaltevikPaymentConstants.getInstance();

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("TRANSACTION_TYPE", PaymentManager.getInstance().getTransactionType());
        intent.putExtra("TOKEN", terminal.getLoginToken());
        intent.putExtra("TID", terminal.getTid());
        intent.putExtra("MID", terminal.getMid());
        intent.putExtra("MERCHANT_NAME", terminal.getMerchantName());
        intent.putExtra("KEY_EXCHANGE_STATUS", terminal.getkeyExchangeCompleted());
        intent.putExtra("AEPS_KEY_EXCHANGE_STATUS", terminal.getAepsKeyExchangeCompleted());
        // PaymentActivity reads these flags again from the intent, so the session keeps its host.
        intent.putExtra("PRODUCTION", constants.IS_PRODUCTION);
        intent.putExtra("DEBUG_MODE", constants.IS_DEBUG);
        intent.putExtra("APP_VERSION", constants.getAPP_VERSION());
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Today's totals change with a payment, so the home screen asks for them again.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_frame_container);
        if (requestCode == REQUEST_PAYMENT && fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).loadHomeFragmentData();
        }
    }

    /**
     * Shows the contact details the host's support path returns.
     */
    public void showServiceSupportDialog() {
        ApiClient.getInstance().getSupportDetails(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse support = response.body();
                if (response.code() == 200 && support != null) {
                    StringBuilder details = new StringBuilder();
                    String[][] rows = {
                            {"Phone", support.phone_number},
                            {"Mobile", support.mobile_number},
                            {"WhatsApp", support.whatsapp_number},
                            {"Email", support.email},
                            {"Website", support.website}};
                    for (String[] row : rows) {
                        if (row[1] != null && !row[1].isEmpty()) {
                            details.append(row[0]).append(": ").append(row[1]).append("\n");
                        }
                    }
                    showDialog("Support", details.toString().trim());
                } else {
                    showToast(Utils.getErrorMessage(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                showToast(Utils.isNetworkConnected(HomeActivity.this) ? "Something went wrong" : "No Internet Connectivity");
            }
        });
    }

    public void showAboutDialog() {
        showDialog("About Us", "Version " + RaltevikPaymentConstants.getInstance().getAPP_VERSION());
    }

    private void showDialog(String title, String message) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    private void showToast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
