/*
 * Extends Html.fromHtml with strikethrough and aligned paragraphs by taking over the SAX stream.
 * When fromHtml reports the opening of a "wrapped" tag, the handler installs itself as the
 * XMLReader's ContentHandler and keeps the previous one, so every later SAX event passes through
 * here. startElement and endElement handle strike and p-with-align tags themselves and forward all
 * others, and tagStatus records which path each open element took. Opening tags leave a
 * zero-length mark span at the current end of the text. Closing tags stretch the newest open mark
 * to the new end.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.StrikethroughSpan;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ExtHtmlTagHandler implements Html.TagHandler, ContentHandler {
    private ContentHandler wrapped;
    /**
     * One entry per element opened since the takeover, true when this class handled it. endElement
     * pops it so each end tag goes to the same handler as its start.
     */
    private ArrayDeque<Boolean> tagStatus = new ArrayDeque<>();
    private Editable text;

    public static ExtHtmlTagHandler getInsctance() {
        return new ExtHtmlTagHandler();
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The false pushed here pairs with the wrapped element's own end event. That event reaches
        // endElement after the swap and is forwarded to the original handler.
        if (tag.equalsIgnoreCase("wrapped")) {
            if (opening) {
                text = output;
                wrapped = xmlReader.getContentHandler();
                xmlReader.setContentHandler(this);
                tagStatus.addLast(false);
            }
        }
        if (tag.equalsIgnoreCase("strike")) {
            processStrike(opening, output);
        }
    }

    private boolean handleTag(boolean opening, final String tag, Editable output, Attributes atts) {
        if (tag.equalsIgnoreCase("strike")) {
            processStrike(opening, output);
            return true;
        } else if (tag.equalsIgnoreCase("p")) {
            // A closing p always counts as handled here, but endElement calls back only for a p
            // whose opening was handled, that is one carrying align. An unaligned p stays with the
            // default handler in both directions.
            if (!opening || (atts.getLength() > 0 && atts.getValue("align") != null)) {
                processParagraph(opening, output, atts);
                return true;
            }
        }
        return false;
    }

    private void processParagraph(boolean opening, Editable output, Attributes atts) {
        // A newline goes in at both the start and the end, so the aligned text sits on its own
        // line.
        output.append('\n');
        int len = output.length();
        if (opening) {
            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            String style = atts.getValue("align");
            // Any align value other than center or right keeps ALIGN_NORMAL. The attribute is
            // non-null here because opening paragraphs reach this only when it was present.
            switch (style.toLowerCase()) {
                case "center":
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case "right":
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            output.setSpan(new AlignmentSpan.Standard(alignment), len, len, Spanned.SPAN_MARK_MARK);
        } else {
            AlignmentSpan.Standard last = (AlignmentSpan.Standard) getLast(output, AlignmentSpan.Standard.class);
            int where = output.getSpanStart(last);
            output.removeSpan(last);
            // The span is set again only when a marker was found (start 0 or more) and the range
            // is not empty, so an empty paragraph leaves no alignment span.
            if (where >= 0 && where != len)
                output.setSpan(last, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void processStrike(boolean opening, Editable output) {
        int len = output.length();
        if (opening) {
            output.setSpan(new StrikethroughSpan(), len, len, Spanned.SPAN_MARK_MARK);
        } else {
            Object obj = getLast(output, StrikethroughSpan.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            // An empty strike range leaves no span, though the marker itself is still removed.
            if (where != len) {
                output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private Object getLast(Editable text, Class kind) {
        /*
          * This knows that the last returned object from getSpans()
          * will be the most recently added.
          */
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        } else {
            // Walks from the end looking for a span still flagged SPAN_MARK_MARK, an opening not
            // yet closed. Finished spans were reset to SPAN_EXCLUSIVE_EXCLUSIVE and are skipped,
            // so nested tags close innermost first.
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
            return null;
        }
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        // Writes into the Editable captured at the wrapped tag. Handled elements are not passed
        // on, so the default handler never sees them.
        boolean handled = handleTag(true, localName, text, atts);
        tagStatus.addLast(handled);
        if (!handled)
            wrapped.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if (!tagStatus.removeLast())
            wrapped.endElement(uri, localName, qName);
        else
            handleTag(false, localName, text, (Attributes) null);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // The remaining callbacks forward unchanged, so text, whitespace and document events reach
        // the default handler as before.
        wrapped.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        wrapped.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        wrapped.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        wrapped.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        wrapped.endPrefixMapping(prefix);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        wrapped.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        wrapped.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        wrapped.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        wrapped.skippedEntity(name);
    }
}
