/*
 * Runs the Wi-Fi book transfer screen. On create it shows the Wi-Fi name and, when the device has
 * a Wi-Fi IP, the server address, and starts WifiTransferServer. With no IP it hides the transfer
 * layout instead. Transfer events set bookImported and show a toast. On destroy the server stops,
 * and if any book arrived an EventBus event asks the shelf to refresh.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.wifi.ServerConfig;
import com.nornenix.ebook.app.wifi.WifiTransferServer;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import org.greenrobot.eventbus.EventBus;

public class WifiBookActivity extends BaseActivity implements View.OnClickListener {
    private TextView nameText, stateText, addressText;
    /**
     * Set by the first transfer event and read only in onDestroy, so the shelf refreshes once no
     * matter how many books arrived.
     */
    private boolean bookImported;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_book);
        initViews();
        refreshWifiInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the server on every exit, whether through the confirm dialog or a plain Back
        // press.
        WifiTransferServer.stop();
        if (bookImported) {
            ParamHolder paramHolder = new ParamHolder();
            paramHolder.setName("refresh_shelf_book");
            EventBus.getDefault().post(paramHolder);
        }
    }

    @Override
    public void onBackPressed() {
        // Wifi传书导入提示
        if (WifiTransferServer.isRunning) {
            DialogTips dialogTips = new DialogTips(this);
            dialogTips.setMessage(ResourceUtils.getString(this, R.string.wifi_import_book_activity_finish_txt));
            dialogTips.setConfirmListener(new DialogTips.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
            dialogTips.setCancelListener(null);
            dialogTips.setCanceledOnTouchOutside(false);
            dialogTips.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onEventCallback(ParamHolder paramHolder) {
        if ("WIFI_TRANSFER_FILE_KEY".equals(paramHolder.getName())) {
            try {
                // The flag is set before the cast, so a value that is not a String still counts as
                // an import even though the toast is skipped.
                bookImported = true;
                String message = (String) paramHolder.getValue();
                if (!TextUtils.isEmpty(message)) {
                    ToastUtils.show(this, message + ResourceUtils.getString(this, R.string.add_bookshlef_txt));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.wifi_book_actionbar, R.string.main_edit_wifi_import_book_txt);
        nameText = findViewById(R.id.wifi_book_name_txt);
        stateText = findViewById(R.id.wifi_book_state_txt);
        addressText = findViewById(R.id.wifi_book_connection_address_txt);
        addressText.setSelected(true);
        addressText.setOnClickListener(this);
    }

    private void refreshWifiInfo() {
        String wifiName = ResourceUtils.getWifiName(this);
        if (!TextUtils.isEmpty(wifiName)) {
            // Android reports SSIDs wrapped in double quotes, so "\"Home\"" becomes Home before it
            // is formatted.
            wifiName = wifiName.replace("\"", "");
            nameText.setText(ResourceUtils.getString(this, R.string.wifi_import_book_connection_wifi_name_txt, wifiName));
            nameText.setVisibility(View.VISIBLE);
        } else {
            nameText.setVisibility(View.INVISIBLE);
        }
        String ipAddress = ResourceUtils.getWifiIpAddress(this);
        if (!TextUtils.isEmpty(ipAddress)) {
            stateText.setText(ResourceUtils.getString(this, R.string.wifi_import_book_open_wifi_txt));
            addressText.setText("http://" + ResourceUtils.getWifiIpAddress(this) + ":" + ServerConfig.getPort());
            // The server starts only when an IP was found, so with no Wi-Fi it stays stopped and
            // isRunning leaves Back unguarded.
            WifiTransferServer.start();
        } else {
            stateText.setText(ResourceUtils.getString(this, R.string.wifi_import_book_no_open_wifi_txt));
            findViewById(R.id.wifi_transmit_book_layout).setVisibility(View.INVISIBLE);
        }
    }
}
