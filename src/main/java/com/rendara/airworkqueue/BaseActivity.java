/*
 * Registers a handler for each activity in the shared HandlerRegistry when it is created, creating
 * the registry on first use, and removes that handler when the activity is destroyed. It also
 * hides the soft keyboard on creation.
 */
package com.rendara.airworkqueue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import app.queue.ui.ActivityHandler;
import app.queue.handler.HandlerRegistry;

public class BaseActivity extends AppCompatActivity {

    public Handler handler;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        if(HandlerRegistry.instance == null)
            HandlerRegistry.instance = new HandlerRegistry();
        // A handler is created only if none is set yet, and that same object is the one onDestroy
        // later removes.
        if(this.handler == null)
            this.handler = new ActivityHandler(this);
        HandlerRegistry.instance.addHandler (this.handler);
        InputMethodManager imm = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput( 0,InputMethodManager.HIDE_NOT_ALWAYS);
        Intent intent = this.getIntent();
        intent.getIntExtra( "module_flag", 8 );
    }

    @Override
    public void onResume( ) {
        super.onResume();
    }

    @Override
    public void onStop ( ) {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only this activity's handler is removed; the registry object itself stays in place after
        // the last activity is gone.
        HandlerRegistry.instance.handlers.remove(this.handler);
    }

}
