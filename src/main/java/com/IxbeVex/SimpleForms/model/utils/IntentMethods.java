/*
 * Helpers for links in text views. They test whether any installed activity can handle an intent,
 * and then either make links clickable or show a "not found" toast on tap. A few factory methods
 * build view intents for mail, store and web links. alertURLSpan is a link span whose tap shows
 * that toast instead of opening the URL.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class IntentMethods {
    public static boolean IntentActivitiesExist(Intent intent, Context context) {
        PackageManager packageManager = context.getPackageManager();
        // An empty result list means no installed activity can open the intent.
        int size = packageManager.queryIntentActivities(intent, 0).size();
        return size > 0;
    }

    public static Intent createDummyEmailIntent() {
        // A mailto URI built from parts, plus a subject extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("mailto", "test@test.test", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
        return intent;
    }

    public static Intent createDummyMarketIntent() {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.IxbeVex.SimpleForms"));
    }

    public static Intent createDummyWebIntent() {
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.co.uk"));
    }

    public static void setMovementMethod(TextView tv, Intent intent) {
        boolean intentActivitiesExist = IntentActivitiesExist(intent, tv.getContext());
        setMovementMethod(tv, intentActivitiesExist);
    }

    public static void setMovementMethod(TextView tv, boolean intentActivitiesExist) {
        if (intentActivitiesExist) {
            // LinkMovementMethod routes taps on URL spans to their onClick handlers; without it,
            // links in a TextView do not respond.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Here the whole view, not just its links, reacts to a click by showing the not-found
            // message.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(view.getContext(), App.getResourceString(R.string.intent_activity_not_found), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private static void replaceUrlSpans(Editable currentText) {
        // Обрабатываем спаны для <a>
        int objLen = currentText.length();
        URLSpan[] spans = currentText.getSpans(0, objLen, URLSpan.class);
        URLSpan span;
        for (URLSpan span1 : spans) {
            span = span1;
            // Range and flags are read before removal, because a removed span no longer reports
            // them. The new span takes the same URL, range and flags.
            int start = currentText.getSpanStart(span), end = currentText.getSpanEnd(span), flags = currentText.getSpanFlags(span);
            currentText.removeSpan(span);
            currentText.setSpan(new alertURLSpan(span.getURL()), start, end, flags);
        }
    }

    public static class alertURLSpan extends URLSpan {
        public alertURLSpan(String url) {
            super(url);
        }

        public alertURLSpan(Parcel src) {
            super(src);
        }

        @Override
        public void onClick(View widget) {
            // Replaces URLSpan's default action of opening the URL.
            Toast.makeText(widget.getContext(), App.getResourceString(R.string.intent_activity_not_found), Toast.LENGTH_LONG).show();
        }
    }
}
