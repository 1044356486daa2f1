package com.fenvidex.phone2crm.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen.
 */
public class BaseActivity extends AppCompatActivity {
}
