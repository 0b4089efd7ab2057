/*
 * Activity base that sets the navigation bar colour to white right after the support library's own
 * onCreate steps.
 */
package com.meizu.flyme.toolbox.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.device.NavigationBarUtils2;

import flyme.support.v7.app.AppCompatActivity;

public class NaviBarAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationBarUtils2.setNavigationBarColor(this, Color.WHITE);
    }

}
