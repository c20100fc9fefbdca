package kr.valnofen.tomplayerfull;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
