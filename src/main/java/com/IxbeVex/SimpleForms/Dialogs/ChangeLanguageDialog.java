/*
 * Shows a retained, untitled dialog that lists the app's supported locales and stores the one the
 * user picks. Each entry's name and flag are read from that locale's own resources. onCreateView
 * inflates the layout with the app's current theme and then calls initLanguageList. That method
 * builds LanguageModel entries through getLocale on API 17 and later, or through getLocaleLegacy
 * before that, and checks the row for the current language. Pressing Yes saves a changed choice,
 * updates the App instance and sends a local LANGUAGE_CHANGED broadcast, and every click ends by
 * dismissing the dialog.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChangeLanguageDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "SF_SelectLanguage";
    private View rootView;
    /**
     * Language code taken from App when the list is built; if it is empty or null, the active
     * resources' language_code decides which row is checked.
     */
    private String mCurrentLanguage;
    private ListView lstLanguages;

    private ArrayAdapter<LanguageModel> languagesAdapter;

    public ChangeLanguageDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps the fragment across configuration changes; onDestroyView
        // checks getRetainInstance so the dialog is not dismissed when its view is torn down.
        setRetainInstance(true);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().setCanceledOnTouchOutside(false);

        // The inflater is cloned with a theme wrapper so the dialog's views use App's CurrentTheme
        // rather than the activity's theme.
        LayoutInflater extendedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = extendedInflater.inflate(R.layout.dialog_change_language, container, false);

        rootView.findViewById(R.id.btnYes).setOnClickListener(this);
        rootView.findViewById(R.id.btnNo).setOnClickListener(this);

        initLanguageList();

        return rootView;
    }

    /**
     * Requires rootView to be inflated already, because it looks up lstLanguages in it;
     * onCreateView calls it right after inflation.
     */
    public void initLanguageList() {
        //noinspection ConstantConditions
        String[] localeCodes = getResources().getStringArray(R.array.locales);
        mCurrentLanguage = App.getInstance().getCurrentLanguage();

        List<LanguageModel> languages;

        // createConfigurationContext exists from API 17, so newer devices read each locale's
        // strings from a separate context, while older ones switch the fragment's Resources for a
        // moment.
        if (Build.VERSION.SDK_INT >= 17)
            languages = getLocale(localeCodes);
        else
            languages = getLocaleLegacy(localeCodes);

        languagesAdapter = new ArrayAdapter<LanguageModel>(getContext(), R.layout.dialog_change_language_item, android.R.id.text1, languages) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                LanguageModel language = getItem(position);

                ((TextView) view.findViewById(android.R.id.text1)).setText(language.name);
                // getIdentifier returns 0 when no drawable matches language_icon; the row then
                // keeps a placeholder image but makes it INVISIBLE, which still reserves its space
                // in the row.
                if (language.flag_image_id != 0) {
                    ((ImageView) view.findViewById(R.id.imgFlag)).setImageResource(language.flag_image_id);
                    ((ImageView) view.findViewById(R.id.imgFlag)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) view.findViewById(R.id.imgFlag)).setImageResource(R.drawable.flag_ru);
                    ((ImageView) view.findViewById(R.id.imgFlag)).setVisibility(View.INVISIBLE);
                }

                return view;
            }
        };

        lstLanguages = (ListView) rootView.findViewById(R.id.lstLanguages);
        lstLanguages.setAdapter(languagesAdapter);
        // Single choice mode makes the list track one checked row, which onClick reads through
        // getCheckedItemPosition.
        lstLanguages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lstLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // For example, if the current language is empty, the row whose locale_code equals the
        // active language_code string is checked; if no row matches, nothing is checked and Yes
        // only dismisses.
        String selectLocale = !TextUtils.isEmpty(mCurrentLanguage) ? mCurrentLanguage : getString(R.string.language_code);

        for (int i=0;i<languages.size();i++) {
            if (languages.get(i).locale_code.equals(selectLocale)) {
                lstLanguages.setItemChecked(i, true);
                break;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private List<LanguageModel> getLocale(String [] localeCodes) {
        android.content.res.Configuration conf;
        Configuration currentConfig = getResources().getConfiguration();
        Context cntx;

        List<LanguageModel> languages = new ArrayList<>();
        conf = new Configuration(currentConfig);

        for (String code : localeCodes) {
            conf.setLocale(new java.util.Locale(code));
            cntx = getContext().createConfigurationContext(conf);

            String localeCode = cntx.getString(R.string.language_icon);
            //noinspection ConstantConditions
            int resId = cntx.getResources().getIdentifier(localeCode, "drawable", cntx.getPackageName());
            languages.add(new LanguageModel(cntx.getString(R.string.language_name), code, resId));
        }
        return languages;
    }

    @SuppressWarnings("deprecation")
    private List<LanguageModel> getLocaleLegacy(String [] localeCodes) {
        List<LanguageModel> languages = new ArrayList<>();

        Resources standardResources = getResources();

        // This is the live Configuration of the fragment's Resources and it is changed in place,
        // so the saved locale must be restored after the loop; otherwise later strings would come
        // from the last locale in the array.
        android.content.res.Configuration conf = standardResources.getConfiguration();
        Locale savedlocale = conf.locale;

        for (String code : localeCodes) {
            conf.locale = new java.util.Locale(code);
            standardResources.updateConfiguration(conf, null);
            int resId = standardResources.getIdentifier(standardResources.getString(R.string.language_icon), "drawable", getContext().getPackageName());
            languages.add(new LanguageModel(standardResources.getString(R.string.language_name), code, resId));
        }

        // use saved locale
        conf.locale = savedlocale;
        standardResources.updateConfiguration(conf, null);

        return languages;
    }

    @Override
    public void onClick(View v) {
        // Pressing Yes with no checked row, or pressing No, falls through to dismiss without
        // changing anything.
        if (v.getId() == R.id.btnYes && lstLanguages.getCheckedItemPosition() != ListView.INVALID_POSITION) {
            int pos = lstLanguages.getCheckedItemPosition();
            LanguageModel language = (LanguageModel) lstLanguages.getAdapter().getItem(pos);
            String selectLocale = App.getApplicationSettings().getLanguage();

            // The choice is compared with the stored setting, not with mCurrentLanguage, so
            // picking the language that is already saved sends no broadcast.
            if (!language.locale_code.equals(selectLocale)) {
                App.getApplicationSettings().setLanguage(language.locale_code);
                App.getInstance().setCurrentLanguage(language.locale_code);

                Intent intent = new Intent("LANGUAGE_CHANGED");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }

        dismiss();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * flag_image_id is 0 when no drawable named by the locale's language_icon string exists.
     */
    private class LanguageModel {
        public String name;
        public String locale_code;
        public int flag_image_id;

        public LanguageModel(String name, String localeCode, int flagImageId) {
            this.name = name;
            locale_code = localeCode;
            flag_image_id = flagImageId;
        }
    }
}
