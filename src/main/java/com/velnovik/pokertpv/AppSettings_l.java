/*
 * Subclass of AppSettings that adds nothing and inherits its behavior.
 */
package com.velnovik.pokertpv;

public class AppSettings_l extends AppSettings {

}
