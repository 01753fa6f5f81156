/*
 * A list adapter over the proxies held in application settings. Each proxy is wrapped in a
 * ProxySettingsModel that carries a status text and colour for display. selectedPosition marks the
 * row whose checkbox is checked: the current proxy's index, -1 for none, or -2 when the internal
 * default proxy is active. A long press on a row removes it, shifts the selection and writes the
 * shortened list back to settings. Listeners passed to setOnClickListener are attached only when
 * getView inflates a new row.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ProxySettings;

import java.util.ArrayList;
import java.util.List;

class ProxyAdapter extends BaseAdapter {

    List<ProxySettingsModel> items = new ArrayList<>();

    /**
     * Values: -1 means no selection, -2 means the internal proxy, 0 or more is a row index.
     */
    public Integer selectedPosition = -1;

    public ProxyAdapter(){

        updateList();
    }

    public void updateList (){

        // Rebuilds the rows from settings and resets the selection before matching it again.
        ProxySettings[] list =App.getApplicationSettings().getProxies();

        items.clear();

        selectedPosition = -1;

        Integer position = 0;

        ProxySettings selectedProxy = App.getApplicationSettings().getProxy();

        for (ProxySettings proxy:list) {

            // Matching uses reference identity. Only the very object returned in getProxies
            // counts, not an equal copy.
            if (proxy == selectedProxy)
                selectedPosition = position;

            items.add(new ProxySettingsModel(proxy));

            position++;
        }

        // The internal proxy overrides the selection with -2, which matches no row, so no checkbox
        // is checked.
        if ((selectedProxy!=null) && (selectedProxy == App.getApplicationSettings().getInternalProxy()))
            selectedPosition = -2;//default proxy
    }

    static class ViewHolder {

        public TextView address;
        public TextView lblState;

        public View btnEdit;
        public CheckBox cbxEnabled;

        public int position;
    }

    /**
     * Copies address, port, login and password from the source. The status fields start as black
     * and empty for other code to fill.
     */
    static class ProxySettingsModel extends ProxySettings {
        int statusColor = Color.BLACK;
        Boolean selected = false;
        String status = "";
        public ProxySettingsModel(ProxySettings proxySettings) {
            super(proxySettings.address, proxySettings.port, proxySettings.login, proxySettings.password);
        }
    }

    View.OnClickListener clickListener;
    View.OnClickListener selectListener;

    /**
     * Must be called before rows are inflated. Recycled rows keep the listeners they were built
     * with.
     */
    public void setOnClickListener(View.OnClickListener listener, View.OnClickListener selectListener){
        clickListener = listener;
        this.selectListener = selectListener;
    }

    /**
     * A checked box becomes unclickable, so tapping the selected proxy cannot uncheck it.
     * Unchecking it again makes it clickable.
     */
    public CompoundButton.OnCheckedChangeListener disableCheckedClick = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            compoundButton.setClickable(!b);
        }
    };

    public View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {


            // The tag is the ViewHolder that getView put on the row's item panel.
            if ((v.getTag()!=null)&&(v.getTag() instanceof ViewHolder)) {

                ViewHolder view = (ViewHolder)v.getTag();

                // Rows after the deleted one shift down. Example: selected 3, delete row 1 gives
                // 2; delete row 3 gives -1; delete row 5 leaves 3. The values -1 and -2 are never
                // at least a row index, so they are left alone.
                if (selectedPosition>=view.position) {
                    if (selectedPosition == view.position) {
                        selectedPosition = -1;
                    } else {
                        selectedPosition--;
                    }

                    App.getApplicationSettings().selectProxy(selectedPosition);
                }

                items.remove(view.position);

                // Stores the remaining models as the proxy list, then refreshes the views.
                App.getApplicationSettings().setProxies(items.toArray(new ProxySettings[]{}));

                ProxyAdapter.this.notifyDataSetChanged();

                return true;
            }
            return false;
        }
    };

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProxySettingsModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids shift after a deletion.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_proxy_selection_item, parent, false);
            holder = new ViewHolder();
            holder.address = (TextView) convertView.findViewById(R.id.lblAddress);
            holder.lblState = (TextView)convertView.findViewById(R.id.lblState);

            holder.btnEdit = convertView.findViewById(R.id.pnlItem);
            holder.cbxEnabled = (CheckBox)convertView.findViewById(R.id.cbxEnabled);

            holder.btnEdit.setOnClickListener(clickListener);
            holder.btnEdit.setOnLongClickListener(deleteListener);
            holder.cbxEnabled.setOnClickListener(selectListener);
            holder.cbxEnabled.setOnCheckedChangeListener(disableCheckedClick);

            convertView.setTag(holder);
            // The holder is tagged on the item panel as well, so the long-press listener can read
            // the row position from the view it receives.
            holder.btnEdit.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        ProxySettingsModel item = getItem(position);

        holder.address.setText(item.address);
        holder.lblState.setText(item.status);
        holder.lblState.setTextColor(item.statusColor);

        // Updated on every bind so a recycled row reports its current position.
        holder.position = position;

        // The checkbox tag carries the row position for selectListener; it is checked only for the
        // selected row.
        holder.cbxEnabled.setTag(position);
        holder.cbxEnabled.setChecked(position == selectedPosition);

        return convertView;
    }
 }
