package dordelin.alldict.com.base.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.prodict.ptes.R;

import testing.AppTest;

public class SmokeTest extends AppTest {
    @Test
    public void translates() {
        TranslatorActivity activity = Robolectric.buildActivity(TranslatorActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etInput)).setText("Bom dia");
        activity.findViewById(R.id.btnSearch).performClick();
        TextView out = activity.findViewById(R.id.etOutput);
        waitFor(() -> out.getText().length() > 0);
        assertEquals("Bueno día", out.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCopy).getVisibility());
    }
}
