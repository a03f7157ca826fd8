package in.raltevik.payment.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Bluetooth devices listed by BluetoothActivity, one row with the name and MAC address each.
 */
public class BluetoothListAdapter extends BaseAdapter {

    ArrayList<BluetoothDevice> bluetoothDevices;
    Context mContext;

    public BluetoothListAdapter(ArrayList<BluetoothDevice> bluetoothDevices, Context mContext) {
        this.bluetoothDevices = bluetoothDevices;
        this.mContext = mContext;
    }

    /**
     * A device already in the list is not added again.
     */
    public void addDevice(BluetoothDevice device) {
        if (!bluetoothDevices.contains(device)) {
            bluetoothDevices.add(device);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return bluetoothDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return bluetoothDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = getItem(position);
        // Only bonded devices are listed, and BluetoothActivity read their names before adding them.
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
