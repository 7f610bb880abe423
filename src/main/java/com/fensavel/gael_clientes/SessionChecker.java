/*
 * Static helpers: a started flag set by init and read by isValid, a keepAlive that stamps CliSrv's
 * activity time and sends the keep-alive action to the service, Base64 and Deflate codecs, and a
 * reentrant lock exposed as enter and exit.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.DeflaterOutputStream;

/**
 * Process-wide session flag (set by the start screen) and the codecs of the protocol and of the
 * stored preferences.
 */
public class SessionChecker {
    /**
     * volatile, so a value set on one thread is seen by isValid on any other. No code here ever
     * clears it, so it is false again only in a new process.
     */
    private static volatile boolean started = false;
    private static final ReentrantLock lock = new ReentrantLock();

    /** Marks the session as started in this process and starts the service. */
    public static void init(Context context) {
        started = true;
        CliSrv.sendStart(context);
    }

    /** False when the process did not come through the start screen. */
    public static boolean isValid(Context context) {
        return started;
    }

    /** Keeps the service and its connection up while a screen waits for a reply. */
    public static void keepAlive(Context context) {
        CliSrv.lastUserActivity = CliSrv.now();
        Intent srv = new Intent(context, CliSrv.class);
        // startService delivers this action to the service if it is already running, and starts
        // the service first if it is not.
        srv.setAction(CliSrv.KEEP_ALIVE);
        context.startService(srv);
    }

    public static void onQueryStarted(Context context) {
        keepAlive(context);
    }

    /** Binary or free text inside one comma-separated field: Base64, no line breaks. */
    public static String encodeBytes(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBytes(String s) {
        // Malformed input throws IllegalArgumentException here, whereas decodeText returns an
        // empty string instead.
        return Base64.decode(s, Base64.NO_WRAP);
    }

    /** A whole protocol line, or a preference key or value: URL-safe Base64 of UTF-8. */
    public static String encodeText(String s) {
        // URL_SAFE replaces '+' and '/' with '-' and '_', and NO_WRAP keeps the output on one
        // line.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** "" when s is not valid encoded text. */
    public static String decodeText(String s) {
        try {
            return new String(Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /** "" when s is not valid URL-encoded text. */
    public static String decodeUrlText(String s) {
        try {
            // Decoding also turns '+' into a space, as in form encoding.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /** Packs a long text into one field: zlib (Deflate) of UTF-8, then URL-safe Base64. */
    public static String compressMsg(String s) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DeflaterOutputStream zip = new DeflaterOutputStream(out);
            zip.write(s.getBytes(StandardCharsets.UTF_8));
            // close finishes the Deflate stream and writes its last block; reading the bytes
            // before this would give truncated data.
            zip.close();
            return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    /** Process-wide lock around the preference cipher. */
    public static void enter() {
        // Each enter needs exactly one matching exit on the same thread. Calling exit from a
        // thread that does not hold the lock throws IllegalMonitorStateException.
        lock.lock();
    }

    public static void exit() {
        lock.unlock();
    }
}
