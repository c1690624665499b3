package com.melneza.baseutils;

public class SharedPrefs extends PrefsHelper {
}
