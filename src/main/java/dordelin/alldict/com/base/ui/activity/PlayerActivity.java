package dordelin.alldict.com.base.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The word player's screen. Only its class name is used here: the language filter of the player
 * is stored under it.
 */
public class PlayerActivity extends AppCompatActivity {
}
