package com.ixretix.navigation;

@SuppressWarnings("serial")
public class SecurePreferences$SecurePreferencesException extends RuntimeException {}
