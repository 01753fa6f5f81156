/*
 * Binds each UIOrder to a list row, in one of two layouts. The fill layout shows the start,
 * details and kiosk buttons, a progress bar and any unsent uploads. The disabled layout shows the
 * name and deadline as hints, with an error message. The row gets the fill layout only when the
 * app version is high enough, the order can be filled, the license is present and the global block
 * flag is off. notifyDataSetChanged refreshes that flag from AppSettings before the list redraws,
 * so getView always reads the latest value. When a click listener is set, the three buttons share
 * it and carry the row position as their tag.
 */
package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.model.DateControl;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TemplateAdapter extends ArrayAdapter<UIOrder> {

    final String TAG = "SF_TempAdapter";

    protected Context context;
    protected int layoutResourceId;
    protected View.OnClickListener clickListener;
    public LayoutInflater themeInflater;
    /**
     * Stays false until notifyDataSetChanged first runs. When true, every row takes the disabled
     * layout but still shows a disabled start button.
     */
    private boolean isBlockFillButton = false;
    /**
     * Read only once, in the constructor. Any order whose supportedVersion is higher than this
     * value is shown as not supported.
     */
    private int currentApplicationVersion;

    public TemplateAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        themeInflater = LayoutInflater.from(context);
        currentApplicationVersion = App.getInstance().getCurrentVersion();
    }

    /**
     * Formats dates as two-digit day and month, a four-digit year and 24-hour time. It is used
     * only for test-template rows.
     */
    SimpleDateFormat testTemplateDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", App.getInstance().getCurrentLocale());

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflates and looks up the child views only for a new row. Recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {

            LayoutInflater inflater = themeInflater;
            convertView = inflater.inflate(R.layout.template_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.btnStartInterview = (Button) convertView.findViewById(R.id.btnStartInterview);
            viewHolder.btnTemplateDetails = (Button) convertView.findViewById(R.id.btnTemplateDetails);
            viewHolder.btnKioskMode = (Button) convertView.findViewById(R.id.btnKioskMode);
            viewHolder.lblProgress = (TextView) convertView.findViewById(R.id.textProgress);
            viewHolder.lblNotSent = (TextView) convertView.findViewById(R.id.lblNotSent);
            viewHolder.patternBar = (ProgressBar) convertView.findViewById(R.id.patternBar);
            viewHolder.lblName = (TextView) convertView.findViewById(R.id.lblNamePattern);
            viewHolder.lblDate = (TextView) convertView.findViewById(R.id.lblDate);
            viewHolder.lblCount = (TextView) convertView.findViewById(R.id.lblCount);
            viewHolder.lblErrorMessage = (TextView) convertView.findViewById(R.id.lblErrorMessage);
            convertView.setTag(viewHolder);
        }
        // A recycled view keeps the visibility, text and enabled state of the row it showed
        // before. Each branch below must therefore set every view it depends on.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        UIOrder currentOrder = getItem(position);
        // An order counts as a test order when its id equals its template id.
        boolean isTestOrder = currentOrder.getId().equals(currentOrder.getTemplateId());
        boolean canFill = currentOrder.isCanFill();
        boolean lackOfLicense = currentOrder.isLackOfLicense();
        boolean isLackVersion = currentOrder.supportedVersion() > currentApplicationVersion;

        if (!isLackVersion && canFill && !lackOfLicense && !isBlockFillButton) {
            holder.lblCount.setVisibility(View.GONE);
            holder.lblErrorMessage.setVisibility(View.GONE);

            holder.btnStartInterview.setVisibility(View.VISIBLE);
            holder.lblProgress.setVisibility(View.VISIBLE);
            holder.patternBar.setVisibility(View.VISIBLE);
            holder.lblNotSent.setVisibility(View.VISIBLE);
            holder.lblName.setHint("");
            holder.lblDate.setHint("");

            holder.lblDate.setText(DateMethods.printDate(currentOrder.getDeadline(), true, false,
                    App.getInstance().getCurrentLocale()));
            //Красим дату в красный, если она раньше текущей.
            holder.lblDate.setTextColor(getDateColor(currentOrder.getDeadline()));

            // Counts both filled and successfully uploaded interviews. For example, 3 filled plus
            // 4 uploaded against an AllNumber of 7 gives 7 >= 7, which blocks the start. A closed
            // order is blocked whatever its count.
            int currentDoneCount = currentOrder.getCurrentNumber() + currentOrder.getUploadGoodCount();
            boolean isBlockStartInterview =
                    (currentDoneCount >= currentOrder.getAllNumber()) || currentOrder.getIsClosed();

            // Each later check overwrites the prefix. The order of precedence is: missing
            // downloads, then test template, then test project, then waiting. A test template
            // lifts the block, but missing attachments set it again.
            String orderPrefix = "";
            if (isBlockStartInterview) {
                orderPrefix = context.getString(R.string.project_wait_prefix);
            }
            if (currentOrder.getTestProject()) {
                orderPrefix = context.getString(R.string.test_project_prefix);
            }
            if (isTestOrder) {
                orderPrefix = context.getString(R.string.test_template_prefix);
                isBlockStartInterview = false;
                // Test templates show their last change time, in black, instead of the deadline.
                holder.lblDate.setText(testTemplateDateFormat.format(currentOrder.getLastChangedTime()));
                holder.lblDate.setTextColor(0xFF000000);
            }
            if (!currentOrder.isAttachesDownloaded()) {
                orderPrefix = context.getString(R.string.project_need_downloads);
                isBlockStartInterview = true;
            }
            holder.btnStartInterview.setEnabled(!isBlockStartInterview);
            holder.btnKioskMode.setEnabled(!isBlockStartInterview);

            holder.lblName.setText(createSpannableString(orderPrefix, currentOrder.getName()));
            // Shows the not-sent label only when there are pending uploads. The count picks the
            // plural form and also fills the format.
            if (currentOrder.getUploadCount() > 0) {
                holder.lblNotSent.setVisibility(View.VISIBLE);
                holder.lblNotSent.setText(
                        context.getResources().getQuantityString(R.plurals.not_sended_format,
                                currentOrder.getUploadCount(), currentOrder.getUploadCount()));
            } else {
                holder.lblNotSent.setVisibility(View.GONE);
            }

            holder.lblProgress.setText(String.valueOf(currentDoneCount) + "/" + currentOrder.getAllNumber());
            // Sets the max before the progress so the new value is not clamped to the previous
            // row's max.
            holder.patternBar.setMax(currentOrder.getAllNumber());
            holder.patternBar.setProgress(currentDoneCount);

            // Chooses the button label by priority: any non-"classic" project type first, then
            // advanced control, then test mode. Test mode also disables kiosk mode, overriding the
            // enabled state set above.
            if (!currentOrder.getProjectType().equals("classic")) {
                holder.btnStartInterview.setText(context.getString(R.string.startSurveyProject));
            } else if (currentOrder.getIsAdvancedControl()) {
                holder.btnStartInterview.setText(context.getString(R.string.startExtControl));
            } else if (currentOrder.isRequiredTestMode() || isTestOrder) {
                holder.btnStartInterview.setText(context.getString(R.string.testOrder));
                holder.btnKioskMode.setEnabled(false);
            } else {
                holder.btnStartInterview.setText(context.getString(R.string.fillTemplate));
            }

            boolean visibleButtonsList = currentOrder.isKioskModeEnabled();

            holder.btnTemplateDetails.setVisibility(isTestOrder ? View.GONE : View.VISIBLE);
            holder.lblProgress.setVisibility(isTestOrder ? View.GONE : View.VISIBLE);
            holder.btnKioskMode.setVisibility(visibleButtonsList ? View.VISIBLE : View.GONE);

            // Without a listener the buttons get no tag or handler. The position tag lets the
            // shared listener tell which row was clicked.
            if (clickListener != null){
                holder.btnTemplateDetails.setTag(position);
                holder.btnTemplateDetails.setOnClickListener(clickListener);
                holder.btnStartInterview.setTag(position);
                holder.btnStartInterview.setOnClickListener(clickListener);
                holder.btnKioskMode.setTag(position);
                holder.btnKioskMode.setOnClickListener(clickListener);
            }
        } else {
            // Hides every control, then clears the name and date and sets them as hints, so they
            // appear in the hint color.
            holder.btnStartInterview.setVisibility(View.GONE);
            holder.btnTemplateDetails.setVisibility(View.GONE);
            holder.btnKioskMode.setVisibility(View.GONE);
            holder.lblProgress.setVisibility(View.GONE);
            holder.lblNotSent.setVisibility(View.GONE);
            holder.patternBar.setVisibility(View.GONE);
            holder.lblCount.setVisibility(View.GONE);
            holder.lblErrorMessage.setVisibility(View.VISIBLE);

            holder.lblName.setText("");
            holder.lblDate.setText("");
            holder.lblName.setHint(currentOrder.getName());
            holder.lblDate.setHint(String.format(context.getString(R.string.DATE_FOR_ORDER_DIE_FORMAT), DateMethods.printDate(currentOrder.getDeadline(), true)));
            holder.lblDate.setHintTextColor(getDateColor(currentOrder.getDeadline()));

            // The global block takes priority and replaces the error message with a disabled start
            // button. Otherwise the message names the license, then the version, and in all other
            // cases (including canFill being false) reports the order as not downloaded.
            if (isBlockFillButton) {
                holder.btnStartInterview.setVisibility(View.VISIBLE);
                holder.btnStartInterview.setEnabled(false);
                holder.lblErrorMessage.setVisibility(View.GONE);
            } else if (lackOfLicense) {
                holder.lblErrorMessage.setText(context.getString(R.string.ORDER_FILL_DISABLED));
            } else if (isLackVersion) {
                holder.lblErrorMessage.setText(context.getString(R.string.ORDER_NOT_SUPPORTED_FORMAT));
            } else {
                holder.lblErrorMessage.setText(context.getString(R.string.ORDER_NOT_DOWNLOADED));
            }

            // For test orders the count label stays hidden from the step above.
            if (!isTestOrder) {
                holder.lblCount.setVisibility(View.VISIBLE);
                holder.lblCount.setText("");
                holder.lblCount.setHint(String.format(context.getString(R.string.COUNT_FOR_INTERVIEW_FORMAT), currentOrder.getAllNumber()));
            }
        }
        return convertView;
    }

    /**
     * Returns the name alone when the prefix is null or empty. Otherwise it colors only the
     * prefix. For example, prefix "Test" and name "Shop" give "Test Shop", with the color span
     * covering characters 0 to 4.
     */
    private Spannable createSpannableString(String prefix, String orderName) {
        if (TextUtils.isEmpty(prefix)) {
            return SpannableStringBuilder.valueOf(orderName);
        }
        Spannable orderNameWithPrefix = SpannableStringBuilder.valueOf(prefix + " " + orderName);
        int prefixLength = prefix.length();
        if (prefixLength < orderNameWithPrefix.length()) {
            ForegroundColorSpan span = new ForegroundColorSpan(getContext().getResources().getColor(R.color.test_project_label));
            orderNameWithPrefix.setSpan(span, 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return orderNameWithPrefix;
    }

    /**
     * Returns red once local time is past the deadline. When the times are equal or the deadline
     * is still ahead, it returns black.
     */
    private int getDateColor(Date deadline) {
        Date currentDate = DateControl.getLocalTime();
        if (currentDate.after(deadline)) {
            return android.graphics.Color.RED;
        }
        return android.graphics.Color.BLACK;
    }

    @Override
    public void notifyDataSetChanged() {
        // If settings are unavailable, the block is off. The flag is set before super so the rows
        // that redraw read the new value.
        AppSettings settings = AppSettings.getInstance();
        isBlockFillButton = settings != null && (settings.getNeedUpdateInfoFromServer() || settings.isOldApiServer());
        super.notifyDataSetChanged();
    }

    /**
     * Caches the child views of one row, so getView avoids repeated findViewById lookups on
     * recycled views.
     */
    private class ViewHolder {
        TextView lblName;
        TextView lblDate;
        TextView lblProgress;
        TextView lblNotSent;
        ProgressBar patternBar;
        Button btnStartInterview;
        Button btnTemplateDetails;
        Button btnKioskMode;
        TextView lblCount;
        TextView lblErrorMessage;
    }

}
