/*
 * Rejects edits to a text field unless the resulting text is a partial decimal number with limited
 * digits before and after the separator.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

    Pattern mPattern;

    public DecimalDigitsInputFilter( int digitsBeforeZero, int digitsAfterZero) {
		// Accepts an optional sign, up to digitsBeforeZero digits, then optionally a comma or dot
		// with up to digitsAfterZero digits. The empty and lone-separator alternatives keep "" and
		// "." typable. With (3, 2), "-12,5" passes and "1234" fails.
		mPattern = Pattern.compile("[+-]?[0-9]{0,"+(digitsBeforeZero)+"}+((["+","+"\\.][0-9]{0,"+(digitsAfterZero)+"})?)||(["+","+"\\.])?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence res1 = dest.subSequence(0, dstart);
        CharSequence res2 = source.subSequence(start, end);
        CharSequence res3 = dest.subSequence(dend, dest.length());
        CharSequence result = TextUtils.concat(res1, res2, res3);
        Matcher matcher = mPattern.matcher(result);
        // Если результат не соответствует шаблону - вернуть пустую строку
        if (!matcher.matches()){
            return "";
        } else {
            return null;
        }
    }
}
