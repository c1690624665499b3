package com.melneza.baseutils;

public class SharedPrefsUtil extends PrefsHelper {
}
