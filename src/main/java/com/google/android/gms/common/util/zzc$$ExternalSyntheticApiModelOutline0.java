/*
 * Gathers static one-line helpers that each create a platform object or set one decode option or
 * view flag, sharing no state and needing no call order.
 */
package com.google.android.gms.common.util;

import android.content.res.loader.ResourcesLoader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.os.Binder;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class zzc$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ ResourcesLoader m() {
        return new ResourcesLoader();
    }

    /**
     * Creates a Binder tagged with the given interface descriptor string.
     */
    public static /* synthetic */ Binder m(String descriptor) {
        return new Binder(descriptor);
    }

    /**
     * Builds a class loader that searches classPath before asking parent, reversing the usual
     * parent-first lookup.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String classPath, ClassLoader parent) {
        return new DelegateLastClassLoader(classPath, parent);
    }

    public static /* synthetic */ void m_2() {
    }

    /**
     * Writes outConfig, a field a decode normally fills in itself; a null options object makes
     * this throw NullPointerException.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * Sets the color space the decoder should prefer, distinct from the output field m$1 writes
     * below.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean keyboardNavigationCluster) {
        appBarLayout.setKeyboardNavigationCluster(keyboardNavigationCluster);
    }

    public static /* synthetic */ void m(NavigationBarItemView navigationBarItemView, boolean enabled) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled);
    }

    public static /* synthetic */ void m$1() {
    }

    /**
     * Writes outColorSpace in place on the given options; nothing is returned.
     */
    public static /* synthetic */ void m$1(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
