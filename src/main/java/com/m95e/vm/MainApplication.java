/*
 * Application class for the app; it adds nothing to ApplicationEx.
 */
package com.m95e.vm;

import com.m95e.utils.ApplicationEx;

public class MainApplication extends ApplicationEx {
}
