/*
 * Background service that scrapes the tracking page again for every stored package and raises a
 * notification when a package's text changed. onStart reads the update interval, starts run on a
 * new thread and schedules a one-shot alarm whose TimeAlarm broadcast starts the service again, so
 * passes repeat while the interval is nonzero. run backs up each "<code>;<name>.trackinfo" file,
 * lets getTrackInfo write a fresh one through gravaArqTrack, compares the two texts, then keeps
 * either the new file or the restored backup. The track and nometrack fields carry the package
 * being processed from run into criaNotification.
 */
package com.br.th.andrcorreios;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class servicoAtualizacao extends Service implements Runnable
{
    /**
     * Set for each file in run and read by criaNotification, so they must hold the current package
     * before a notification is posted.
     */
    private String track, nometrack;
    private int tempo;
    private boolean ativo=false;
    private ArrayList<String> arrayTrack;
    SharedPreferences prefs;
    /**
     * Assigned only in onStart's nonzero branch; both alarm methods use it and need that branch to
     * have run first.
     */
    AlarmManager am;
    private static final String TAG = "Servico";
    NotificationManager nm;
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) 
    {
        super.onStart(intent, startId);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // "tempoAtt" is added to the current time in milliseconds. The default 0 disables updates,
        // so neither the worker nor the next alarm starts, and the service stops at once.
        tempo = prefs.getInt("tempoAtt", 0);
        if (tempo != 0)
        {
            ativo = true;
            // run executes on this new thread, keeping network and file work off the main thread;
            // its closing stopSelf ends the service.
            new Thread(this).start();
            am = (AlarmManager)getSystemService(ALARM_SERVICE);
            setOneTimeAlarm();
        }
        else
        {
            stopSelf();
        }
    }
    /**
     * Schedules a single TimeAlarm broadcast tempo ms from now, waking the device. Cancelling the
     * matching pending intent first keeps at most one such alarm queued; for example, tempo
     * 3600000 sets the next pass one hour later.
     */
    public void setOneTimeAlarm() 
    {
                
                Intent intent = new Intent(this, TimeAlarm.class);
                PendingIntent pendingIntent = 
                        PendingIntent.getBroadcast(this,0, intent,PendingIntent.FLAG_ONE_SHOT);
                am.cancel(pendingIntent);
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + tempo, pendingIntent);
            }
    /**
     * Fires TimeAlarm every 1000 ms starting now; FLAG_CANCEL_CURRENT replaces any existing
     * matching pending intent. Like setOneTimeAlarm it needs am set by onStart.
     */
    public void setRepeatingAlarm() 
    {
        Intent intent = new Intent(this, TimeAlarm.class);        
        PendingIntent pendingIntent = 
                PendingIntent.getBroadcast(this,0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                1000, pendingIntent);
    }
    /**
     * Gives "" for a missing file, a fixed message string on other read failures, and otherwise
     * the file text.
     */
    public String lerArqTrack(String track, String nometrack, String extArq)
    {
        File filedir = getFilesDir();
        String file = track+";"+nometrack+"."+extArq;
        File textfile = new File(filedir+"/"+file);
        try
        {
            FileInputStream input = openFileInput(file);
            InputStreamReader inputsr = new InputStreamReader(input);
            char inputBuffer[] = new char[(int) textfile.length()];
            int lidos = inputsr.read(inputBuffer);
            inputsr.close();
            // The buffer is sized in bytes; only the characters read are kept.
            String arq = new String(inputBuffer, 0, Math.max(lidos, 0));
            return arq;
        } 
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
           return ""; 
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            Log.e("ReadFile", "Erro exeption", e);
            e.printStackTrace();
        }
        return "Problema ao pegar o Arquivo";
    }
    public void run() 
    {
        ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without an active connected network the whole pass is skipped and no file is touched,
        // but the service still stops.
        if(cm.getActiveNetworkInfo()!=null&&cm.getActiveNetworkInfo().isConnected())
        {
            String[] listaTrackExist = procurarArqTrack();
            for (int i=0; i<listaTrackExist.length;i++)
            {
                // File names have the form "<13-char code>;<name>.trackinfo"
                setTrack(listaTrackExist[i].replace(".trackinfo", "").substring(0, 13));
                // For "AB123456789BR;Livro.trackinfo" this yields code "AB123456789BR" and name
                // "Livro"; index 13 holds the separator and is skipped.
                setNometrack(listaTrackExist[i].replace(".trackinfo", "").substring(14));
                File filedir = getFilesDir();
                String file = getTrack()+";"+getNometrack()+".trackinfo";
                File textfile = new File(filedir+"/"+file);
                File textfile2 = new File(filedir+"/"+getTrack()+";"+getNometrack()+".bkp");
                // Moving the current file aside lets getTrackInfo create a new file instead of
                // overwriting the only copy, and keeps the old text for comparison.
                textfile.renameTo (textfile2);
                // The 1 makes getTrackInfo write the file. It returns false both on failure and
                // when the page had no data, so neither case notifies.
                boolean notifica = getTrackInfo(getTrack(), getNometrack(),1, getApplicationContext());
                String status =  lerArqTrack(getTrack(), getNometrack(), "trackinfo");
                String statusBKP = lerArqTrack(getTrack(), getNometrack(), "bkp");
                
                if (notifica)
                {
                    // Compares the whole texts ignoring case; any difference posts the
                    // notification.
                    if (!status.equalsIgnoreCase(statusBKP)) 
                    {
                        
                        criaNotification();
                    }
                }
                // Restore the backup if no new info could be written
                if (textfile.exists())
                {
                    // A file was written, the placeholder text included, so the old text is
                    // dropped.
                    textfile2.delete();
                } 
                else 
                {
                    // Network or parse failures write nothing, so the previous text returns under
                    // its usual name.
                    textfile2.renameTo (textfile);
                }
            } 
        }
        stopSelf();
    }
    /**
     * Posts a notification that opens Trackinfo for the package held in the track and nometrack
     * fields. The fixed id 1 makes each call replace the last, so when several packages change in
     * one pass only the last stays visible; FLAG_UPDATE_CURRENT likewise gives the pending intent
     * the latest extras.
     */
    public void criaNotification() 
    {
        
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(ns);
        int icon = R.drawable.app_icon;
        CharSequence tickerText = "Oba, o seu pacote recebeu uma atualização";
        long when = System.currentTimeMillis();
        Context context = getApplicationContext();
        CharSequence contentTitle = "Rastrei Aqui!";
        CharSequence contentText = "O Pacote \""+getNometrack()+"\" tem uma atualização";


        Notification notification = new Notification(icon, tickerText, when);
        Intent notificationIntent = new Intent(this, Trackinfo.class);
        // These extra keys match the ones Trackinfo reads in onCreate.
        notificationIntent.putExtra("track", getTrack());
        notificationIntent.putExtra("nometrack", getNometrack());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // The notification is removed when tapped.
        notification.flags|=Notification.FLAG_AUTO_CANCEL;
        final int SIMPLE_NOTFICATION_ID = 1;
        mNotificationManager.notify(SIMPLE_NOTFICATION_ID, notification);
    }
    /**
     * Lists files whose names contain "trackinfo" anywhere; the .bkp copies do not match.
     */
    public String[] procurarArqTrack() 
    {
        File filedir = getFilesDir();
        FilenameFilter filtro = new FilenameFilter() 
        {

            public boolean accept(File dir, String filename) 
            {
                return filename.contains("trackinfo");
            }

        };
        String[] listaArqTrack = filedir.list(filtro);
        return listaArqTrack;
    }
    /**
     * Scrapes the tracking page line by line into tagged event lines and plain "colspan" lines,
     * each followed by "\n". On a network error, or a marked line in another layout, it returns
     * false and writes nothing.
     */
    public boolean getTrackInfo (String track, String nometrack, int gravarArq, Context ctx)
    {
        List<String> lista = new ArrayList<String>();
        try 
        {
            // The code is appended to the query as given, without URL encoding.
            URL url = new URL ("http://websro.correios.com.br/sro_bin/txect01$.QueryList?P_LINGUA=001&P_TIPO=001&P_COD_UNI="+track);
            // The page is decoded as ISO-8859-1 and read one line at a time, so each entry's
            // markers must sit within a single line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(),Charset.forName("ISO-8859-1")));
            String linha;
            while((linha = reader.readLine()) != null) 
            {  
                if (linha.contains("rowspan") || linha.contains("colspan"))
                {
                    if (linha.contains("rowspan"))
                    {
                        // The date starts 10 characters after "rowspan" (the 7-letter word plus
                        // three more) and ends at the first "</td><td>"; the place lies between
                        // that and "</td><td><FONT"; the status lies between the first "\">" and
                        // "</font></td></tr>". A missing marker makes indexOf return -1, so
                        // substring throws and the catch below returns false.
                        lista.add("|data|"+linha.substring(linha.indexOf("rowspan")+10,linha.indexOf("</td><td>"))+"|data|"+
                                  "|lugar|"+linha.substring(linha.indexOf("</td><td>")+9,linha.indexOf("</td><td><FONT"))+"|lugar|"+
                                  "|status|"+linha.substring(linha.indexOf("\">")+2,linha.indexOf("</font></td></tr>"))+"|status|");
                        lista.add("\n");
                    }    
                    if (linha.contains("colspan"))
                    {
                        // Plain lines keep the text from 10 characters after "colspan" up to
                        // "</td></tr>".
                        lista.add(linha.substring(linha.indexOf("colspan")+10,linha.indexOf("</td></tr>")));
                        lista.add("\n");
                    }     
                }
            }
            reader.close();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) 
        {
            e.printStackTrace();
            return false;
        }
        // When no line matched, the single placeholder entry is used, and it is still written to
        // the file.
        if(lista.toString().equals("[]"))
        {
            lista.add("Pacote não disponivel");
        }
        if (gravarArq ==1)
        {
            // For entries [A, \n, B, \n] toString gives "[A, \n, B, \n]", which becomes " A \n B
            // \n ": each line gets a leading space and a lone space follows the last break. Commas
            // inside scraped text are removed as well.
            String infotrack = lista.toString().replace(",", "").replace("[", " ").replace("]", " ");
            gravaArqTrack(track, nometrack , infotrack, ctx );
        }
        // The placeholder alone returns false after the file was written, so run keeps the new
        // file but posts no notification.
        if (lista.toString().equals("[Pacote não disponivel]"))
        {
            return false;
        }
        else
        {
            System.out.println(track+" PEGUEI ---------------------------------------------------------------------------");
            return true;
        }
    }
    /**
     * Writes info to "<track>;<nometrack>.trackinfo" with the platform default charset and returns
     * true; an open or write error returns false.
     */
    public boolean gravaArqTrack(String track, String nometrack, String info, Context ctx) 
    {
        try 
        {
            // MODE_PRIVATE: only this app can write the file; any earlier content is replaced, not
            // appended.
            FileOutputStream out = ctx.openFileOutput(track+";"+nometrack+".trackinfo",Context.MODE_PRIVATE);
            out.write(info.getBytes());
            out.flush();
            out.close();
        return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public void setTrack (String track)
    {
        this.track = track;
    }
    public String getTrack()
    {
        return track;
    }

    private String getNometrack() 
    {
        return nometrack;
    }

    private void setNometrack(String nometrack) 
    {
        this.nometrack = nometrack;
    }
}
