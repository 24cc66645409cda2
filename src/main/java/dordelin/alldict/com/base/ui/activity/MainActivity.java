package dordelin.alldict.com.base.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prodict.ptes.R;

import dordelin.alldict.com.base.util.ads.ConsentManager;
import dordelin.alldict.com.base.util.ads.banner.BannerLauncher;

/**
 * The app's start: asks for ad consent, shows the daily promo banner and opens the translator and
 * the settings.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnTranslator).setOnClickListener(v -> startActivity(new Intent(this, TranslatorActivity.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        new ConsentManager(this, getString(R.string.privacy_policy_url));
        new BannerLauncher(this);
    }
}
