/*
 * Tests for the main Track screen. They cover listing stored parcels and restoring backups,
 * looking up and adding codes, and opening a parcel's history. They also cover the long-press menu
 * for rename, delete and show, the update-interval menu, and getTrackInfo's reading of the page.
 * Helpers type into the code field, press buttons, answer the latest AlertDialog and run the main
 * looper after each step so the screen settles before asserting.
 */
package com.br.th.andrcorreios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TrackTest extends AppTest {

    /**
     * Only parcel buttons carry a tag, so the tag picks them out from the screen's other text
     * views.
     */
    static List<Button> parcels(Track track) {
        List<Button> found = new ArrayList<>();
        for (TextView view : texts(track.getWindow().getDecorView())) {
            if (view.getTag() != null) {
                found.add((Button) view);
            }
        }
        return found;
    }

    static List<String> parcelTexts(Track track) {
        List<String> found = new ArrayList<>();
        for (Button parcel : parcels(track)) {
            found.add(parcel.getText().toString());
        }
        // Sorted because the screen lists parcels in file order, which the test does not control.
        Collections.sort(found);
        return found;
    }

    static void type(Track track, String code, int button) {
        ((EditText) track.findViewById(R.id.entrada_track)).setText(code);
        track.findViewById(button).performClick();
        idle();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static void answerName(String name) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void listsStoredParcelsAndRestoresBackups() throws Exception {
        store("PQ123456789BR;Livro$b$Caderno.trackinfo", LIVRO);
        store("RB987654321CN;Fone.trackinfo", " Pacote não disponivel ");
        // A .bkp file left from an interrupted update is turned back into a .trackinfo file when
        // the screen opens, and then listed like any other parcel.
        store("SS111111111BR;Caneta.bkp", LIVRO);

        Track track = Robolectric.setupActivity(Track.class);

        // Each button shows the name, place and status on three lines. "$b$" in a stored name is
        // shown as "/". A not-available record has an empty place line, then its text without the
        // padding spaces.
        assertEquals(Arrays.asList("Caneta\nCAMPINAS/SP\nPostado", "Fone\n\nPacote não disponivel",
                "Livro/Caderno\nCAMPINAS/SP\nPostado"), parcelTexts(track));
        assertFalse(stored("SS111111111BR;Caneta.bkp").exists());
        assertEquals(LIVRO, read("SS111111111BR;Caneta.trackinfo"));
    }

    @Test
    public void looksACodeUp() throws Exception {
        events("PQ123456789BR", "14/12/2026 18:20 | VALINHOS/SP | Encaminhado | Em trânsito para JUNDIAI/SP");
        Track track = Robolectric.setupActivity(Track.class);

        // Eleven characters where the code needs thirteen: the toast is the only response, and no
        // dialog opens.
        type(track, "PQ12345678BR", R.id.procurar_track);
        assertEquals("!!Numero de Rastreio Incorreto!!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(track, "PQ123456789BR", R.id.procurar_track);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("#PQ123456789BR#", shadowOf(dialog).getTitle());
        // The rows of the dialog are: the date; the place padded, then the status between >>> and
        // <<<; the detail line with its spaces; and a trailing " ".
        assertEquals(Arrays.asList("14/12/2026 18:20", " VALINHOS/SP    >>>Encaminhado<<<", " Em trânsito para JUNDIAI/SP ", " "),
                strings(dialog.findViewById(android.R.id.content)));
    }

    @Test
    public void addsAParcelOnce() throws Exception {
        events("PQ123456789BR", "13/12/2026 09:41 | CAMPINAS/SP | Postado");
        Track track = Robolectric.setupActivity(Track.class);

        // A lowercase code is accepted and stored in upper case. The "/" in the name is stored as
        // "$b$", since a slash cannot appear in a file name.
        type(track, "pq123456789br", R.id.add_track);
        answerName("Livro/Caderno");
        assertEquals(LIVRO, read("PQ123456789BR;Livro$b$Caderno.trackinfo"));
        assertEquals(Arrays.asList("Livro/Caderno\nCAMPINAS/SP\nPostado"), parcelTexts(track));

        // The same code again, in any case, is refused before the name dialog opens, so only one
        // button remains.
        type(track, "PQ123456789BR", R.id.add_track);
        assertEquals("Número de Pacote já cadastrado", ShadowToast.getTextOfLatestToast());
        assertEquals(1, parcels(track).size());
    }

    @Test
    public void opensAParcelsHistory() throws Exception {
        store("PQ123456789BR;Livro$b$Caderno.trackinfo", LIVRO);
        Track track = Robolectric.setupActivity(Track.class);

        parcels(track).get(0).performClick();
        Intent intent = shadowOf(track).getNextStartedActivity();
        assertEquals(Trackinfo.class.getName(), intent.getComponent().getClassName());
        assertEquals("PQ123456789BR", intent.getStringExtra("track"));
        // The name is passed as stored, with "$b$" still in it.
        assertEquals("Livro$b$Caderno", intent.getStringExtra("nometrack"));

        Trackinfo info = Robolectric.buildActivity(Trackinfo.class, intent).setup().get();
        // Trackinfo reads the stored file: its Atualizar button comes first, then the same rows as
        // the lookup dialog.
        assertEquals(Arrays.asList("Atualizar", "13/12/2026 09:41", " CAMPINAS/SP    >>>Postado<<<", " "),
                strings(info.findViewById(android.R.id.content)));
    }

    /** Holds a finger on the button past the long-press time, then lifts it. */
    static void press(Button parcel) {
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state. One
        // second on the looper clock is longer than the long-press timeout.
        parcel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        parcel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    Track longPress() throws Exception {
        store("PQ123456789BR;Livro.trackinfo", LIVRO);
        Track track = Robolectric.setupActivity(Track.class);
        press(parcels(track).get(0));
        return track;
    }

    @Test
    public void renamesAParcel() throws Exception {
        Track track = longPress();
        // In the long-press dialog the negative button renames, the neutral one deletes and the
        // positive one shows the code.
        answer(AlertDialog.BUTTON_NEGATIVE);
        answerName("Livro/Novo");

        assertFalse(stored("PQ123456789BR;Livro.trackinfo").exists());
        assertEquals(LIVRO, read("PQ123456789BR;Livro$b$Novo.trackinfo"));
        assertEquals(Arrays.asList("Livro/Novo\nCAMPINAS/SP\nPostado"), parcelTexts(track));

        // Renaming to the same name must leave the file in place under that name.
        press(parcels(track).get(0));
        answer(AlertDialog.BUTTON_NEGATIVE);
        answerName("Livro/Novo");
        assertEquals(LIVRO, read("PQ123456789BR;Livro$b$Novo.trackinfo"));
    }

    @Test
    public void deletesAParcel() throws Exception {
        Track track = longPress();
        answer(AlertDialog.BUTTON_NEUTRAL);

        assertFalse(stored("PQ123456789BR;Livro.trackinfo").exists());
        assertTrue(parcels(track).isEmpty());
    }

    @Test
    public void showsTheTrackingNumber() throws Exception {
        Track track = longPress();
        // The long press must not also count as a click, which would start Trackinfo.
        assertNull(shadowOf(track).getNextStartedActivity());
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("#PQ123456789BR#", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    static void choose(Track track, int item) {
        // This opens the options menu's prefs item, which shows the interval list, then picks an
        // entry from it.
        track.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.prefs, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void choosesTheUpdateInterval() {
        Track track = Robolectric.setupActivity(Track.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int[] items = {0, 2, 7};
        // Items 0, 2 and 7 map to 1,800,000, 7,200,000 and 172,800,000 ms. All of them fit in an
        // int, the type "tempoAtt" is stored as.
        int[] millis = {30 * 60 * 1000, 2 * 60 * 60 * 1000, 2 * 24 * 60 * 60 * 1000};
        for (int i = 0; i < items.length; i++) {
            choose(track, items[i]);
            assertEquals(millis[i], prefs.getInt("tempoAtt", 0));
            // The default 6 differs from every chosen item, so the assert fails if the choice was
            // not saved.
            assertEquals(items[i], prefs.getInt("itemEscolhidoTempo", 6));
            assertEquals(servicoAtualizacao.class.getName(), shadowOf(track).getNextStartedService().getComponent().getClassName());
        }
        // The chosen entry gets " (X)" in place of its label's padding. The others keep their
        // plain labels.
        assertEquals("2 Dia (X)", track.itemsTempo[7]);
        assertEquals(Arrays.asList("30 Min ", "1 Hora", "2 Horas ", "1 Dia "),
                Arrays.asList(track.itemsTempo[0], track.itemsTempo[1], track.itemsTempo[2], track.itemsTempo[6]));

        AlarmManager am = context.getSystemService(AlarmManager.class);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                PendingIntent.getBroadcast(context, 0, new Intent(context, TimeAlarm.class), PendingIntent.FLAG_ONE_SHOT));
        // Item 9 turns updates off and cancels the pending TimeAlarm alarm set just above.
        choose(track, 9);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals("Desativado (X)", track.itemsTempo[9]);
    }

    @Test
    public void validarTrackTakesTwoLettersNineDigitsTwoLetters() {
        Track track = Robolectric.setupActivity(Track.class);
        assertTrue(track.validarTrack("pq123456789br"));
        // A trailing space is refused, so the whole string must match two letters, nine digits and
        // two letters.
        assertFalse(track.validarTrack("PQ123456789BR "));
    }

    @Test
    public void getTrackInfoReadsEventsWithAndWithoutDetail() throws Exception {
        events("PQ123456789BR", "14/12/2026 18:20 | VALINHOS/SP | Encaminhado | Em trânsito", "13/12/2026 09:41 | CAMPINAS/SP | Postado");
        Track track = Robolectric.setupActivity(Track.class);

        // Each event becomes one marked line. A detail row adds its own line between spaces, and
        // older events follow in page order.
        assertEquals(" |data|14/12/2026 18:20|data||lugar|VALINHOS/SP|lugar||status|Encaminhado|status| \n Em trânsito \n" + LIVRO,
                track.getTrackInfo("PQ123456789BR", "", 0, context));
        // A code with no events file yields a page with no event rows, which gives the
        // not-available text.
        assertEquals(" Pacote não disponivel ", track.getTrackInfo("XX123456789BR", "", 0, context));
        pageAnswers("<tr><td rowspan=2>14/12/2026 18:20</td></tr>");
        // A row without the expected cells gives the same not-available text as an empty page.
        assertEquals(" Pacote não disponivel ", track.getTrackInfo("PQ123456789BR", "", 0, context));
    }
}
