/*
 * Declares a fluent setup contract for a downloader. Each configure overload takes one
 * collaborator or setting, chosen by its static parameter type, and returns a DownloadConfig so
 * that calls can be chained before start.
 */
package com.lorradex.downloader;

import androidx.annotation.NonNull;

import com.lorradex.api.DownloadOptions;
import com.lorradex.api.DownloadCallback;
import com.lorradex.api.InterstitialAdListener;
import com.lorradex.api.RequestHandler;
import com.lorradex.api.StorageLocation;
import com.lorradex.api.SettingsProvider;
import com.lorradex.api.TaskTracker;
import com.lorradex.api.UrlResolver;
import com.lorradex.api.VersionEntry;
import com.lorradex.api.ExecutorProvider;
import com.lorradex.builder.DownloaderBuilder;

public interface DownloadConfig {

    /**
     * Java picks an overload at compile time from the argument's type, so a bare null literal
     * matches several of these methods and does not compile. A null argument must be cast to the
     * wanted type.
     */
    DownloadConfig configure(@NonNull UrlResolver value);
    DownloadConfig configure(String value);
    DownloadConfig configure(@NonNull InterstitialAdListener value);
    DownloadConfig configure(@NonNull VersionEntry value);
    DownloadConfig configure(@NonNull ExecutorProvider value);
    DownloadConfig configure(RequestHandler value);
    DownloadConfig configure(DownloadCallback value);
    DownloadConfig configure(@NonNull StorageLocation value);
    DownloadConfig configure(@NonNull TaskTracker value);
    DownloadConfig configure(@NonNull SettingsProvider value);
    DownloadConfig configure(DownloadOptions value);
    DownloadConfig configure(DownloaderBuilder value);
    DownloadConfig configure(com.lorradex.session.SessionPreferences value);
    DownloadConfig configure(com.lorradex.session.SessionEntry value);
    DownloadConfig configure(@NonNull com.lorradex.event.EventDispatcher value);
    /**
     * Returns nothing, so it ends a chain of configure calls.
     */
    void start();
}
