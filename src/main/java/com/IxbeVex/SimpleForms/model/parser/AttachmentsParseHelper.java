/*
 * Collects the media, thumbnail, HTML-view and attachment links found in an order XML, stores each
 * URL as an attachment record, and links the records to the order's template. findAttachments
 * first builds a map of links keyed by lower-case URL. It then looks each one up through
 * AttachmentDAO, creating new records or flagging existing ones for download, and writes them in
 * one batch. Finally it adds template links through TemplateToAttachmentDAO for ids that are not
 * linked yet. GetAttachType separately maps a file or media type name to a coarse category.
 */
package com.IxbeVex.SimpleForms.model.parser;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.AttachmentDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.TemplateToAttachment;
import com.IxbeVex.SimpleForms.model.db.TemplateToAttachmentDAO;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AttachmentsParseHelper {
    private static final String TAG = "SF_AttachParser";

    /**
     * A null order does nothing. Database errors are logged, not thrown: a failing URL is skipped,
     * while a failure in the batch or linking steps abandons the rest.
     */
    public static void findAttachments(Element xmlOrder, String currentTemplateId){
        if (xmlOrder == null)
            return;

        // Keys are lower-cased URLs, so links that differ only in letter case collapse into one
        // entry, and the last one put keeps its type. For example, a Media link and an Attachment
        // Link with the same URL end up with the Attachment's type.
        HashMap<String, Attachment> oldLinks = new HashMap<String, Attachment>();
        String orderTemplateId = XmlMethods.getChildValue("TemplateId", xmlOrder);
        NodeList xmlFields = xmlOrder.getElementsByTagName("Field");
        for (int j = 0; j < xmlFields.getLength(); j++) {
            Element xmlField = (Element) xmlFields.item(j);

            // Media elements may sit under MediaList or MediaOptionList; both groups are gathered
            // so they are handled alike.
            ArrayList<NodeList> nodeLists = new ArrayList<NodeList>();

            NodeList xmlMediaLists = xmlField.getElementsByTagName("MediaList");
            for (int k = 0; k < xmlMediaLists.getLength(); k++) {
                Element xmlMediaList = (Element) xmlMediaLists.item(k);
                NodeList xmlMedias = xmlMediaList.getElementsByTagName("Media");
                nodeLists.add(xmlMedias);
            }

            xmlMediaLists = xmlField.getElementsByTagName("MediaOptionList");
            for (int k = 0; k < xmlMediaLists.getLength(); k++) {
                Element xmlMediaList = (Element) xmlMediaLists.item(k);
                NodeList xmlMedias = xmlMediaList.getElementsByTagName("Media");
                nodeLists.add(xmlMedias);
            }

            for(NodeList xmlMedias : nodeLists) {
                for (int k = 0; k < xmlMedias.getLength(); k++) {
                    Element xmlMedia = (Element) xmlMedias.item(k);

                    String link, thumbLink, type, name;

                    link = XmlMethods.getChildValue("StorageLink", xmlMedia);
                    thumbLink = XmlMethods.getChildValue("ThumbnailLink", xmlMedia);
                    type = XmlMethods.getChildValue("MediaType", xmlMedia);
                    name = XmlMethods.getChildValue("Name", xmlMedia);

                    // A Media counts only with both a link and a type, and its type is
                    // upper-cased; a thumbnail is only taken alongside such a media, typed
                    // THUMBNAIL.
                    if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(type)) {
                        oldLinks.put(link.toLowerCase(), new Attachment(link, type.toUpperCase()));
                        if (!TextUtils.isEmpty(thumbLink))
                            oldLinks.put(thumbLink.toLowerCase(), new Attachment(thumbLink, "THUMBNAIL"));
                    }
                }
            }
            String htmlLink = XmlMethods.getChildValue("htmlViewURL", xmlField);
            if (!TextUtils.isEmpty(htmlLink)) {
                oldLinks.put(htmlLink.toLowerCase(), new Attachment(htmlLink, "HVW"));

                // MediaURLs are read only for fields that have an htmlViewURL, and only the first
                // MediaURLs element is used.
                Element xmlMultiMedia = (Element) xmlField.getElementsByTagName("MediaURLs").item(0);
                if (xmlMultiMedia != null) {
                    NodeList xmlMultiURLs = xmlMultiMedia.getElementsByTagName("MediaURL");
                    for (int i1 = 0; i1 < xmlMultiURLs.getLength(); i1++) {
                        String url = xmlMultiURLs.item(i1).getTextContent();
                        oldLinks.put(url.toLowerCase(), new Attachment(url, "MEDIA"));
                    }
                }
            }
        }

        // Attachment types are stored as given, not upper-cased like Media types above.
        NodeList xmlAttches = xmlOrder.getElementsByTagName("Attachment");
        for(int j = 0; j < xmlAttches.getLength(); j ++){
            Element xmlAtt = (Element) xmlAttches.item(j);
            String link = XmlMethods.getChildValue("Link", xmlAtt);
            String type = XmlMethods.getChildValue("Type", xmlAtt);
            if (!TextUtils.isEmpty(link)) {
                oldLinks.put(link.toLowerCase(), new Attachment(link, type));
            }
        }

        try{
            // When the order's template id equals the current one, ignoring case, existing
            // attachments are all re-flagged for download.
            boolean needIgnoreLocalAttach = orderTemplateId != null && orderTemplateId.equalsIgnoreCase(currentTemplateId);
            AttachmentDAO dao = DatabaseHelperFactory.GetHelper().getAttachmentDAO();
            TemplateToAttachmentDAO templToAttDAO = DatabaseHelperFactory.GetHelper().getTemplateToAttachmentDAO();
            List<Attachment> attachmentToCreate = new ArrayList<Attachment>();
            List<String> attachmentIds = new ArrayList<String>();
            for(Attachment a: oldLinks.values()){
                try{
                    Attachment newA = dao.getAttachmentByUrl(a.url);
                    if (newA != null){
                        attachmentIds.add(newA.id);
                        // An existing record is queued again when the template matches, or when it
                        // is not already pending and its local file is missing; otherwise it is
                        // only linked and keeps its stored state.
                        if (needIgnoreLocalAttach || !(newA.needLoad || new File(newA.localPath).exists())){
                            newA.needLoad = true;
                            attachmentToCreate.add(newA);
                        }
                        continue;
                    }
                    // New ids are random UUIDs, retried until they clash neither with ids gathered
                    // in this run nor with ids in the database.
                    do{
                        a.id = UUID.randomUUID().toString();
                    } while (attachmentIds.contains(a.id) || dao.idExists(a.id));
                    a.needLoad = true;
                    attachmentToCreate.add(a);
                    attachmentIds.add(a.id);
                }catch(Exception ex){
                    LogManager.logError(TAG, "On attach find. url:"+a.url, ex);
                }

            }
            dao.createOrUpdateBatch(attachmentToCreate);

            // Ids already linked to this template are dropped, so createLinks adds only new links;
            // remove drops one occurrence per existing link.
            List<TemplateToAttachment> oldLinksList = templToAttDAO.getByTemplateId(orderTemplateId);
            for(TemplateToAttachment next: oldLinksList){
                attachmentIds.remove(next.getAttachmentId());
            }
            templToAttDAO.createLinks(orderTemplateId, attachmentIds);
        }catch(Exception ex){
            LogManager.logError(TAG, "On attach write to DB", ex);
        }
    }

    /**
     * Maps a type name, case-insensitively, to a category: image extensions and IMAGE give IMG,
     * while PDF, HVW, MEDIA, VIDEO and AUDIO map to themselves. Anything else, such as DOCX, gives
     * TEXT, and a null argument throws NullPointerException.
     */
    public static String GetAttachType(String attType) {
        String type = attType.toUpperCase();
        String fileType = "TEXT";
        if (type.equals("IMG") || type.equals("JPG") || type.equals("PNG") || type.equals("GIF") ||
                type.equals("TIFF") || type.equals("TIF") || type.equals("JPEG") || type.equals("BMP")) {
            fileType = "IMG";
        } else if (type.equals("PDF")) {
            fileType = "PDF";
        } else if (type.equals("HVW")){
            fileType = "HVW";
        } else if (type.equals("MEDIA")){
            fileType = "MEDIA";
        } else if (type.equals("IMAGE")){
            fileType = "IMG";
        } else if (type.equals("VIDEO")) {
            fileType = "VIDEO";
        } else if (type.equals("AUDIO")){
            fileType = "AUDIO";
        }

        return fileType;
    }
}
