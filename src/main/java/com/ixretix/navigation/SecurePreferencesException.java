/*
 * An unchecked exception that carries no message or fields of its own.
 */
package com.ixretix.navigation;

@SuppressWarnings("serial")
public class SecurePreferencesException extends RuntimeException {}
