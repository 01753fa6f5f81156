/*
 * Converts HTML to styled text, then reshapes foreground color spans so nested colors do not
 * overlap. fromHtml prefixes the markup with an empty "wrapped" tag, the hook ExtHtmlTagHandler
 * uses to take over parsing, and it logs failures rather than throwing them. intersectColorSpan
 * pulls every color span out, lets AddToMap split outer ranges around inner ones, then sets the
 * pieces back.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class HtmlUtils {
	public static Spanned fromHtml(String text, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		Spanned result = null;
		try {
			result = Html.fromHtml("<wrapped />" + text, imageGetter, tagHandler);
		} catch (Throwable throwable) {
            LogManager.e("SF_HtmlUtils", "html to spanned convert error", throwable);
		}
		try
		{
			// If conversion failed, result is null; the cast passes, this step throws and is
			// logged, and null is returned.
			intersectColorSpan((Editable) result);
		}
		catch (Exception ex)
		{
            LogManager.logError("SF_HtmlUtils", "At color intersection: ", ex);
		}
		return result;
	}

	public static void intersectColorSpan(Editable editable)
	{
		ArrayList<place> places = new ArrayList<>();
		int num = editable.length();
		// Example: red over 0-10 with blue over 3-5 ends as red 0-3, blue 3-5 and red 5-10,
		// whichever comes first. Ranges that overlap without containment stay as they are, and
		// every span is set back as SPAN_EXCLUSIVE_EXCLUSIVE.
		ForegroundColorSpan[] spans = editable.getSpans(0, num, ForegroundColorSpan.class);
		for(ForegroundColorSpan span: spans)
		{
			int x = editable.getSpanStart(span);
			int y = editable.getSpanEnd(span);
			AddToMap(new place(x, y, span), places);
			editable.removeSpan(span);
		}
		for(place p: places)
		{
			int col = p.span.getForegroundColor();
			editable.setSpan(new ForegroundColorSpan(col), p.x, p.y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static void AddToMap(place segment, ArrayList<place> segments)
	{
		int i = 0;
		while(i < segments.size())
		{
			place p = segments.get(i);
			// Equal ranges count as containment here, so the later span fully replaces the earlier
			// one, since intersect yields no pieces.
			if(p.isContain(segment))
			{
				List<place> list = p.intersect(segment);
				segments.remove(p);
				segments.addAll(list);
				break;
			}
			else if(segment.isContain(p))
			{
				List<place> list = segment.intersect(p);
				for(place pl: list)
				{
					AddToMap(pl, segments);
				}
				segment = null;
				break;
			}
			i++;
		}
		if(segment != null)
		{
			segments.add(segment);
		}
	}

	private static class place
	{
		public int x;
		public int y;
		ForegroundColorSpan span;


		public place(int begin, int end, ForegroundColorSpan span)
		{
			x = begin;
			y = end;
			this.span = span;
		}

		public boolean isContain(place p)
		{
			return this.x <= p.x && this.y >= p.y;
		}

		public List<place> intersect(place p)
		{
			List<place> ret = new ArrayList<>();
			// Pieces are made only for strictly positive lengths, so no empty range is produced.
			if(this.x < p.x)
				ret.add(new place(this.x, p.x, this.span));
			if(this.y > p.y)
				ret.add(new place(p.y, this.y, this.span));
			return ret;
		}
	}
}
