/*
 * Tests Trackinfo's refresh. The screen is opened on a stored parcel, Atualizar is pressed, and
 * the test waits for the progress dialog to close. It then checks that the fetched history is
 * shown, that rows for events new since the stored record are drawn in yellow, and that no backup
 * is left.
 */
package com.br.th.andrcorreios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class TrackinfoTest extends AppTest {

    @Test
    public void refreshShowsNewEntriesInYellow() throws Exception {
        store("PQ123456789BR;Livro.trackinfo", LIVRO);
        events("PQ123456789BR", "14/12/2026 18:20 | VALINHOS/SP | Encaminhado | Em trânsito", "13/12/2026 09:41 | CAMPINAS/SP | Postado");
        Intent intent = new Intent(context, Trackinfo.class).putExtra("track", "PQ123456789BR").putExtra("nometrack", "Livro");
        Trackinfo info = Robolectric.buildActivity(Trackinfo.class, intent).setup().get();

        // The refresh runs off the main thread behind a progress dialog, and its closing marks
        // that the result has been shown.
        info.findViewById(R.id.atualizar_info).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        List<TextView> rows = texts(info.findViewById(android.R.id.content));
        assertEquals(Arrays.asList("Atualizar", "14/12/2026 18:20", " VALINHOS/SP    >>>Encaminhado<<<", " Em trânsito ",
                "13/12/2026 09:41", " CAMPINAS/SP    >>>Postado<<<"), strings(info.findViewById(android.R.id.content)).subList(0, 6));
        // rows.get(0) is the Atualizar button, so the checks start at index 1. The new event's
        // date, place and detail are yellow, while the first old row, its date, is blue and the
        // next one black.
        int[] colors = {Color.YELLOW, Color.YELLOW, Color.YELLOW, Color.BLUE, Color.BLACK};
        for (int i = 0; i < colors.length; i++) {
            assertEquals(rows.get(i + 1).getText().toString(), colors[i], rows.get(i + 1).getCurrentTextColor());
        }
        assertFalse(stored("PQ123456789BR;Livro.bkp").exists());
    }
}
