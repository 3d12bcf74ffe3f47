/*
 * Wraps a TextToSpeech engine: the constructor starts it, onInit picks a voice locale and records
 * whether speaking is allowed, then a local broadcast announces that setup ended. speak only talks
 * once both flags are set, so calls made before onInit are silently dropped.
 */
package com.al.obdroad.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import com.al.obdroad.AldaApplication;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechHelper implements TextToSpeech.OnInitListener
{

    private boolean initialized = false;

    private boolean languageSupported = false;

    private TextToSpeech tts;

    public TextToSpeechHelper(Context context)
    {
        tts = new TextToSpeech(context,this);
    }

    private void broadcastInitFinished() {
        Intent local = new Intent("connected_with_dawnlaw");
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(local);
    }


    @TargetApi(Build.VERSION_CODES.N)
    private Locale getCurrentLocale() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return AldaApplication.getInstance().getResources().getConfiguration().getLocales().get(0);
        } else{
            return AldaApplication.getInstance().getResources().getConfiguration().locale;
        }

    }

    @Override
    public void onInit(int status)
    {

        if (status == TextToSpeech.SUCCESS) {
            // Exact match on the whole locale string, ignoring case: "en" passes but "en_US" does
            // not, so speak stays silent there.
            if(getCurrentLocale().toString().equalsIgnoreCase("hi") || getCurrentLocale().toString().equalsIgnoreCase("en")) {
                languageSupported = true;
            } else {
                languageSupported = false;
            }
            // Voice defaults to English (India); only the exact, case-sensitive locale "hi"
            // switches it to Hindi (India).
            Locale myLocale=new Locale("en", "IN");
            if(getCurrentLocale().toString().equals("hi")) {
                myLocale = new Locale("hi", "IN");
            }
            tts.setLanguage(myLocale);
            tts.setSpeechRate(0.8f);
            initialized = true;
        }
        else
        {
            initialized = false;
        }

        // Sent after success and failure alike, so receivers cannot take it to mean the engine is
        // ready.
        broadcastInitFinished();
    }




    public void shutdown()
    {
        tts.shutdown();
    }

    public void speak(String msg)
    {
        if (initialized && languageSupported)
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            // QUEUE_FLUSH drops any utterance still pending, and the parameter map routes audio to
            // the music stream.
            tts.speak(msg, TextToSpeech.QUEUE_FLUSH, map);
        }
    }

    public void stop() {
        if(tts != null) {
            tts.stop();
        }
    }
}
