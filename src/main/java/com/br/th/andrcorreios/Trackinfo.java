/*
 * Shows the stored tracking history of one package as a scrollable table and lets the user refresh
 * it. The package code and name come from the launching intent and pick two files in the app's
 * files directory: "<code>;<name>.trackinfo" holds the current lines and "<code>;<name>.bkp" the
 * previous ones. montarTableTrack reads both, colors rows not found in the backup yellow, then
 * deletes the backup so highlights show once. The refresh button renames the current file to the
 * backup, runs the update on a worker thread, and handler1 then rebuilds the table and closes the
 * progress dialog on the UI thread.
 */
package com.br.th.andrcorreios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

public class Trackinfo extends Activity
{
    /**
     * lprincipal holds the inflated header plus ltable; ltable is emptied and refilled with a new
     * table on each refresh.
     */
    private LinearLayout lprincipal, ltable;
    private Button atualizar;
    /**
     * A new dialog is created on each refresh click; handler1 and onDestroy dismiss the most
     * recent one.
     */
    private ProgressDialog dialogProcurar;
    /**
     * Package code and display name; together they build every file name this activity reads,
     * renames or deletes.
     */
    private String track, nometrack;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Both fields must be set before montarTableTrack runs, because it reads the files through
        // these getters rather than through its argument.
        setTrack(getIntent().getStringExtra("track"));
        setNometrack(getIntent().getStringExtra("nometrack"));
        lprincipal = new LinearLayout(this);
        ltable = new LinearLayout(this);
        lprincipal.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = getLayoutInflater();
        // The header goes first so the table sits below it and the refresh button exists for
        // findViewById.
        lprincipal.addView(inflater.inflate(R.layout.trackinfomais, null));
        ltable.addView(montarTableTrack(getTrack()));
        
        lprincipal.addView(ltable);
        lprincipal.setBackgroundResource(R.drawable.fundo_track_activity);
        setContentView(lprincipal);
        // The lookup only succeeds after setContentView, since the button lives in the inflated
        // trackinfomais layout.
        atualizar = (Button)findViewById(R.id.atualizar_info);
        atualizar.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View arg0) 
            {
                // The final true makes the dialog cancelable with Back; cancelling does not stop
                // the worker thread, whose message still rebuilds the table.
                dialogProcurar = ProgressDialog.show(Trackinfo.this, "", "Atualizando as informações do Pacote...", true, true);
                dialogProcurar.setCancelable(true); 
                final Track t = new Track();
                // Network and file work runs off the UI thread; views are only changed later in
                // handler1.
                new Thread()
                {
                    public void run()
                    {
                        // Keep the current info as a backup so changes can be highlighted
                        File filedir = getFilesDir();
                        String file = getTrack()+";"+getNometrack()+".trackinfo";
                        File textfile = new File(filedir+"/"+file);
                        File textfile2 = new File(filedir+"/"+getTrack()+";"+getNometrack()+".bkp");
                         // Renaming before the update keeps the previous content as the backup
                         // that montarTableTrack compares against; if no current file exists,
                         // renameTo just returns false, no backup appears and nothing gets
                         // highlighted.
                         textfile.renameTo (textfile2);
                        // Runs on this worker thread; handler1 is signalled only after it returns,
                        // and the table is then rebuilt from the files as they stand.
                        t.atualizarTrack(getTrack(), getNometrack(), getApplicationContext());
                        handler1.sendEmptyMessage(0);
                    }
                }.start();
            }
        });
    }
    
    /**
     * Builds the table from the current and backup file texts and returns it inside a ScrollView
     * holding a HorizontalScrollView, so it scrolls both ways. The track argument is used only to
     * name the backup file that gets deleted.
     */
    public View montarTableTrack(String track)
    {   
        // An empty statusBKP means there is no backup, which switches off all highlighting below;
        // a missing current file gives an empty table.
        String status =  lerArqTrack(getTrack(), getNometrack(), "trackinfo");
        String statusBKP = lerArqTrack(getTrack(), getNometrack(), "bkp");
        final HorizontalScrollView hsv = new HorizontalScrollView(this);
        final ScrollView sv = new ScrollView(this);
        TableLayout tl_infotrack = new TableLayout(this);
                            try
                            {
                                String lineRead;
                                BufferedReader reader = new BufferedReader(new StringReader(status));
                                while((lineRead = reader.readLine()) != null)
                                {
                                    // Marked lines hold
                                    // "|data|D|data||lugar|L|lugar||status|S|status|" and become
                                    // two rows: D in blue, then " L    >>>S<<<" in black. Each
                                    // value is cut between the first and last copy of its marker,
                                    // skipping the marker's length of 6, 7 or 8 characters.
                                    if (lineRead.contains("|")) 
                                    { 
                                        for(int j = 0; j<2;j++)
                                        {
                                            if (j==0)
                                            {
                                                    TableRow trow_infotrack1 = new TableRow(this);
                                                    TextView text_infotrack = new TextView(this);
                                                    text_infotrack.setText(lineRead.substring(lineRead.indexOf("|data|")+6, lineRead.lastIndexOf("|data|")));
                                                    text_infotrack.setTextColor(Color.BLUE);
                                                    // Entries missing from the backup are new and get highlighted
                                                    if ((!statusBKP.equals("")) && statusBKP.indexOf(text_infotrack.getText().toString()) == -1) 
                                                    {
                                                        text_infotrack.setTextColor(Color.YELLOW);
                                                    }
                                                    trow_infotrack1.addView(text_infotrack);
                                                    trow_infotrack1.setPadding(100,10,-100,5);
                                                    trow_infotrack1.setGravity(Gravity.CENTER);
                                                    tl_infotrack.addView(trow_infotrack1, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                            }
                                            if (j==1)
                                            {
                                                    TableRow trow_infotrack2 = new TableRow(this);
                                                    TextView text_infotrack = new TextView(this);
                                                    String lugarTxt = lineRead.substring(lineRead.indexOf("|lugar|")+7, lineRead.lastIndexOf("|lugar|"));
                                                    String statusTxt = lineRead.substring(lineRead.indexOf("|status|")+8, lineRead.lastIndexOf("|status|"));
                                                    text_infotrack.setText(" "+lugarTxt+"    >>>" +statusTxt+"<<<");
                                                    text_infotrack.setTextColor(Color.BLACK);
                                                    // Place and status are searched as the exact tagged
                                                    // substring, so the row turns yellow when either
                                                    // part differs from the backup.
                                                    if ((!statusBKP.equals("")) && statusBKP.indexOf("|lugar|"+lugarTxt+"|lugar||status|"+statusTxt+"|status|") == -1) 
                                                    {
                                                        text_infotrack.setTextColor(Color.YELLOW);
                                                    }
                                                    trow_infotrack2.addView(text_infotrack);
                                                    tl_infotrack.addView(trow_infotrack2, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                                            }    
                                        }
                                    }
                                    else
                                    {
                                            // Plain text lines land here, and so does the lone
                                            // space left after the last line break by the stored
                                            // format, which gives a blank row.
                                            TableRow trow_infotrack4 = new TableRow(this);
                                            TextView text_infotrack = new TextView(this);
                                            text_infotrack.setText(lineRead);
                                            text_infotrack.setTextColor(Color.BLACK);
                                            if ((!statusBKP.equals("")) && statusBKP.indexOf(text_infotrack.getText().toString()) == -1) 
                                            {
                                                text_infotrack.setTextColor(Color.YELLOW);
                                            }
                                            trow_infotrack4.addView(text_infotrack);
                                            tl_infotrack.addView(trow_infotrack4, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                    } 
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            catch (IOException e) 
                            {
                                e.printStackTrace();
                            } 
                            hsv.addView(tl_infotrack, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                            sv.addView(hsv);
                            // Deleting the backup only after both reads means the next build of
                            // this table shows no highlights until another refresh makes a new
                            // backup.
                            if(!statusBKP.equals(""))
                            {
                                File filedir = getFilesDir();
                                String file = track+";"+getNometrack()+".bkp";
                                File textfile = new File(filedir+"/"+file);
                                textfile.delete();
                            }
                            return sv;
        
    }
    
    /**
     * Returns the whole text of "<track>;<nometrack>.<extArq>", read with one read call into a
     * buffer sized from the file length. A missing file gives "", which callers treat as no data;
     * other read failures return a fixed message string, which callers treat as file text.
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
            // read returns -1 for an empty file, which the Math.max below turns into an empty
            // string.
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
    
    /**
     * Created with the activity on the UI thread, so messages sent from the worker thread are
     * handled there, where views may be changed. It swaps in a freshly built table before closing
     * the dialog.
     */
    private Handler handler1 = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            ltable.removeAllViews();
            ltable.addView(montarTableTrack(getTrack()));
            dialogProcurar.dismiss();
        }
    };
    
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
    @Override
    protected void onDestroy()
    {
        // A refresh that ends later must not dismiss a dialog whose window is gone.
        if (dialogProcurar != null)
        {
            dialogProcurar.dismiss();
        }
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Applies the zoom animations when a started activity returns; the result itself is not
        // read.
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }
}
