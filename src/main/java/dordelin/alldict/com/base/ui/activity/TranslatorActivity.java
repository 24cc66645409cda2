/*
 * A two-language translator screen that can also read either side aloud and shows banner and
 * interstitial ads. Text can come from the input field (Enter key or search button), the
 * clipboard, a speech-recognition result or an incoming ACTION_SEND intent. Each of these paths
 * starts a TranslateTask, which picks the source and target language codes from langIndex,
 * translates off the UI thread, then fills the output and reveals the copy, share and speak
 * buttons. langIndex is the direction state shared by the swap, voice, speak and translate code,
 * and swapLanguages flips it through AppSettings. The banner's load triggers the interstitial's
 * load, and adCounter paces how often the interstitial is shown.
 */
package dordelin.alldict.com.base.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.prodict.ptes.R;

import java.util.ArrayList;

import dordelin.alldict.com.base.util.AppSettings;
import dordelin.alldict.com.base.util.ServiceClient;
import dordelin.alldict.com.base.util.api.RequestEncoder;
import dordelin.alldict.com.base.util.api.TranslationClient;

/**
 * Also acts as the single click listener for the paste/clear, copy, share, speak, search and voice
 * buttons that onCreate wires to this.
 */
public class TranslatorActivity extends AppCompatActivity implements View.OnClickListener
{
    EditText inputText;
    TextView outputText;
    ImageButton pasteButton;
    ImageButton voiceSearchButton;
    ImageButton copyButton;
    ImageButton shareButton;
    ImageButton speakInputButton;
    ImageButton speakOutputButton;
    ImageButton searchButton;
    ProgressBar progressBar;
    /**
     * Translation direction, 0 or 1: with 0 the language code 0 is the source and code 1 the
     * target, and with 1 the roles are reversed.
     */
    int langIndex;
    TextView sourceLangView;
    TextView targetLangView;

    ImageButton swapButton;
    InputMethodManager inputMethodManager;

    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Counts translations toward the next interstitial; starting at 6 means the first attempt to
     * show one comes on the 14th translation (6 + 14 = 20).
     */
    int adCounter = 6;

    /**
     * Builds a new interstitial and requests a banner. The interstitial is only requested once the
     * banner reports a load, so no interstitial is fetched if the banner never loads. Each step
     * has its own try block, so a failure in one still lets the later steps run.
     */
    private void loadAds()
    {
        try
        {

            this.interstitialAd = new InterstitialAd(getApplicationContext());
            this.interstitialAd.setAdUnitId(getString(R.string.interstitialId));
            // Closing a shown interstitial replaces it with a freshly loaded one, so a later
            // showInterstitial call has an ad ready.
            this.interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    try
                    {
                        reloadInterstitial();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            this.adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {

                    // The banner becomes visible only after it has content.
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);

                }
            });
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }


        try
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
    /**
     * Drops the current interstitial and makes a new one with the same close-reload listener,
     * loading it immediately instead of waiting on the banner.
     */
    private void reloadInterstitial()
    {
        try
        {
            this.interstitialAd = null;
            this.interstitialAd = new InterstitialAd(getApplicationContext());
            this.interstitialAd.setAdUnitId(getString(R.string.interstitialId));

            this.interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    try
                    {
                        reloadInterstitial();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            this.interstitialAd.loadAd(adRequest);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen; the item is still passed to the superclass.
        if (id == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used before each translation so the result is not hidden behind the soft keyboard.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(),0);
    }
    @Override
    public void onDestroy()
    {
        if(adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }
    /**
     * Flips the direction, retranslates any current input in the new direction, and swaps the two
     * language labels with slide animations.
     */
    private void swapLanguages()
    {
        // The flipped direction is stored, then the settings are reloaded before reading the
        // index, so the new direction is taken from storage rather than the cached field.
        AppSettings.getInstance(getApplicationContext()).setLangIndex(langIndex == 0 ? 1 : 0);
        AppSettings.getInstance(getApplicationContext()).load();
        this.langIndex = AppSettings.getInstance(getApplicationContext()).getLangIndex();

        // TranslateTask reads langIndex, so this must run after the field has been refreshed
        // above, or the old direction would be used.
        String input = inputText.getText().toString();
        if(input.length() > 0)
        {
            new TranslateTask().execute(input);
        }
        // Each label first slides 100 px toward the other's side; the second pair of animations
        // below starts from those offsets and brings them back.
        TranslateAnimation start = new TranslateAnimation(0, 100, 0, 0);
        start.setDuration(150);
        start.setFillAfter(true);
        sourceLangView.startAnimation(start);
        TranslateAnimation start1 = new TranslateAnimation(0, -100, 0, 0);
        start1.setDuration(150);
        start1.setFillAfter(true);
        targetLangView.startAnimation(start1);

        // Only the label texts are exchanged; the label views themselves stay in place.
        String l1 = sourceLangView.getText().toString();
        String l2 = targetLangView.getText().toString();

        sourceLangView.setText(l2);
        targetLangView.setText(l1);

        TranslateAnimation start2 = new TranslateAnimation(100, 0, 0, 0);
        start2.setDuration(150);
        start2.setFillAfter(true);
        sourceLangView.startAnimation(start2);
        TranslateAnimation start3 = new TranslateAnimation(-100, 0, 0, 0);
        start3.setDuration(150);
        start3.setFillAfter(true);
        targetLangView.startAnimation(start3);
    }

    /**
     * Finds the views, wires the swap control, toolbar, listeners and key handling, sets the
     * labels from the stored direction, and finally handles a shared-text launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translator);
        inputText = findViewById(R.id.etInput);
        pasteButton = findViewById(R.id.btnCleanPaste);
        voiceSearchButton = findViewById(R.id.btnVoiceSearch);
        speakInputButton = findViewById(R.id.btnSpeackInput);
        outputText = findViewById(R.id.etOutput);
        copyButton = findViewById(R.id.btnCopy);
        speakOutputButton = findViewById(R.id.btnSpeackOutput);
        shareButton = findViewById(R.id.btnShare);
        searchButton = findViewById(R.id.btnSearch);
        progressBar = findViewById(R.id.progressBar1);

        sourceLangView = findViewById(R.id.tvlang1);
        targetLangView = findViewById(R.id.tvlang2);

        swapButton = findViewById(R.id.btnSwap);
        // The swap button and the whole switcher row run the same rotate-and-swap action.
        swapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
                swapButton.startAnimation(rotation);
                swapLanguages();
            }
        });
        LinearLayout llSwitcher = findViewById(R.id.llSwitcher);
        llSwitcher.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
                swapButton.startAnimation(rotation);
                swapLanguages();
            }
        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_error_outline_white_36dp);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        }
        // With stored index 0 the left label shows language 0 and the right shows language 1;
        // index 1 reverses them.
        langIndex = AppSettings.getInstance(this).getLangIndex();
        if(langIndex == 0)
        {
            sourceLangView.setText(AppSettings.getLangName(this, 0));
            targetLangView.setText(AppSettings.getLangName(this, 1));
        }
        else
        {
            sourceLangView.setText(AppSettings.getLangName(this, 1));
            targetLangView.setText(AppSettings.getLangName(this, 0));
        }
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Result actions stay hidden until a translation returns a non-empty result.
        copyButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        speakInputButton.setVisibility(View.GONE);
        speakOutputButton.setVisibility(View.GONE);

        copyButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        voiceSearchButton.setOnClickListener(this);
        speakInputButton.setOnClickListener(this);
        speakOutputButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        adView = this.findViewById(R.id.adView);
        // Keeps the dual-purpose paste button in step with the input: empty input shows the paste
        // icon and hides search, while non-empty input shows the other icon, which onClick treats
        // as clear.
        inputText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String newText = inputText.getText().toString();
                if(newText.length() == 0)
                {
                    pasteButton.setImageResource(R.drawable.ic_paste);
                    searchButton.setVisibility(View.GONE);
                }
                else
                {
                    pasteButton.setImageResource(R.drawable.ic_highligh);
                    searchButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // Only the key-down of Enter is consumed, and it is consumed even for empty input, so
        // Enter never starts a translation of empty text; other keys return false and are handled
        // normally.
        inputText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {

                    String input = inputText.getText().toString();
                    if(input.length() == 0)
                    {
                        return true;
                    }
                    new TranslateTask().execute(input);
                    return true;
                }
                return false;
            }
        });
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only plain-text shares are taken as input; other actions or types just open the empty
        // translator.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if ("text/plain".equals(type))
            {
                handleSharedText(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one used in startVoiceSearch; only the first recognition
        // result is used.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null)
        {

            ArrayList<String> text = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);

            String input = text.get(0);
            if(input.length() > 0)
            {
                inputText.setText(input);
                new TranslateTask().execute(input);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The array order must match onSaveInstanceState: speak-input, search, copy, speak-output,
        // share.
        int[] data = savedInstanceState.getIntArray("values");
        if(data != null && data.length > 0)
        {
            speakInputButton.setVisibility(data[0]);
            searchButton.setVisibility(data[1]);
            copyButton.setVisibility(data[2]);
            speakOutputButton.setVisibility(data[3]);
            shareButton.setVisibility(data[4]);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the button visibilities so a recreated screen shows the same actions as before.
        int[] values = {speakInputButton.getVisibility(), searchButton.getVisibility(), copyButton.getVisibility(),speakOutputButton.getVisibility(), shareButton.getVisibility()};
        outState.putIntArray("values", values);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if(adView != null)
        {
            adView.resume();
        }
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Ads are only set up when AppSettings allows interstitials; each onStart then rebuilds
        // the interstitial and re-requests the banner.
        if(AppSettings.shouldShowInterstitial())
        {
            loadAds();
        }
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Releases the shared ServiceClient whenever the screen stops.
        ServiceClient.getInstance(this).release();
    }
    @Override
    public void onClick(View view)
    {

        switch (view.getId())
        {
            // Pastes and translates when the input is empty, otherwise clears both texts, hides
            // the result actions and reopens the keyboard on the input.
            case R.id.btnCleanPaste:
                // The client is released on every press of this button, whether it pastes or
                // clears.
                ServiceClient.getInstance(this).release();
                String text = inputText.getText().toString();
                if(text.length() == 0)
                {
                    String clipboardText = AppSettings.getInstance(this).getClipboardText();
                    // An empty clipboard text leaves the screen unchanged.
                    if(clipboardText.length() > 0)
                    {
                        inputText.setText(clipboardText);
                        new TranslateTask().execute(clipboardText);
                    }
                }
                else
                {
                    shareButton.setVisibility(View.GONE);
                    copyButton.setVisibility(View.GONE);
                    speakInputButton.setVisibility(View.GONE);
                    speakOutputButton.setVisibility(View.GONE);
                    inputText.setText("");
                    outputText.setText("");
                    inputText.requestFocus();
                    if(inputMethodManager != null)
                    {
                        inputMethodManager.showSoftInput(inputText, 0);
                    }
                }
                break;

            case R.id.btnCopy:
                AppSettings.getInstance(this).copyToClipboard(outputText.getText().toString());
                break;
            // Shares only a non-empty translation, through a system chooser with an empty title.
            case R.id.btnShare:
                String outputString = outputText.getText().toString();
                if(outputString.length() > 0)
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, outputString);
                    startActivity(Intent.createChooser(sendIntent,""));
                }
                break;

            case R.id.btnSpeackInput:
                speak(0);
                break;
            case R.id.btnSpeackOutput:
                speak(1);
                break;

            case R.id.btnSearch:
                String input = inputText.getText().toString();
                if(input.length() > 0)
                {
                    new TranslateTask().execute(input);
                }
                break;

            case R.id.btnVoiceSearch:
                startVoiceSearch();
                break;
        }
    }

    /**
     * Asks the speech recognizer for the current source language: the code for langIndex is the
     * source code in both directions. If no recognizer activity exists, a toast is shown instead.
     */
    public void startVoiceSearch()
    {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppSettings.getLangCode(this.langIndex));
        try
        {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e)
        {
            showToast(getString(R.string.install_google_search));
        }
    }
    /**
     * Fills the input with the shared text and translates it; a send intent without EXTRA_TEXT is
     * ignored.
     */
    private void handleSharedText(Intent intent)
    {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null)
        {
            inputText.setText(sharedText);
            new TranslateTask().execute(sharedText);
        }
    }
    public void showToast(String msg)
    {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * Shows the interstitial only when one is loaded; otherwise nothing happens.
     */
    public void showInterstitial()
    {
        try
        {
            if (this.interstitialAd != null && this.interstitialAd.isLoaded())
            {
                this.interstitialAd.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Speaks the input (i == 0) or the output (any other value) in its matching language. Only the
     * first 10 lines are sent. The encoding and sending run on a new thread, off the UI thread.
     */
    private void speak(int i)
    {
        try
        {
            String text = "";
            int langId = 0;
            if (i == 0)
            {
                text = inputText.getText().toString();
                // The input side is spoken in the source language: stored index 1 gives code 1 and
                // anything else gives code 0.
                langId = AppSettings.getInstance(getApplicationContext()).getLangIndex() == 1 ? 1 : 0;
            } else
            {
                text = outputText.getText().toString();
                // The output side uses the opposite code, so with stored index 0 it is spoken with
                // code 1.
                langId = AppSettings.getInstance(getApplicationContext()).getLangIndex() == 1 ? 0 : 1;

            }
            String[] lines = text.split("\n");

            int count = lines.length;
            if (count > 10)
            {
                count = 10;
            }
            text = "";
            // Each kept line is prefixed with a newline, so "a\nb" becomes "\na\nb"; with 12 lines
            // only the first 10 are joined.
            for (int n = 0; n < count; n++)
            {
                text = text + "\n" + lines[n];
            }
            final int finalLangId = langId;
            final String finalText = text;

            new Thread()
            {
                @Override
                public void run()
                {
                    String langLocale = AppSettings.getLangCode(finalLangId);
                    byte[] data = RequestEncoder.encode(langLocale, finalText);
                    ServiceClient.getInstance(TranslatorActivity.this).send(data);
                }
            }.start();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Runs one translation: the UI is reset in onPreExecute, the network call is made in
     * doInBackground, and results are shown in onPostExecute.
     */
    private class TranslateTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                String sourceLang = "";
                String targetLang = "";

                // langIndex is read when the background work runs, so a swap made before then
                // changes the direction of this request.
                if(langIndex == 0)
                {
                    sourceLang = AppSettings.getLangCode(0);
                    targetLang = AppSettings.getLangCode(1);

                }
                else
                {
                    sourceLang = AppSettings.getLangCode(1);
                    targetLang = AppSettings.getLangCode(0);

                }
                return TranslationClient.translate(params[0], sourceLang, targetLang);
            }
            catch (Exception e)
            {
                // Any failure becomes an empty result, which onPostExecute treats as no
                // translation, leaving the output blank and the action buttons hidden.
                return "";
            }
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            hideKeyboard();
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            speakInputButton.setVisibility(View.GONE);
            speakOutputButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            outputText.setText("");
            progressBar.setVisibility(View.VISIBLE);
            // The counter is reset after reaching 20 even when no interstitial was loaded and none
            // was shown, so the next attempt comes 20 translations later.
            adCounter++;
            if(adCounter >= 20)
            {
                showInterstitial();
                adCounter = 0;
            }
        }
        @Override
        protected void onPostExecute(String results)
        {
            super.onPostExecute(results);
            progressBar.setVisibility(View.GONE);
            // An empty result only hides the progress bar; the output cleared in onPreExecute
            // stays empty.
            if(results.length() > 0)
            {
                outputText.setText(results);
                shareButton.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
                // The input-side speak button depends on whether language langIndex is enabled.
                if(AppSettings.isLanguageEnabled(langIndex))
                {
                    speakInputButton.setVisibility(View.VISIBLE);
                }
                // The target language decides the output-side speak button.
                int targetLangId = AppSettings.toDbLangId(langIndex);
                if(AppSettings.isLanguageEnabled(targetLangId))
                {
                    speakOutputButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
