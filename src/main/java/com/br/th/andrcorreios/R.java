package com.br.th.andrcorreios;


public final class R {
    public static final class anim {
        public static final int push_left_in=0x7f040000;
        public static final int push_up_out=0x7f040001;
        public static final int zoom_enter=0x7f040002;
        public static final int zoom_exit=0x7f040003;
    }
    public static final class array {
        public static final int Tempos=0x7f070000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int AZUL_CLARO=0x7f060000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int botaotrack=0x7f020001;
        public static final int botaotrackatt=0x7f020002;
        public static final int botaotrackfocus=0x7f020003;
        public static final int botaotrackpress=0x7f020004;
        public static final int fundo_parte_cima=0x7f020005;
        public static final int fundo_track_activity=0x7f020006;
        public static final int ic_action_refresh=0x7f020007;
        public static final int ic_action_search=0x7f020008;
        public static final int ic_button_adicionar=0x7f020009;
        public static final int ic_button_adicionar_normal=0x7f02000a;
        public static final int ic_button_adicionar_pressed=0x7f02000b;
        public static final int ic_button_procurar=0x7f02000c;
        public static final int ic_button_procurar_normal=0x7f02000d;
        public static final int ic_button_procurar_pressed=0x7f02000e;
        public static final int ic_menu_preferences=0x7f02000f;
        public static final int ic_menu_share=0x7f020010;
        public static final int icon=0x7f020011;
        public static final int teste4=0x7f020012;
        public static final int track_botao=0x7f020013;
    }
    public static final class id {
        public static final int add_track=0x7f080005;
        public static final int atualizar_info=0x7f080006;
        public static final int blue=0x7f080002;
        public static final int entrada_track=0x7f080003;
        public static final int prefs=0x7f080000;
        public static final int procurar_track=0x7f080004;
        public static final int red=0x7f080001;
    }
    public static final class layout {
        public static final int menu=0x7f030000;
        public static final int menutime=0x7f030001;
        public static final int track_main=0x7f030002;
        public static final int trackinfomais=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
