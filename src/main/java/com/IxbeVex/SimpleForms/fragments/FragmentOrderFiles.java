/*
 * Shows the project name, template name and attachment list for the order whose id comes in the
 * arguments. The attachments come from a FullDocument built from the order's template source. Each
 * image or PDF attachment becomes a row tagged with its URL, and the row listeners use that tag to
 * open a photo viewer or a PDF, or to start a download.
 */
package com.IxbeVex.SimpleForms.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.View.PhotoViewer;
import com.IxbeVex.SimpleForms.model.FullDocument;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.utils.PDFViewer;

import java.io.FileNotFoundException;
import java.sql.SQLException;

public class FragmentOrderFiles extends FragmentBaseContextWrapper {

    private TableLayout mAttachmentsContainer;
    private LinearLayout mContainer;

    @Override
    protected View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reading the arguments assumes they were set; the order may still be null, and then the
        // labels and list are left unfilled.
        String orderId = getArguments().getString("EXTRA_ORDER_ID");
        Order order = TemplateScreen.GetOrder(orderId);
        View rootView = inflater.inflate(R.layout.fragment_order_files, container, false);
        mContainer = rootView.findViewById(R.id.container);
        TextView projectNameTextView = mContainer.findViewById(R.id.projectName);
        TextView templateNameTextView = mContainer.findViewById(R.id.templateName);

        mAttachmentsContainer = mContainer.findViewById(R.id.attachmentsContainer);

        if (order != null) {
            FormSource tmpSource = TemplateScreen.GetFormSource(orderId, order.getTemplateId());
            FullDocument tmpDoc = FullDocumentManager.getInstance().constructFromTemplate(order, tmpSource);

            projectNameTextView.setText(TemplateScreen.getOrderName(order, getActivity()));
            // A version of 3 adds the formatted template_version string after the template name,
            // while version 1 adds nothing.
            String versionSuffix = order.getTemplateVersion() > 1 ? getString(R.string.template_version, order.getTemplateVersion()) : "";
            templateNameTextView.setText(getString(R.string.project_template_format, String.format("%s%s", order.getTemplateName(), versionSuffix)));

            generateFileList(tmpDoc);
        }

        return rootView;
    }

    /**
     * Counts only rows that were actually added. If no attachment is an image or PDF, including
     * when there are none, the section title is replaced with the no-attachments text.
     */
    private void generateFileList(FullDocument document) {
        int added = 0;
        for (Attach attach : document.getForm().Attachments) {
            if (addOneRow(attach)) {
                added++;
            }
        }

        if (added == 0) {
            TextView titleFiles = mContainer.findViewById(R.id.titleFiles);
            titleFiles.setText(R.string.fragment_order_files_not_attachments);
        }
    }

    /**
     * Only the "IMG" and "PDF" types get a row; any other type is skipped and returns false so
     * generateFileList does not count it.
     */
    private boolean addOneRow(Attach attach) {
        View.OnClickListener onClickListener = null;
        int drawRes = -1;
        boolean inputCorrect = true;
        switch (attach.Type) {
            case "IMG":
                drawRes = R.drawable.btn_image;
                onClickListener = imageFileClickListener;
                break;
            case "PDF":
                drawRes = R.drawable.btn_pdf;
                onClickListener = pdfFileClickListener;
                break;
            default:
                inputCorrect = false;
                break;
        }

        if (inputCorrect) {
            // Inflated through the themed mInflater from the base class, without attaching here,
            // and then added to the table.
            View v = mInflater.inflate(R.layout.template_attachment_item, mAttachmentsContainer, false);
            // The click listeners read this URL back from the tag.
            v.setTag(attach.Url);
            v.setOnClickListener(onClickListener);
            ((ImageView) v.findViewById(R.id.imgType)).setImageResource(drawRes);
            ((TextView) v.findViewById(R.id.attachName)).setText(attach.Name);
            mAttachmentsContainer.addView(v);
        }

        return inputCorrect;
    }

    /**
     * Looks up the attachment stored for the row's URL. A record with no local path is turned into
     * a FileNotFoundException so it reaches the same catch that starts a download. When no record
     * is found, nothing happens.
     */
    private final View.OnClickListener pdfFileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            try {
                Attachment attachment = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(url);
                if (attachment != null) {
                    if (TextUtils.isEmpty(attachment.localPath)) {
                        throw new FileNotFoundException("file wasn't downloaded");
                    }
                    PDFViewer.showPdf(getActivity(), attachment.localPath);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                ImageHelper.getImageHelper().downloadAttach(url);
            }
        }
    };

    private final View.OnClickListener imageFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The themed context is used so the viewer matches the fragment's theme.
            new PhotoViewer(mContextWrapper).showPhoto(v, (String) v.getTag());
        }
    };

}
