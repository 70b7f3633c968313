/*
 * Tests for the background update service. Each test stores a parcel file and the events that the
 * page will return, sets the update interval, and runs servicoAtualizacao through Robolectric. It
 * then checks the rewritten file, the leftover .bkp file, notification 1 and the alarm scheduled
 * for the next run. TimeAlarm is checked as the broadcast that starts the service again.
 */
package com.br.th.andrcorreios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.InetAddress;
import java.net.ServerSocket;

public class ServicoAtualizacaoTest extends AppTest {

    /**
     * Stored file name: the tracking code, a semicolon, the parcel's name, then ".trackinfo".
     */
    static final String PQ = "PQ123456789BR;Livro.trackinfo";

    void runService(int tempoAtt) throws Exception {
        // The service reads the interval in milliseconds from "tempoAtt". commit writes it at
        // once, before the service is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tempoAtt", tempoAtt).commit();
        servicoAtualizacao service = Robolectric.buildService(servicoAtualizacao.class).create().startCommand(0, 1).get();
        // With an interval of 0 no update is expected, so there is nothing to wait for. Otherwise
        // the end of the worker shows up as the service stopping itself.
        if (tempoAtt != 0) {
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    Notification notification() {
        // The service posts under id 1, so a later notification replaces an earlier one.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
    }

    ScheduledAlarm alarm() {
        // This is null when no alarm is pending.
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void updatesAChangedParcelAndNotifies() throws Exception {
        store(PQ, LIVRO);
        events("PQ123456789BR", "14/12/2026 18:20 | VALINHOS/SP | Encaminhado", "13/12/2026 09:41 | CAMPINAS/SP | Postado");
        long before = System.currentTimeMillis();
        runService(30 * 60 * 1000);

        // The newer event is put in front of the old record, which is kept as it was. The .bkp
        // file made during the update is gone once it succeeds.
        assertEquals(" |data|14/12/2026 18:20|data||lugar|VALINHOS/SP|lugar||status|Encaminhado|status| \n" + LIVRO, read(PQ));
        assertFalse(stored("PQ123456789BR;Livro.bkp").exists());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Trackinfo.class.getName(), open.getComponent().getClassName());
        assertEquals("PQ123456789BR", open.getStringExtra("track"));
        assertEquals("Livro", open.getStringExtra("nometrack"));
        // The next run is a TimeAlarm broadcast, due no sooner than 30 × 60 × 1000 = 1,800,000 ms
        // after the service started.
        assertEquals(TimeAlarm.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm().getTriggerAtMs() >= before + 30 * 60 * 1000);

        // A parcel stored with only the not-available text also counts as changed once events
        // appear. Its notification replaces the first one under id 1, so the track extra tells
        // them apart.
        store("RB987654321CN;Fone.trackinfo", " Pacote não disponivel ");
        events("RB987654321CN", "14/12/2026 10:02 | SHENZHEN | Postado");
        runService(30 * 60 * 1000);
        assertEquals("RB987654321CN", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("track"));
    }

    @Test
    public void unchangedPageDoesNotNotify() throws Exception {
        store(PQ, LIVRO);
        events("PQ123456789BR", "13/12/2026 09:41 | CAMPINAS/SP | Postado");
        // The page returns the same single event as the stored record, so nothing is posted and
        // the file stays byte for byte the same.
        runService(60 * 60 * 1000);

        assertNull(notification());
        assertEquals(LIVRO, read(PQ));
    }

    @Test
    public void nothingRunsWhenUpdatesAreOff() throws Exception {
        store(PQ, LIVRO);
        events("PQ123456789BR", "14/12/2026 18:20 | VALINHOS/SP | Encaminhado");
        runService(0);

        assertNull(alarm());
        assertEquals(LIVRO, read(PQ));
    }

    @Test
    public void failedFetchRestoresTheBackup() throws Exception {
        store(PQ, LIVRO);
        // Every connection is accepted and closed at once, so the fetch fails. Closing the socket
        // when the try block ends makes accept throw, which ends the thread.
        try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closing.getLocalPort()));
            new Thread(() -> {
                try {
                    while (true) {
                        closing.accept().close();
                    }
                } catch (Exception closed) {
                }
            }).start();
            runService(60 * 60 * 1000);
        }
        assertEquals(LIVRO, read(PQ));
        assertFalse(stored("PQ123456789BR;Livro.bkp").exists());
        assertNull(notification());
    }

    @Test
    public void pageInAnotherLayoutRestoresTheBackup() throws Exception {
        store(PQ, LIVRO);
        // A row with no place or status cells does not match the layout the app reads. The update
        // fails and the old record comes back from the backup.
        pageAnswers("<tr><td rowspan=2>14/12/2026 18:20</td></tr>");
        runService(60 * 60 * 1000);

        assertEquals(LIVRO, read(PQ));
        assertFalse(stored("PQ123456789BR;Livro.bkp").exists());
    }

    @Test
    public void timeAlarmStartsTheUpdate() {
        // Sending the broadcast straight to the receiver, rather than waiting for an alarm, shows
        // that TimeAlarm starts the update service.
        context.sendBroadcast(new Intent(context, TimeAlarm.class));
        idle();
        assertEquals(servicoAtualizacao.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
