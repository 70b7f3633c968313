/*
 * Lists tracked postal packages, each kept as a private file named "<13-character
 * code>;<name>.trackinfo" in the app's files directory, with one button per file whose tag
 * "code;name" is the key for reading, renaming and deleting it. Searching or adding a package
 * fetches the tracking web page, pulls its event rows into text marked with |data|, |lugar| and
 * |status|, and either shows that text as a table in a dialog or saves it to the package file.
 * Adding a package passes the code and name through the fields numerotrack, nomeTrack and
 * buttontrack to handler1, which saves the file, reads it back to label the button, and only then
 * shows it. The options menu writes the refresh interval to the default SharedPreferences and then
 * either starts servicoAtualizacao or cancels the TimeAlarm broadcast.
 */
package com.br.th.andrcorreios;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state sits in fields shared by listeners, dialogs and handler1, so the add flow needs
 * buttontrack, numerotrack and nomeTrack to stay unchanged between the name dialog and the handler
 * message.
 */
public class Track extends Activity {
	
	private ProgressDialog dialogProcurar;
	private Button adicionar,procurar,buttontrack;
	private EditText entradatrack, entradaNome ;
	/**
	 * The current package's code and display name; they are set before a button tag is built and
	 * read again by handler1 when it saves the file.
	 */
	private String numerotrack, nomeTrack;
	private AlertDialog.Builder builderTrackNome,builderTrackOpcoes;
	private LinearLayout ll,ll2,lprincipal;
	/**
	 * Holds the long-pressed button so the nested dialog listeners can still read its tag after
	 * onLongClick has returned.
	 */
	private View v1;
	SharedPreferences  prefs; 
	SharedPreferences.Editor prefsEditor;
	AlarmManager am;
	/**
	 * Labels for the refresh interval menu: onOptionsItemSelected parses the first word as the
	 * count and picks the unit from "Min", "Hora" or "Dia", and the chosen entry gets " (X)"
	 * appended.
	 */
	CharSequence[] itemsTempo = {"30 Min", "1 Hora", "2 Horas", "3 Horas", "6 Horas", "12 Horas", "1 Dia" , "2 Dia" , "7 Dia" , "Desativado"};

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Criando o Layout Principal
        lprincipal = new LinearLayout(this);
		lprincipal.setOrientation(LinearLayout.VERTICAL);
		
		// Only ll2, the button list, goes inside the ScrollView, so the list scrolls while the
		// input form in ll stays fixed at the top.
		ScrollView sv = new ScrollView(this);
						
		ll = new LinearLayout(this); // Para o layout de entrada (track_main)
		ll.setOrientation(LinearLayout.VERTICAL);
		
		ll2 = new LinearLayout(this); // Para receber View(Botoes) Track
		ll2.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater inflater = getLayoutInflater(); 
        // track_main is inflated into the tree before setContentView, so the findViewById calls
        // below can find entrada_track, procurar_track and add_track.
        ll.addView(inflater.inflate(R.layout.track_main, null));
        sv.addView(ll2);
        
        lprincipal.addView(ll);
        lprincipal.addView(sv);

        lprincipal.setBackgroundResource(R.drawable.teste4); 
       
	    setContentView(lprincipal);
		
	    // Backups are restored before the files are listed, so a package restored from a .bkp file
	    // gets its button in the same pass.
	    recuperaPacotePerdidoBKP();
	    String[] listaTrackExist = procurarArqTrack();
	    	    
	    // The code is the first 13 characters of the file name (2 letters, 9 digits, 2 letters)
	    // and the name starts after the ';' at index 13, e.g. "AB123456789CD;Livro.trackinfo"
	    // gives "AB123456789CD" and "Livro".
	    for( int i = 0 ; i < listaTrackExist.length; i++){
	    	buttontrack = new Button(Track.this);
	    	setNumerotrack(listaTrackExist[i].replace(".trackinfo", "").substring(0,13));
	    	setNomeTrack(listaTrackExist[i].replace(".trackinfo", "").substring(14));
	    	buttontrack.setTag(getNumerotrack()+";"+getNomeTrack());
	    	atualizarNomeBotao(buttontrack);			
	    	buttontrack.setBackgroundResource(R.drawable.track_botao);
	    	criarAcaoTrackBotao(buttontrack);
			ll2.addView(buttontrack);	  
	    }
	    
        entradatrack = (EditText)findViewById(R.id.entrada_track);
        procurar  = (Button)findViewById(R.id.procurar_track);
        procurar.setOnClickListener(new View.OnClickListener() {
			// The fetch here runs with flag 0, so nothing is saved; handler1 then closes the
			// progress dialog and contruirDialog builds the table from a fresh fetch in
			// montarTableTrack.
			public void onClick(View v) {if(validarTrack(entradatrack.getText().toString())){
											dialogProcurar = ProgressDialog.show(Track.this, "", "Procurando pelas informações do Pacote...", true, true);
											dialogProcurar.setCancelable(true);
											getTrackInfo(entradatrack.getText().toString().toUpperCase(),null,0,getApplicationContext());
											Message msgcriadialog = new Message();
		    								msgcriadialog.arg1 = 1;
		    								handler1.sendMessage(msgcriadialog);
										}else{
											Toast.makeText(Track.this, "!!Numero de Rastreio Incorreto!!", 5000).show();
										}						
							}
			});
        
        adicionar = (Button)findViewById(R.id.add_track);
        adicionar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 
					// Duplicate check: contains() is run against the whole file name, so the
					// upper-cased input counts as present if it appears in the code or in the name
					// part of any package file.
					String[] listaTrackExist = procurarArqTrack();
			
					Boolean temArqboo = false;
				    for( int i = 0 ; i < listaTrackExist.length; i++){
				    	if(listaTrackExist[i].contains(entradatrack.getText().toString().toUpperCase())){
				    		temArqboo = true;		    		
				    	}
				    }
					if(validarTrack(entradatrack.getText().toString())){
						if(! temArqboo){
								dialogProcurar = ProgressDialog.show(Track.this, "", "Procurando pelas informações do Pacote...", true, true);
								dialogProcurar.setCancelable(true);
								// The button is created now but is added to ll2 only by handler1,
								// after the user confirms a name.
								buttontrack = new Button(Track.this);
								setNumerotrack(entradatrack.getText().toString().toUpperCase().trim());
			
								AlertDialog.Builder alert = new AlertDialog.Builder(Track.this);
						        entradaNome = new EditText(Track.this);
						        
						        alert.setMessage("Entre com o nome do pacote");
						        alert.setCancelable(false);
						        alert.setView(entradaNome);
						        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							        @Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// '/' would act as a path separator inside the file name,
										// so it is stored as "$b$"; atualizarNomeBotao turns it
										// back into '/' for display.
										setNomeTrack(entradaNome.getText().toString().replace("/", "$b$"));
										System.out.println("Nome track ------------"+getNomeTrack());						
										//acao do botao
												buttontrack.setTag(getNumerotrack()+";"+getNomeTrack());
												// arg1 0 sends handler1 down the save path: fetch
												// with gravarArq 1, read the file back, label the
												// button, add it to the list.
												Message msgcriadialog = new Message();
			    								msgcriadialog.arg1 = 0;
			    								handler1.sendMessage(msgcriadialog);
									}
						        });
						        alert.show(); 	
				    				
						}else{
				    		Toast.makeText(Track.this, "Número de Pacote já cadastrado", 3000).show();	
						}
					}else{
						Toast.makeText(Track.this, "!!Numero de Rastreio Incorreto!!", 5000).show();
					}
					// Runs as soon as the name dialog is shown, not when OK is pressed; the code
					// has already been copied into numerotrack.
					entradatrack.setText(null);
			}
			});
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int itemEscolhidoTempo = prefs.getInt("itemEscolhidoTempo", 6);
        // The index must be 0-9 to fit itemsTempo. The default 6 marks "1 Dia". The array is an
        // instance field, so the marker is rebuilt on every onCreate.
        itemsTempo[itemEscolhidoTempo] = itemsTempo[itemEscolhidoTempo].toString()+" (X)";
    }
    
    // Recupera Arquivos de track que foram parados (.bkp): apaga o backup se o
    // trackinfo ja existe, senao renomeia o backup para trackinfo.
    public void recuperaPacotePerdidoBKP(){
        String[] listaTrackExist = procurarArqTrackBKP();
        File filedir = getFilesDir();
        for( int i = 0 ; i < listaTrackExist.length; i++){
	    	// Each backup maps to the file with ".bkp" replaced by ".trackinfo", e.g. "X;Nome.bkp"
	    	// becomes "X;Nome.trackinfo"; an existing trackinfo file wins and the backup is
	    	// deleted.
	    	File arquivoBKP = new File(filedir +"/"+ listaTrackExist[i]);
	    	File arquivoTrackInfo = new File(filedir +"/"+ listaTrackExist[i].replace(".bkp", ".trackinfo"));
	    	
	    	if (arquivoTrackInfo.exists()){
	    		arquivoBKP.delete();
	    	}else{
	    		arquivoBKP.renameTo(arquivoTrackInfo);
	    	}
	    }
        
        
    }
    
     /**
      * Rebuilds every button from the files on disk, using the same name parsing as onCreate, so
      * the labels and tags match the current files after a rename or when the activity comes back.
      */
     public void reiniciarViews(){
    	ll2.removeAllViews();
  	 
    	 String[] listaTrackExist = procurarArqTrack();
         for( int i = 0 ; i < listaTrackExist.length; i++){
         	buttontrack = new Button(Track.this);
         	setNumerotrack(listaTrackExist[i].replace(".trackinfo", "").substring(0,13));
         	setNomeTrack(listaTrackExist[i].replace(".trackinfo", "").substring(14));
         	buttontrack.setTag(getNumerotrack()+";"+getNomeTrack());
         	atualizarNomeBotao(buttontrack);			
         	buttontrack.setBackgroundResource(R.drawable.track_botao);
         	criarAcaoTrackBotao(buttontrack);
			ll2.addView(buttontrack);	  
         }
     }
    
     /**
      * The dialog does not block, so this returns the nomeTrack value from before the user
      * answers; Cancel later sets the name to the code, and OK does nothing.
      */
     public String pegaNomeTrack(){
    	EditText entradaNome = new EditText(Track.this);   	 
    	builderTrackNome = new AlertDialog.Builder(Track.this);
		builderTrackNome.setMessage("Qual o Nome do Seu Pacote")
		       .setCancelable(false)
	 	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	 	           public void onClick(DialogInterface dialog, int id) {                				
	 	            }
	 	       })
		       .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	 	           public void onClick(DialogInterface dialog, int id) {
	 	               setNomeTrack(getNumerotrack());                      				
	 	           }
	 	       });
    	AlertDialog alert = builderTrackNome.create();
		alert.setView(entradaNome);
	    alert.show();
	    return getNomeTrack(); 
     }
 
	    public Boolean validarTrack(String track){
	    	
	    	// Requires the whole string to be 2 letters, 9 digits and 2 letters in either case,
	    	// e.g. "AB123456789CD" matches and "AB12345678CD" does not; the reluctant '?' markers
	    	// do not change which strings match.
	    	Pattern modelo = Pattern.compile("[a-zA-Z]{2}?[0-9]{9}?[a-zA-Z]{2}?");
	        Matcher m = modelo.matcher(track);
	        return m.matches();
	    }

		public void criarAcaoTrackBotao(Button buttontrack){
			
	    	// A tap opens Trackinfo with the upper-cased code and the stored name, "$b$" included;
	    	// the request code 0 comes back to onActivityResult, which only plays the transition.
	    	buttontrack.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {	
			    					Intent myIntent = new Intent(v.getContext(), Trackinfo.class);
			    					myIntent.putExtra("track", v.getTag().toString().toUpperCase().substring(0,13));
			    					myIntent.putExtra("nometrack", v.getTag().toString().substring(14));
			    					myIntent.putExtra("View", v.toString());

			    					startActivityForResult(myIntent, 0);
			    					overridePendingTransition(R.anim.zoom_enter,R.anim.zoom_exit);
	        									
		    		}
			});
	    	buttontrack.setOnLongClickListener(new View.OnLongClickListener() {     				
				    				public boolean onLongClick(View v) {		
				    				v1 = v;
				    				builderTrackOpcoes = new AlertDialog.Builder(Track.this);
									builderTrackOpcoes
									
									.setMessage("Selecione a opção desejada")
									       .setCancelable(false)
									       .setNegativeButton("Mudar Nome Pacote", new DialogInterface.OnClickListener() {               		
									           public void onClick(DialogInterface dialog, int id) {
									       
									     AlertDialog.Builder alert = new AlertDialog.Builder(Track.this);
									     entradaNome = new EditText(Track.this);
									     
									        alert.setMessage("Entre com o novo nome do pacote");
									        alert.setCancelable(false);
									        alert.setView(entradaNome);
									        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									        
									        	public void onClick(DialogInterface dialog, int whichButton) {
												
										        String novoNomeTrack = entradaNome.getText().toString().replace("/", "$b$");
								     			File filedir = getFilesDir();
										        // The old file name is rebuilt from the tag in the
										        // same "code;name.trackinfo" form that gravaArqTrack
										        // writes; the new name uses the same code with the
										        // edited name.
										        String file = v1.getTag().toString().toUpperCase().substring(0,13)+";"+v1.getTag().toString().substring(14)+".trackinfo";
										        File textfile = new File(filedir +"/"+ file);
										        File textfile2 = new File(filedir +"/"+ v1.getTag().toString().toUpperCase().substring(0,13)+";"+ novoNomeTrack +".trackinfo");
										     
										        textfile.renameTo(textfile2);
										        // With the same name both are one file, which must stay.
										        if(!textfile.equals(textfile2))
								     			deletarArqTrack(v1.getTag().toString().toUpperCase().substring(0,13),v1.getTag().toString().substring(14),"trackinfo");
								     			
								     			// Rebuilding gives the renamed button a tag with the
								     			// new name, so later taps and long presses find the
								     			// renamed file.
								     			reiniciarViews();
										        
									        }
									        });
									     	alert.show(); 	
									        }
									       
									       })
									       .setNeutralButton("Apagar", new DialogInterface.OnClickListener() {
 								           public void onClick(DialogInterface dialog, int id) {
												// Removes the button and its file right away, with
												// no confirmation step.
												ll2.removeView(v1);																								
				 								deletarArqTrack(v1.getTag().toString().toUpperCase().substring(0,13),v1.getTag().toString().substring(14),"trackinfo");
											}
				 								     				 
										})
									       .setPositiveButton("Nro Tracking", new DialogInterface.OnClickListener() {               		
									           public void onClick(DialogInterface dialog, int id) {
							          				Dialog nro_track = new Dialog(Track.this);
							          				nro_track.setTitle("#"+v1.getTag().toString().toUpperCase().substring(0,13)+"#");
							          				nro_track.show();
												            }
									        
									       });
									       	
									// The AlertDialog's own setCancelable(true) overrides the
									// builder's setCancelable(false), so back and outside touches
									// close this menu.
									AlertDialog alert = builderTrackOpcoes.create();									
									alert.setCancelable(true);
									alert.setCanceledOnTouchOutside(true);
									alert.show();							    				
												// Consumed, so lifting the finger does not also open the package.
												return true;
												}
											});
		}//Criar AcaoBotaoTrack
	
		/**
		 * Matches "trackinfo" anywhere in a file name; the button order follows File.list, which
		 * has no fixed order.
		 */
		public String[] procurarArqTrack(){
			
			File filedir = getFilesDir();
		    
			FilenameFilter filtro = new FilenameFilter() {
			    public boolean accept(File dir, String filename) {
			        return filename.contains("trackinfo");
			    }
			};
	
			String[] listaArqTrack = filedir.list(filtro);
			
			return listaArqTrack;
		}
		
		public String[] procurarArqTrackBKP(){
			
			File filedir = getFilesDir();
		    
			FilenameFilter filtro = new FilenameFilter() {
			    public boolean accept(File dir, String filename) {
			        return filename.contains(".bkp");
			    }
			};
	
			String[] listaArqTrack = filedir.list(filtro);
			
			return listaArqTrack;
	
		}

		/**
		 * `track` is "code;name" without the extension; reads to the end and returns the line
		 * count from LineNumberReader, or 0 if the file cannot be opened or read.
		 */
		public int contarArqLinhas(String track){
			
			try{
				File filedir = getFilesDir();
				LineNumberReader reader = new LineNumberReader(new FileReader(filedir +"/"+ track +".trackinfo"));
				while(reader.readLine() != null){}
										        
				int lineNumber = reader.getLineNumber();
				reader.close();			
				return lineNumber;	            
				
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			return 0;
		}
		
		/*
		 * arg1 == 1: abre o Dialog com as informacoes (botao Procurar)
		 * arg1 == 0: grava o pacote e adiciona o botao na lista (botao Adicionar)
		 */		
		private Handler handler1 = new Handler() {
			// The handler is bound to the thread that creates the activity, so these view changes
			// run there. In branch 0 the file has to be written before atualizarNomeBotao, because
			// the label is read from it.
			public void handleMessage(Message msg) {
				if(msg.arg1 == 1){
					dialogProcurar.dismiss();
					contruirDialog(entradatrack.getText().toString().toUpperCase());
				}
				if (msg.arg1 == 0){
					buttontrack.setBackgroundResource(R.drawable.track_botao);
	    			getTrackInfo(getNumerotrack(),getNomeTrack(),1,getApplicationContext());	    		
					lerArqTrack(getNumerotrack(),getNomeTrack());  							 
					atualizarNomeBotao(buttontrack);
	    		    criarAcaoTrackBotao(buttontrack);
		    		ll2.addView(buttontrack);
		    		dialogProcurar.dismiss();   		    	
				}
	    	}
	    };

	    /**
	     * The dialog title is the code between '#' marks; the body comes from another network
	     * fetch in montarTableTrack.
	     */
	    public void contruirDialog(String track){
	    	Dialog dialogTrack = new Dialog(this);
			dialogTrack.setTitle("#"+track.toUpperCase()+"#");           
			dialogTrack.setContentView(montarTableTrack(track));
			dialogTrack.show();
	    }
	    
	    /**
	     * Fetches and saves the package file through the given Context's openFileOutput, then
	     * returns false in every case.
	     */
	    public boolean atualizarTrack(String track,String nometrack, Context ctx){

			getTrackInfo(track,nometrack,1,ctx);
			return false;
		
		}

	/**
	 * Reads the page as ISO-8859-1 and keeps only lines with "rowspan" (an event) or "colspan"
	 * (extra text for an event). Each is followed by a "\n" entry, so the joined text has one
	 * event per line.
	 */
	public String getTrackInfo(String track, String nometrack,int gravarArq,Context ctx){
	    List<String> lista = new ArrayList<String>();
	    
	try{
		
		URL url = new URL("http://websro.correios.com.br/sro_bin/txect01$.QueryList?P_LINGUA=001&P_TIPO=001&P_COD_UNI="+track);
		BufferedReader reader = new BufferedReader(
		new InputStreamReader(url.openStream(), Charset.forName("ISO-8859-1")));
		String linha;
		while((linha = reader.readLine()) != null){
			if(linha.contains("rowspan") || linha.contains("colspan")){
				if(linha.contains("rowspan")){
					// The date starts 10 characters after "rowspan" (the 7 letters plus the next 3
					// characters) and ends at the first "</td><td>". The place runs from there (9
					// characters later) to "</td><td><FONT", and the status from the first "\">"
					// to "</font></td></tr>".
					lista.add("|data|"+linha.substring(linha.indexOf("rowspan") + 10,linha.indexOf("</td><td>") )+"|data|"
							 +"|lugar|"+linha.substring(linha.indexOf("</td><td>") + 9,linha.indexOf("</td><td><FONT") )+"|lugar|"
							 +"|status|"+linha.substring(linha.indexOf("\">") + 2,linha.indexOf("</font></td></tr>") )+"|status|");
					lista.add("\n");
				 }
				if(linha.contains("colspan")){
					lista.add(linha.substring(linha.indexOf("colspan") + 10, linha.indexOf("</td></tr>")));
					lista.add("\n");
			 	}
		  	}
		}
		reader.close();
	    } catch (MalformedURLException e) {
			e.printStackTrace();
	    } catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
	    }
	    // An empty list becomes "Pacote não disponivel", the text that atualizarNomeBotao checks
	    // for.
	    if(lista.toString().equals("[]")){
	    	lista.add("Pacote não disponivel");
	    }	
		// The list's toString form is flattened: e.g. "[A, \n, B, \n]" becomes " A \n B \n ", so
		// every event line ends "|status| " before the line break. Any comma from the page text is
		// removed too.
		String infotrack = lista.toString().replace(",", "").replace("[", " ").replace("]", " ");
	    
		if(gravarArq == 1){
			gravaArqTrack(track, nometrack,infotrack,ctx);
		}
		
		System.out.println(track+" PEGUEI ---------------------------------------------------------------------------");
		return infotrack;
	}
	
	public boolean gravaArqTrack(String track, String nometrack ,String info, Context ctx){
	   try {
		   
				// MODE_PRIVATE replaces any existing file of this name; the name matches the
				// button tag plus ".trackinfo".
				FileOutputStream out = ctx.openFileOutput(track+";"+nometrack+".trackinfo", Context.MODE_PRIVATE);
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

	public String lerArqTrack(String track,String nometrack){
		File filedir = getFilesDir();
		
	    String file = track+";"+nometrack+".trackinfo";
		File textfile = new File(filedir +"/"+ file);
		String arq ;
		 try {
			 FileInputStream input = openFileInput(file);
			
			InputStreamReader inputsr = new InputStreamReader(input);
			// The buffer is sized in bytes from the file length, which is at least the number of
			// characters decoded from it.
			char[] inputBuffer = new char[(int) textfile.length()];
			int lidos = inputsr.read(inputBuffer);
			inputsr.close();
			// The buffer is sized in bytes; only the characters read are kept.
			arq = new String(inputBuffer, 0, Math.max(lidos, 0));
			
			return arq;
			
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();	
		} catch (Exception e) {
			  Log.e("ReadFile", "Erro exeption", e);
			  e.printStackTrace();
		}
		// If the file cannot be opened or read, the result is a fresh fetch with flag 0, so
		// nothing is written.
		arq = getTrackInfo(track, nometrack,0,getApplicationContext());
		return arq;
	}


	/**
	 * Deletes "track;nomearq.extArq" in the files directory; a missing file is not reported.
	 */
	public void deletarArqTrack(String track,String nomearq,String extArq){
		File filedir = getFilesDir();
		     
		String file = track+";"+nomearq+"."+extArq;
		File textfile = new File(filedir +"/"+ file);
		textfile.delete();
	}

	private Spannable formatString(String str) {		
				  // The span covers everything from the first line break to the end, so only the
				  // first line keeps its plain look.
				  int startSpan = str.indexOf("\n");
				  int endSpan = str.length();
				 
				  Spannable spanString = new SpannableString(str);
				  spanString.setSpan(new TextAppearanceSpan(this, 0), startSpan, 
				    endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				  
				
				  return spanString;
		
	}

	public void atualizarNomeBotao(Button buttontrack){
		
		String nomeBotao;
		// The file text decides the label: the name with '/' restored, then the place and status
		// of the first event in the file.
		String txtArqTrack = lerArqTrack(buttontrack.getTag().toString().substring(0,13),buttontrack.getTag().toString().substring(14)) ;
		if(txtArqTrack.contains("Pacote não disponivel")){
			nomeBotao = buttontrack.getTag().toString().substring(14).replace("$b$", "/")+"\n"+"\n"+"Pacote não disponivel";
		}else{
			// 7 is the length of "|lugar|" and 15 the length of "|lugar||status|". For "
			// |data|D|data||lugar|L|lugar||status|S|status| \n" this gives "Nome\nL\nS".
			nomeBotao = buttontrack.getTag().toString().substring(14).replace("$b$", "/")+"\n"+txtArqTrack.substring(txtArqTrack.indexOf("|lugar|") +7, txtArqTrack.indexOf("|lugar||status|"))+"\n"+txtArqTrack.substring(txtArqTrack.indexOf("|lugar||status|") +15, txtArqTrack.indexOf("|status| "));
		}
		buttontrack.setText(nomeBotao);
	}

	protected void onRestart(){
	    super.onRestart();
	    // Rebuilding on return from Trackinfo or another app makes the labels show any package
	    // file written in the meantime.
	    reiniciarViews();
	}

	private String getNomeTrack() {
		return nomeTrack;
	}

	private void setNomeTrack(String nomeTrack) {
		this.nomeTrack = nomeTrack;
	}

	private String getNumerotrack() {
		return numerotrack;
	}

	private void setNumerotrack(String numerotrack) {
		this.numerotrack = numerotrack;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
	            super.onSaveInstanceState(savedInstanceState);
	}
	
	public View montarTableTrack(String track){
		// The name is empty and the flag is 0, so this fetch is only shown and never saved.
		String status = getTrackInfo(track,"",0,getApplicationContext());
		HorizontalScrollView hsv = new HorizontalScrollView(this);
	    ScrollView sv = new ScrollView(this);
	    TableLayout tl_infotrack = new TableLayout(this);
	    

		try {
				BufferedReader reader = new BufferedReader(new StringReader( status ));
				String lineRead;			
		 
					while ((lineRead = reader.readLine()) != null){
						//celula
						if(lineRead.contains("|")){
					    	for(int j = 0; j < 2 ; j++){
					    		if(j==0){
					    			TableRow trow_infotrack1 = new TableRow(this);
							    	TextView text_infotrack = new TextView(this);
							    	// indexOf finds the opening marker and lastIndexOf the closing
							    	// one, so text between them may itself contain the marker
							    	// word.
							    	text_infotrack.setText(lineRead.substring(lineRead.indexOf("|data|") + 6,lineRead.lastIndexOf("|data|") ));
							    	text_infotrack.setTextColor(Color.RED);
							    	trow_infotrack1.addView(text_infotrack);
							    	trow_infotrack1.setPadding(100,10,-100,5);
							    	trow_infotrack1.setGravity(Gravity.CENTER);
							    	tl_infotrack.addView(trow_infotrack1,
							    		new TableLayout.LayoutParams(
							    			LayoutParams.WRAP_CONTENT,
							    			LayoutParams.WRAP_CONTENT));
					    		}
						    	if(j==1){
						    		TableRow trow_infotrack2 = new TableRow(this);
							    	TextView text_infotrack = new TextView(this);
							    	String lugarTxt = lineRead.substring(lineRead.indexOf("|lugar|") + 7,lineRead.lastIndexOf("|lugar|"));
							    	String statusTxt = lineRead.substring(lineRead.indexOf("|status|") + 8, lineRead.lastIndexOf("|status|"));
							    	text_infotrack.setText(" "+lugarTxt+"    >>>"+statusTxt+"<<<");
							    	text_infotrack.setTextColor(Color.WHITE);
							    	trow_infotrack2.addView(text_infotrack);
							    	tl_infotrack.addView(trow_infotrack2,
							    		new TableLayout.LayoutParams(
							    			LayoutParams.FILL_PARENT,
							    			LayoutParams.FILL_PARENT));
				
						    	}
					    	}
						} else{
							TableRow trow_infotrack4 = new TableRow(this);
							TextView text_infotrack = new TextView(this);
				    		text_infotrack.setText(lineRead);
				    		text_infotrack.setTextColor(Color.WHITE);
				    		trow_infotrack4.addView(text_infotrack);
					    	tl_infotrack.addView(trow_infotrack4,
					    		new TableLayout.LayoutParams(
					    			LayoutParams.WRAP_CONTENT,
					    			LayoutParams.WRAP_CONTENT));
						}			
					}			
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	// The table sits in a HorizontalScrollView inside a ScrollView, so wide or long
	    	// results can scroll both ways.
	    	hsv.addView(tl_infotrack,
	    			new TableLayout.LayoutParams(
	    			LayoutParams.WRAP_CONTENT,
	    			LayoutParams.WRAP_CONTENT));
	    	sv.addView(hsv);
			
			return sv;
	}
	
	/**
	 * Any message, whatever its contents, starts servicoAtualizacao with the application context.
	 */
	private Handler handlerServico = new Handler() {
	        public void handleMessage(Message msg) {	
	        		
	        		Intent i = new Intent(getApplicationContext(), servicoAtualizacao.class);	
	                i.setClass(getApplicationContext(), servicoAtualizacao.class);
	                getApplicationContext().startService(i);
	        		
	        		
	        }
	    };
	    
	    
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is built from the resource R.layout.menu; returning true makes it show.
        inflater.inflate(R.layout.menu, menu);
        return true;
    }
	    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The editor is kept in a field because the dialog listener writes through it later, after
        // this method has returned.
        prefsEditor = prefs.edit();
        
        switch (item.getItemId()) {
       
        case R.id.prefs:
            // Escolha do intervalo de atualizacao
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Intervalo de Tempo");
    
		builder.setItems(itemsTempo, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int item) {
				// Interval in ms = count × unit: "30 Min" gives 30×1000×60 = 1,800,000, "2 Horas"
				// gives 7,200,000, and "7 Dia" gives 604,800,000, which still fits in an int.
				Toast.makeText(getApplicationContext(), "Atualização de "+itemsTempo[item].toString()+" selecionado", Toast.LENGTH_SHORT).show();
					  if (itemsTempo[item].toString().contains("Min")){
				    			// Labels already carrying " (X)" still split with the number
				    			// first, so the parse gives the same count.
				    			String[] tempo = ((String) itemsTempo[item]).split(" ");
				    			prefsEditor.putInt("tempoAtt", (Integer.parseInt(tempo[0]) *1000*60));
				    			prefsEditor.commit();			    			
				    			startService(new Intent(Track.this, servicoAtualizacao.class));
			    	  }else{
				    	  if (itemsTempo[item].toString().contains("Hora")){
							String[] tempo = ((String) itemsTempo[item]).split(" ");
							prefsEditor.putInt("tempoAtt", (Integer.parseInt(tempo[0]) *1000*60*60));
							prefsEditor.commit();			    			
							startService(new Intent(Track.this, servicoAtualizacao.class));
				    	  }else{
				    		  if (itemsTempo[item].toString().contains("Dia")){
				    				String[] tempo = ((String) itemsTempo[item]).split(" ");
				    				// This branch does not commit here; the commit at the end of
				    				// the listener saves tempoAtt.
				    				prefsEditor.putInt("tempoAtt", (Integer.parseInt(tempo[0]) *1000*60*60*24));
				    				startService(new Intent(Track.this, servicoAtualizacao.class));
				    		  }else{
				    			   /* PendingIntent do alarme de atualizacao */
				    			    Intent intent = new Intent(Track.this, TimeAlarm.class);
				    			    // "Desativado" builds a PendingIntent for TimeAlarm with
				    			    // request code 0 and cancels any alarm that matches it; the
				    			    // interval preference is left as it was.
				    			    PendingIntent pendingIntent = PendingIntent.getBroadcast(Track.this, 0, intent,
				    			                                                             PendingIntent.FLAG_ONE_SHOT);
				    			    /* Use AlarmManager to cancel the alarm */
				    			    am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				    			    am.cancel(pendingIntent);
				    		  	}
							}
				  }
				  // Only "(X)" is removed, so the space before it stays; the marker then moves to
				  // the chosen index, which is saved as itemEscolhidoTempo for onCreate to
				  // restore.
				  for(int i = 0; i < itemsTempo.length; i++){
					  if (itemsTempo[i].toString().contains("(X)")){
						  itemsTempo[i] = itemsTempo[i].toString().replace("(X)", "");
					  }
				  }
				  itemsTempo[item] = itemsTempo[item].toString()+" (X)";
				  prefsEditor.putInt("itemEscolhidoTempo", item);
				  prefsEditor.commit();			    			
		    	  			}
	    });
			  AlertDialog alert = builder.create();
			  alert.show();
	        break;    
        }
        // This runs when the menu item is handled, before the user picks an interval; the dialog
        // listener commits its own changes.
        prefsEditor.commit();
        return true;
    }
	
	private String getPrefsTempo(){
		// Reads the string preference "listPref", which is "24 hrs" when it has not been set.
		String tempo = prefs.getString("listPref", "24 hrs");
		
		return tempo;
		
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // The request and result codes are ignored; returning from Trackinfo only plays the zoom
          // transition.
          overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        
          }
}
