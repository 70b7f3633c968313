package com.br.th.andrcorreios;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
