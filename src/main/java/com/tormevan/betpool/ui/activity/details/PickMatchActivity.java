/*
 * Activity with no members of its own yet.
 */
package com.tormevan.betpool.ui.activity.details;

import androidx.appcompat.app.AppCompatActivity;

public class PickMatchActivity extends AppCompatActivity{
}
